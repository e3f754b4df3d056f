/*
 * Runs as a TrackInfoTask: doInBackground derives the status page URL from the stream URI, fetches
 * it with a browser User-Agent, reads the body until 8192 bytes have been collected and parses it,
 * and onPostExecute then hands the outcome to the Listener. uri and status are written on the
 * worker thread and read in onPostExecute, and status stays 0 on success.
 */
package com.lorlero.RuakRuakPikatanmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server and parses it into a LoadResult. It is given
 * the stream's own uri and asks the same server for "/7.html", whose body is one line:
 * current listeners, online (1 or 0), peak listeners, max listeners, unique listeners, bitrate
 * and the song playing, comma separated. The song may itself hold commas.
 */
public class HtmlFetchTask extends TrackInfoTask<String, LoadResult> {

    /** The page could not be read: bad uri, no connection, or an I/O error. */
    public static final int STATUS_UNREADABLE = -1;
    /** The page was read but is not a 7.html status line. */
    public static final int STATUS_UNPARSABLE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The page is one short line. The cap stops the read when a server answers with the stream
     * itself.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    /**
     * Both calls come on the main thread. A page that gives no result first reports onLoadError,
     * then onLoaded(LoadResult.none()).
     */
    public interface Listener {

        void onLoaded(LoadResult result);

        /**
         * uri is the stream uri the task was given. code is STATUS_UNREADABLE, STATUS_UNPARSABLE,
         * or the HTTP status of an answer other than 200.
         */
        default void onLoadError(String uri, int code) {
        }
    }

    private final Listener listener;
    private String uri;
    private int status;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            // Keeps the stream's scheme, host and port and replaces only the path, so a stream at
            // port 8000 with path /stream gives the same host and port with path /7.html; a URI
            // without a port passes -1, which keeps the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The server's own status code, for instance 404, is passed on as the error code.
                status = code;
                return LoadResult.none();
            }
            LoadResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                status = STATUS_UNPARSABLE;
                return LoadResult.none();
            }
            return result;
        } catch (IOException | ClassCastException e) {
            // A uri that is not http(s) gives another kind of connection.
            e.printStackTrace();
            status = STATUS_UNREADABLE;
            return LoadResult.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // A status of 0 means the page parsed; any other value is reported first, and onLoaded
        // then receives none().
        if (status != 0) {
            listener.onLoadError(uri, status);
        }
        listener.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so up to one buffer beyond 8192 bytes can be
            // kept; the stream is closed in finally whether or not the read completes.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server names; a cut at the cap may split a
            // multi-byte character, which then decodes as a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns null unless the body holds six whole numbers and a song, comma separated. Markup
     * around the line is dropped.
     */
    private static LoadResult parse(String page) {
        // Drops everything up to the opening body tag, then every remaining tag; for example
        // "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>" becomes
        // "5,1,9,100,4,128,Artist - Song, Live".
        String body = page.replaceFirst("(?is)^.*<body[^>]*>", "").replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any commas of the song in the last field, so the example above
        // gives the song "Artist - Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
            fields[6].trim());
    }
}
