/*
 * Fetches a stream station's statistics page over HTTP and turns its single line into an
 * AudioSource. load runs synchronously on the caller's thread and can block up to the connect and
 * read timeouts. It reports to the listener either the parsed source, or the stream url with one
 * of the negative failure codes. parse strips the tags and splits the line into its seven fields.
 */
package com.cyrevik.ad3ya_ghamidi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Looks up the figures of a SHOUTcast-style station on its "/7.html" page, served at the
 * stream's host and port as "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>". Such a station answers with the
 * page only to a browser, so the request says it is one.
 */
final class TrackInfoLoader {
    /** The station can't be reached. */
    static final int UNREACHABLE = -1;
    /** The station did not answer in time; it may answer later. */
    static final int TIMED_OUT = -2;
    /** The station's reply is not a figures page. */
    static final int NOT_A_STATION = -3;

    /**
     * Applies to both connecting and reading, so a silent station can hold load for about ten
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    interface TrackLoadListener {
        void onTrackLoaded(AudioSource source);

        void onLoadFailed(String badUrl, int extra);
    }

    private TrackInfoLoader() {
    }

    /** Fetches the figures of the station that serves streamUrl and reports them to listener. */
    static void load(String streamUrl, TrackLoadListener listener) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // Only the protocol, host and port of the stream url are kept; its path and query are
            // replaced. A url with no port gives -1, which URL treats as the protocol's default
            // port.
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            AudioSource source = null;
            // Any reply other than 200, such as 404, is reported as NOT_A_STATION rather than as
            // UNREACHABLE.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is read, because the figures page carries everything on one
                // line.
                source = parse(reader.readLine());
                reader.close();
            }
            if (source != null) {
                listener.onTrackLoaded(source);
            } else {
                listener.onLoadFailed(streamUrl, NOT_A_STATION);
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, which it extends, so timeouts get their own code.
            listener.onLoadFailed(streamUrl, TIMED_OUT);
        } catch (IOException e) {
            // A malformed url, a refused connection or an unreadable body all end up here.
            listener.onLoadFailed(streamUrl, UNREACHABLE);
        } finally {
            if (connection != null) {
                // Runs on every path, including after the listener has been called.
                connection.disconnect();
            }
        }
    }

    /** The figures in a page's line, or null when it holds none. The song title may hold commas. */
    private static AudioSource parse(String line) {
        if (line == null) {
            return null;
        }
        // Tags are removed first, then the split limit of 7 keeps later commas in the title. For
        // example, "<body>3,1,5,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = line.replaceAll("<[^>]*>", "").split(",", 7);
        // Fewer than seven fields means the line is not a figures line.
        if (fields.length < 7) {
            return null;
        }
        AudioSource source = new AudioSource();
        try {
            source.currentListeners = Integer.parseInt(fields[0].trim());
            // Any non-zero stream status is stored as 1.
            source.online = Integer.parseInt(fields[1].trim()) != 0 ? 1 : 0;
            source.peakListeners = Integer.parseInt(fields[2].trim());
            source.maxListeners = Integer.parseInt(fields[3].trim());
            source.uniqueListeners = Integer.parseInt(fields[4].trim());
            source.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        source.songTitle = fields[6].trim();
        return source;
    }
}
