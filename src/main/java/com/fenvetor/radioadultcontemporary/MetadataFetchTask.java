package com.fenvetor.radioadultcontemporary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast server from its /7.html page. Executed with the
 * stream URL; reports once on the UI thread: onError first when the page failed, then onResult
 * with the status, or null on any failure. A cancelled task reports nothing.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {
    interface ResultListener {
        void onResult(TrackInfo2 info);

        /** url is the stream URL the task was executed with; code is one of the ERROR_ codes below. */
        default void onError(String url, int code) {
        }
    }

    // No usable answer (bad URL, HTTP error, empty page); the stream is not asked again.
    private static final int ERROR_BAD_RESPONSE = -1;
    // Network failure or timeout; worth another try.
    private static final int ERROR_IO = -2;
    // A page that is not a 7.html status line; the stream is not asked again.
    private static final int ERROR_BAD_FORMAT = -3;

    private static final int TIMEOUT_MS = 5000;
    // The status line is short; a server that sends audio instead is not read on.
    private static final int MAX_BYTES = 8192;

    private final ResultListener listener;
    private String url;
    private int error;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_BAD_RESPONSE;
                return null;
            }
            String page = read(connection.getInputStream());
            if (page.trim().length() == 0) {
                error = ERROR_BAD_RESPONSE;
                return null;
            }
            TrackInfo2 info = TrackInfo2.parseReceivedData(page);
            if (info == null) {
                error = ERROR_BAD_FORMAT;
            }
            return info;
        } catch (MalformedURLException e) {
            error = ERROR_BAD_RESPONSE;
        } catch (IOException e) {
            error = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_BYTES
                    && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResult(info);
    }
}
