package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' radio server, on this machine: a SHOUTcast-like server that plays
 * live streams at /stream/NAME, reports its own state on /7.html, lists its streams in
 * /NAME.pls and /NAME.m3u playlists and serves audio files at /files/NAME.
 * Start it with: java stubs/radio/RadioServer.java [port]
 */
public final class RadioServer {
    public static final int DEFAULT_PORT = 8132;
    static final String[] SONGS = {"Blue Ridge, Live - Morning Show", "Shenandoah - River Song",
            "Old Dominion, Part 2 - Evening News"};
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 100;
    static final int FILE_SIZE = 32 * 1024;
    static final long STREAM_MILLIS = 30000;

    private final HttpServer server;
    private final Set<String> clients = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private int song;

    private RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static RadioServer start(int port) throws IOException {
        RadioServer radio = new RadioServer(port);
        radio.server.start();
        return radio;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Radio server on http://localhost:" + port + "/");
    }

    /** The song the stations play now. */
    public synchronized String songTitle() {
        return SONGS[song % SONGS.length];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    // The second field is fixed at 1, so the stream always reports as up, unlike
                    // SHOUTcast, where it shows whether a source is connected; the fifth field
                    // counts every address that ever streamed, since clients is never emptied,
                    // whereas SHOUTcast reports unique current listeners.
                    status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + clients.size() + "," + BITRATE + "," + songTitle();
                }
                send(exchange, "text/html", "<html><body>" + status + "</body></html>");
            } else if (path.startsWith("/stream/")) {
                stream(exchange);
            } else if (path.startsWith("/files/")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, FILE_SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio(FILE_SIZE));
                }
            } else if (path.matches("/[\\w-]+\\.(pls|m3u)")) {
                String name = path.substring(1, path.lastIndexOf('.'));
                String url = base + "/stream/" + name;
                send(exchange, "audio/x-scpls", path.endsWith(".pls")
                        ? "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1=" + name
                                + " live\nLength1=-1\nVersion=2\n"
                        : "#EXTM3U\n#EXTINF:-1," + name + " live\n" + url + "\n");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // An Icy-MetaData request header is ignored in this stub: no icy-metaint header is sent
        // and no titles are interleaved with the audio, unlike SHOUTcast.
        exchange.sendResponseHeaders(200, 0);
        // Each stream ends after STREAM_MILLIS (30 s) even if the listener stays, unlike a live
        // SHOUTcast stream, which runs until the client or source disconnects.
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        byte[] second = audio(BITRATE * 1000 / 8);
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
                song++;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Silent MPEG audio frames (128 kbps, 44.1 kHz), cut to length. */
    private static byte[] audio(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i + 4 <= length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        return bytes;
    }
}
