/*
 * Stand-in for the stations' Shoutcast (v1) stream servers and for the web servers that hold the audio
 * files a user downloads; this machine cannot reach either. JDK only (com.sun.net.httpserver).
 *
 *   /RadioNNN  an endless live stream (WAV, 16-bit mono PCM at 8000 Hz = 128 kbit/s) of the server's
 *              programme: a tone that changes every TRACK_SECONDS, each tone one "song"
 *   /7.html    the Shoutcast v1 status page of the server, from its own live figures:
 *              currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *   /files/X   a finite WAV file (a tone picked by the name X), ?seconds=N long (default 10), with its
 *              real Content-Length
 *
 * Start: java stubs/com/fenvetor/radioadultcontemporary/StreamServer.java [port]   (port 8000 if not given)
 * Tests: new StreamServer(0).start(), getPort(), stop().
 */
package com.fenvetor.radioadultcontemporary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves all paths from one handler on the loopback address, routing each request to the status
 * page, the live stream or a file download on a daemon thread of a cached pool. The listener
 * counters are shared by the stream threads and the status page, and are read and changed only
 * under the server's own lock. The current tone is derived from the time since construction, so
 * the stream and the status title agree on the song without stored state.
 */
public class StreamServer {

    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;      // kbit/s
    static final int MAX_LISTENERS = 32;
    static final int TRACK_SECONDS = 30;
    static final int BURST_SECONDS = 2;                     // sent at once on connect, as Shoutcast does
    static final String[] NOTE_NAMES = {"A4", "C5", "E5", "G4", "D5", "F4"};
    static final double[] NOTE_HZ = {440.0, 523.25, 659.25, 392.0, 587.33, 349.23};

    private static final Pattern STATION = Pattern.compile("/Radio\\d+/?");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final long startMillis = System.currentTimeMillis();
    private int currentListeners;
    private int peakListeners;
    private int uniqueListeners;

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Title of the programme's song now on air. */
    public String getSongTitle() {
        int track = (int) ((System.currentTimeMillis() - startMillis) / 1000 / TRACK_SECONDS);
        int note = track % NOTE_NAMES.length;
        return "Tone " + (track + 1) + " - " + NOTE_NAMES[note] + " " + Math.round(NOTE_HZ[note]) + " Hz";
    }

    private double currentHz() {
        int track = (int) ((System.currentTimeMillis() - startMillis) / 1000 / TRACK_SECONDS);
        return NOTE_HZ[track % NOTE_HZ.length];
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher file = FILE.matcher(path);
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (STATION.matcher(path).matches()) {
                sendStream(exchange);
            } else if (file.matches()) {
                sendFile(exchange, file.group(1), exchange.getRequestURI().getQuery());
            } else {
                sendText(exchange, 404, "text/plain", "404 Not Found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The stream status is fixed at 1 here, whereas a Shoutcast server reports 0 there
            // while no source feeds it.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners
                    + "," + BITRATE + "," + getSongTitle();
        }
        sendText(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>" + line.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>");
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "Server Full");
                return;
            }
            currentListeners++;
            // Every accepted connection counts as a new unique listener here, whereas Shoutcast
            // counts unique listeners by client address.
            uniqueListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-name", exchange.getRequestURI().getPath().substring(1));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0x7ffff000));                  // a live stream has no end
            long connected = System.currentTimeMillis();
            long samples = 0;
            double phase = 0;
            byte[] chunk = new byte[SAMPLE_RATE / 4 * 2];       // a quarter of a second
            while (!Thread.currentThread().isInterrupted()) {
                phase = tone(chunk, currentHz(), phase);
                out.write(chunk);
                out.flush();
                samples += chunk.length / 2;
                long due = connected + (samples * 1000 / SAMPLE_RATE) - BURST_SECONDS * 1000L;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void sendFile(HttpExchange exchange, String name, String query) throws IOException {
        int seconds = 10;
        if (query != null && query.startsWith("seconds=")) {
            try {
                seconds = Math.max(1, Math.min(600, Integer.parseInt(query.substring(8))));
            } catch (NumberFormatException e) {
                sendText(exchange, 400, "text/plain", "400 Bad Request: " + query);
                return;
            }
        }
        int dataBytes = seconds * SAMPLE_RATE * 2;
        byte[] data = new byte[dataBytes];
        tone(data, NOTE_HZ[Math.abs(name.hashCode() % NOTE_HZ.length)], 0);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + dataBytes);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(dataBytes));
        out.write(data);
    }

    /** Fills buf with 16-bit little-endian samples of a sine of hz, starting at phase; returns the next phase. */
    static double tone(byte[] buf, double hz, double phase) {
        double step = 2 * Math.PI * hz / SAMPLE_RATE;
        for (int i = 0; i + 1 < buf.length; i += 2) {
            int s = (int) (Math.sin(phase) * 8000);
            buf[i] = (byte) s;
            buf[i + 1] = (byte) (s >> 8);
            phase += step;
        }
        return phase % (2 * Math.PI);
    }

    /** RIFF/WAVE header of a 16-bit mono PCM file of dataBytes bytes. */
    static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StreamServer s = new StreamServer(port).start();
        System.out.println("StreamServer listening on http://localhost:" + s.getPort() + "/");
    }
}
