/*
 * A plain stand-in for the online score server that the game asks at www.scores.example (add.php and
 * get.php). That server is not ours; this one keeps the entries in memory only and listens on
 * 127.0.0.1. Start: java stubs/ScoreServer.java PORT, then run the game with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT: the requests then come with the full URL.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    // The keys that the game holds: Game.gameKey, buildName and buildKey.
    static final String GAME_KEY = "KartGameKey90", BUILD_NAME = "kart10", BUILD_KEY = "KartBuildKey10";
    private static final String T1 = "12aCfE4LmNo75Aw3", T2 = "qWFa*_1247iIkDcE";

    // The entries, best first: {points, name, date, level}.
    private final List<String[]> entries = new ArrayList<String[]>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        System.out.println("score server stand-in on 127.0.0.1:" + new ScoreServer().start(Integer.parseInt(args[0])));
    }

    // Listens on 127.0.0.1:port (0 = any free port) and returns the port.
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/online/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try {
            body = path.endsWith("/add.php") ? add(query) : path.endsWith("/get.php") ? list(query) : null;
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] data = (body == null ? "ERROR" : body).getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(body == null ? 400 : 200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    // add.php?g=90&d=X: X holds "b=<build>&d=Y" under the game key, Y "p=..&n=..&pn=..&t=.." under
    // the build's key. Keeps the entry and answers "OK <rank>".
    private synchronized String add(String query) {
        String outer = decode(field(query, "d"), GAME_KEY);
        if (!BUILD_NAME.equals(field(outer, "b"))) {
            return null;
        }
        String inner = decode(field(outer, "d"), BUILD_KEY);
        String[] entry = {field(inner, "p"), field(inner, "n"), field(inner, "pn"), field(inner, "t")};
        int points = Integer.parseInt(entry[0]);
        int rank = 0;
        while (rank < entries.size() && Integer.parseInt(entries.get(rank)[0]) >= points) {
            rank++;
        }
        entries.add(rank, new String[] {entry[0], entry[2], entry[1], entry[3]});
        return "OK " + (rank + 1);
    }

    // get.php?game_id=90&limit=N: the best N, a line "points;name;date;level" each.
    private synchronized String list(String query) {
        StringBuilder out = new StringBuilder();
        int limit = Math.min(Integer.parseInt(field(query, "limit")), entries.size());
        for (int i = 0; i < limit; i++) {
            String[] e = entries.get(i);
            out.append(e[0]).append(';').append(e[1]).append(';').append(e[2]).append(';').append(e[3]).append('\n');
        }
        return out.toString();
    }

    // The value of name in "a=1&b=2"; throws when it is missing.
    private static String field(String text, String name) {
        for (String piece : text.split("&")) {
            if (piece.startsWith(name + "=")) {
                return piece.substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    // HttpClient.encode reversed: each pair of characters gives back one, mixed with the same key character.
    static String decode(String text, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length() / 2; i++) {
            int t = T1.indexOf(text.charAt(2 * i)) | T2.indexOf(text.charAt(2 * i + 1)) << 4;
            int j = i % key.length();
            int k = key.charAt((i + j + key.charAt(j)) % key.length());
            out.append((char) ((t ^ k) & 0xFF));
        }
        return out.toString();
    }
}
