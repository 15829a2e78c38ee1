/*
 * Fetches a live stream's SHOUTcast status page in the background and reports the result to its
 * DownloadListener on the UI thread. doInBackground returns either a parsed ShoutcastInfo or an
 * Integer code, and onPostExecute dispatches on that type. The url field is written in
 * doInBackground and read in onPostExecute, so each instance serves a single execute call.
 */
package com.fenvetor.virginia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status page /7.html.
 */
public final class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Gets the stream's status. On failure onError comes first with the url given to execute and
     * -1 (no answer) or -3 (no status page), then onInfoDownloaded with ShoutcastInfo.empty().
     */
    public interface DownloadListener {
        void onInfoDownloaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status outside 200–299 gives -1 without reading the body; for example 404 / 100
            // = 4.
            if (connection.getResponseCode() / 100 != 2) {
                return -1;
            }
            InputStream in = connection.getInputStream();
            byte[] page = new byte[4096];
            int length = 0;
            // Fills the 4096-byte buffer until end of stream or until it is full, so a longer page
            // is truncated at that size before parsing.
            for (int n; length < page.length && (n = in.read(page, length, page.length - length)) != -1; ) {
                length += n;
            }
            in.close();
            ShoutcastInfo info = ShoutcastInfo.parse(new String(page, 0, length, "UTF-8"));
            return info != null ? info : (Object) (-3);
        } catch (IOException | RuntimeException e) {
            // An exception raised while the task is cancelled gives -2; a failed connection or
            // read otherwise gives -1.
            return isCancelled() ? -2 : -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onInfoDownloaded((ShoutcastInfo) result);
        } else {
            // An error is reported first and then followed by the shared empty info. Each
            // onPostExecute therefore calls onInfoDownloaded exactly once, in either branch.
            listener.onError(url, (Integer) result);
            listener.onInfoDownloaded(ShoutcastInfo.empty());
        }
    }
}
