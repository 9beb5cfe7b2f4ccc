// Stand-in for the internet's media hosts: the remote files, M3U list and live stream of the app's
// track data, served on this machine.
package com.prirodex.djpongpongfullbassoff.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on localhost. GET /files/NAME.wav gives a generated tone (its pitch from the
 * name; /files/missing.wav is 404), /page.html an HTML page, /list.m3u two file URLs, /live an
 * endless stream of silent MP3 frames, and /7.html the live stream's status counted from its real
 * listeners.
 */
public class MediaServer {
    /** Listeners the live stream admits, as its status page reports it. */
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final String SONG_TITLE = "Live tone";
    /** One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, mono; 26 ms of sound. */
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final Set<String> clients = new HashSet<String>();
    private int listeners;
    private int peak;
    private volatile boolean stopped;

    private MediaServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.port = server.getAddress().getPort();
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Starts a server on the given port of localhost.
     */
    public static MediaServer start(int port) throws IOException {
        MediaServer mediaServer = new MediaServer(port);
        mediaServer.server.start();
        return mediaServer;
    }

    /**
     * Stops the server and ends the live streams it is sending.
     */
    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Clients connected to /live now.
     */
    public int listeners() {
        synchronized (clients) {
            return listeners;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/live")) {
            sendLive(exchange);
        } else if (path.equals("/7.html")) {
            String line;
            synchronized (clients) {
                line = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
                        + BITRATE + "," + SONG_TITLE;
            }
            send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", "<html><body><p>Not a media file.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/list.m3u")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port) + "/files/";
            String list = "# Tones from the media server\n" + base + "list1.wav\n" + base + "list2.wav\n";
            send(exchange, 200, "audio/x-mpegurl", list.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && path.endsWith(".wav")
                && !path.equals("/files/missing.wav")) {
            String name = path.substring("/files/".length(), path.length() - ".wav".length());
            send(exchange, 200, "audio/x-wav", tone(300 + Math.abs(name.hashCode() % 600)));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Sends silent frames in real time until the client disconnects or the server stops; the
     * client counts as a listener meanwhile.
     */
    private void sendLive(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (clients) {
            listeners++;
            peak = Math.max(peak, listeners);
            clients.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!stopped) {
                for (int i = 0; i < 8; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(209);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server is stopping.
        } finally {
            synchronized (clients) {
                listeners--;
            }
        }
    }

    /**
     * Half a second of a sine tone as a WAV file: 8 kHz, 8-bit mono.
     */
    private static byte[] tone(int hz) {
        int rate = 8000;
        int samples = rate / 2;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + samples, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);         // PCM
        writeInt(wav, 1, 2);         // mono
        writeInt(wav, rate, 4);
        writeInt(wav, rate, 4);      // bytes a second
        writeInt(wav, 1, 2);         // block size
        writeInt(wav, 8, 2);         // bits a sample
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Runs the server alone, on the port of the system property media.port (default 18625).
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("media.port", 18625);
        start(port);
        System.out.println("Media server on http://localhost:" + port + "/");
    }
}
