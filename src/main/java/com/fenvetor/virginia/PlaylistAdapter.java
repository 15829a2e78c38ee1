/*
 * Feeds a RecyclerView one row per playlist track and forwards row clicks and context-menu
 * requests to two listeners by adapter position. onCreateViewHolder inflates the given row layout,
 * and RowHolder fills text1 and text2 and registers itself as the row's click and context-menu
 * handler. A null playlist yields zero rows. setPlaylist swaps the list and redraws every row.
 */
package com.fenvetor.virginia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked while it plays.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Replaced by setPlaylist. Rows read it again on each bind, so index or state changes show
     * after the next notify.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound instead of diffing items.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed, since binding happens only below getItemCount, which is 0 for a
        // null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Example: current index 2 with state Paused activates row 2, while state Stopped
        // activates no row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the row is being removed or laid out again, and
            // it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
