/*
 * Stand-in for the station's server, which can't be had here. It serves the station API that the
 * app reads (NowPlaying, History) and the images that those and the logo setting name, on this
 * machine at the port that src/main/res/values/settings.xml points at. The tracks come from a
 * playlist file of "Artist - Title" lines, one after the other, a new one every few seconds; every
 * image is the one placeholder beside this file.
 *
 * Run from the project's root: java stubs/StationServer.java stubs/playlist.txt [seconds per track]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StationServer {
    static final int PORT = 8765;
    static final String BASE = "http://localhost:" + PORT;

    public static void main(String[] args) throws IOException {
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                playlist.add(line.trim());
            }
        }
        long millisPerTrack = 1000 * (args.length > 1 ? Long.parseLong(args[1]) : 30);
        long started = System.currentTimeMillis();
        byte[] image = Files.readAllBytes(Paths.get("stubs", "placeholder.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/NowPlaying", exchange -> {
            long played = (System.currentTimeMillis() - started) / millisPerTrack;
            send(exchange, "application/json",
                    ("{\"current_track\": " + track(playlist, played, true) + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/History", exchange -> {
            long played = (System.currentTimeMillis() - started) / millisPerTrack;
            StringBuilder tracks = new StringBuilder();
            for (long i = played; i >= 0; i--) {
                tracks.append(i == played ? "" : ", ").append(track(playlist, i, false));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> send(exchange, "image/png", image));
        server.start();
        System.out.println("Station stand-in on " + BASE + "/api/ with " + playlist.size() + " tracks");
    }

    /** The n-th track played, as {"title", "artwork_url"} and, when asked, "artwork_url_large". */
    static String track(List<String> playlist, long n, boolean large) {
        int index = (int) (n % playlist.size());
        String title = playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        String artwork = BASE + "/images/track-" + index;
        return "{\"title\": \"" + title + "\", \"artwork_url\": \"" + artwork + ".png\""
                + (large ? ", \"artwork_url_large\": \"" + artwork + "-large.png\"" : "") + "}";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
