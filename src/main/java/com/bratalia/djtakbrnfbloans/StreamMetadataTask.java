package com.bratalia.djtakbrnfbloans;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's status page, /7.html at the stream's
 * scheme, host and port. The page's body holds "currentListeners,status,peak,max,unique,bitrate,
 * songTitle". An answer in another form is reported as -1, no answer as -3, each with the
 * stream's uri; the empty result follows so that the info dialog still shows.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackResult> {

    /**
     * Receives the stream's status, and before it the stream's uri with -1 or -3 when the lookup
     * failed.
     */
    interface Listener {
        void onResult(TrackResult result);

        void onError(String uri, int status);
    }

    private static final int MAX_PAGE_LENGTH = 4096;
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String uri;
    private int status;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = readStatusPage(uri);
        }
        catch (IOException ex) {
            status = -3;
            return TrackResult.empty();
        }
        if (page == null) {
            status = -1;
            return TrackResult.empty();
        }

        // The song title is the last field and may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            status = -1;
            return TrackResult.empty();
        }
        try {
            return new TrackResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        }
        catch (NumberFormatException ex) {
            status = -1;
            return TrackResult.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (status != 0) {
            listener.onError(uri, status);
        }
        listener.onResult(result);
    }

    /**
     * The start of the status page, or null when the server answers with another status than
     * 200 OK.
     */
    private static String readStatusPage(String uri) throws IOException {
        URL streamUrl = new URL(uri);
        URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the status page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // A server that sends the stream instead would never end, so only the start is read.
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            finally {
                reader.close();
            }
            return page.toString();
        }
        finally {
            connection.disconnect();
        }
    }
}
