package com.cyrevik.ad3ya_ghamidi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a live SHOUTcast-style station, used by tries and tests (see README). It listens on
 * 127.0.0.1, serves an endless MP3 stream of silent frames at "/" to at most maxListeners
 * listeners, and reports its real figures on "/7.html": the listeners connected now, status 1,
 * the most connected at once, its limit, the distinct client addresses seen, its bitrate and the
 * song title. Like such a station, it answers "/7.html" with the stream unless asked by a browser.
 * Run by hand: StationStub [port [song title]].
 */
public final class StationStub {
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** Milliseconds of sound in one frame: 1152 samples at 44.1 kHz. */
    private static final long FRAME_MILLIS = 26;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    private final int bitrate;
    private final byte[] frame;
    private final Set<String> addresses = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile String songTitle;

    /** Starts a station on port (0 for any free one) with bitrate one of the MP3 bitrates in kbps. */
    public StationStub(int port, int maxListeners, int bitrate, String songTitle) throws IOException {
        int index = Arrays.binarySearch(BITRATES, bitrate);
        if (index <= 0) {
            throw new IllegalArgumentException("Not an MP3 bitrate: " + bitrate);
        }
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        // MPEG-1 layer III, 44.1 kHz, mono; an all-zero body decodes as silence.
        frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::figures);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The stream's URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Closes the station and every listener's connection. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // Only Content-Type and icy-br are sent, after a plain HTTP 200 status line, and song
        // titles never appear inside the stream; a SHOUTcast v1 server answers with an ICY 200
        // status, also sends headers such as icy-name, and can interleave titles in the stream for
        // clients that send Icy-MetaData.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the station stopped.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void figures(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            stream(exchange);
            return;
        }
        String page;
        synchronized (this) {
            page = "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + ","
                    + addresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StationStub station = new StationStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000, 32, 128,
                args.length > 1 ? args[1] : "Live Recitation");
        System.out.println("Station at " + station.getUrl() + " (figures at /7.html); stop with Ctrl-C");
    }
}
