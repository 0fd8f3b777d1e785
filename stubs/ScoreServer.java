/*
 * Stand-in for the games' online high-score server, which cannot be had: not the real server.
 * It answers MenuScreen.uploadScores on this machine, where SCRIPT in res.txt points.
 *
 * Start: java stubs/ScoreServer.java [port]   (port 18642 by default)
 *
 * A request SCRIPT?rr=<game>&n0=<name>&s0=<score>&n1=... merges the names and scores into that game's table,
 * kept in memory (the best score of each name), and the answer is the best 20 as lines name-*-score ending in CR LF.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final int TABLE_SIZE = 20;
    static final Map<String, Map<String, Integer>> tables = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] answer = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("score server on port " + port);
    }

    static synchronized String answer(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Integer> table = tables.computeIfAbsent(params.getOrDefault("rr", ""), game -> new HashMap<>());
        for (int i = 0; params.containsKey("n" + i) && params.containsKey("s" + i); i++) {
            try {
                table.merge(params.get("n" + i), Integer.parseInt(params.get("s" + i)), Math::max);
            } catch (NumberFormatException ex) {
                // a score that is not a number is left out
            }
        }
        List<Map.Entry<String, Integer>> best = new ArrayList<>(table.entrySet());
        best.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, Integer> entry : best.subList(0, Math.min(TABLE_SIZE, best.size()))) {
            lines.append(entry.getKey()).append("-*-").append(entry.getValue()).append("\r\n");
        }
        return lines.toString();
    }
}
