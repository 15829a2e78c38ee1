/*
 * Lists station screens from two parallel resource arrays, class names and titles, keeping only
 * the classes that load, and starts the chosen one's activity.
 */
package com.fenvetor.virginia;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the stations in the build and opens the one chosen.
 */
public class MainActivity extends ListActivity {
    /**
     * Kept in step with the adapter's titles: each row adds to both or to neither, so a list
     * position indexes this list.
     */
    private final List<Class<?>> stations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String[] names = getResources().getStringArray(R.array.station_classes);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.station_titles);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            try {
                stations.add(Class.forName(names[i]));
                // The title is taken at the same i as the class, so a skipped class drops its
                // title too.
                titles.add(titleIds.getString(i));
            } catch (ClassNotFoundException e) {
                // A station that is not in the build is not listed.
            }
        }
        // The typed array is released once its titles are read.
        titleIds.recycle();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, stations.get(position)));
    }
}
