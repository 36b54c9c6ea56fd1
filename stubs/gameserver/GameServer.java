// Stand-in for the game's score, counter and level servers, for runs and tests on this machine.
// It keeps in memory what it is sent and answers from that. The game's addresses stay as written:
// start() points the JVM's http proxy settings at this server, so it gets proxy-style requests
// (absolute URL in the request line) and routes them by path.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {

    /** 99999 marks an empty time slot in the game's tables. */
    public static final int EMPTY = 99999;
    static final int ROWS = 8;
    static final long HOUR = 60L * 60 * 1000;
    static final long DAY = 24 * HOUR;

    /** One kept score: time in hundredths of a second, sender id, arrival in epoch millis. */
    public static final class Score {
        public final String name;
        public final int level;
        public final int time;
        public final int sender;
        public final long at;

        Score(String name, int level, int time, int sender, long at) {
            this.name = name;
            this.level = level;
            this.time = time;
            this.sender = sender;
            this.at = at;
        }
    }

    private final HttpServer http;
    private final List<Score> scores = new ArrayList<>();
    private final Map<String, Integer> pings = new HashMap<>();
    private final Map<String, String> levels = new HashMap<>();
    private String[] announcement;

    private GameServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1 on a free port and makes it the JVM's http proxy. */
    public static GameServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        GameServer server = new GameServer(http);
        http.createContext("/", server::handle);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Sets the announcement sent after the score tables; the game shows it once per id. */
    public synchronized void announce(String id, String maxVersion, String message, String okText, String url,
            String cancelText) {
        announcement = new String[]{id, maxVersion, message, okText, url, cancelText};
    }

    public synchronized void clearAnnouncement() {
        announcement = null;
    }

    /** Stores a level under a code, as the online editor would have. */
    public synchronized void publishLevel(String code, String levelText) {
        levels.put(code, levelText);
    }

    public synchronized int pings(String name) {
        Integer n = pings.get(name);
        return n == null ? 0 : n;
    }

    /** A copy of every kept score, in arrival order. */
    public synchronized List<Score> scores() {
        return new ArrayList<>(scores);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                code = 405;
                body = "GET only\n";
            } else if ("/android/ascoreswrite2.php".equals(path)) {
                body = write(q);
                if (!body.startsWith("ok")) code = 403;
            } else if ("/android/ascoresread2.php".equals(path)) {
                body = read(Integer.parseInt(q.get("lv")));
            } else if ("/android/increment.php".equals(path)) {
                body = increment(q.get("nm"));
            } else if ("/angularvelocity/fetch.php".equals(path)) {
                body = fetch(q.get("k"));
                if (body == null) {
                    code = 404;
                    body = "no such level\n";
                }
            } else {
                code = 404;
                body = "not found\n";
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "bad request\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps a score if its check values are the ones the game computes (int arithmetic, as in the game). */
    private synchronized String write(Map<String, String> q) {
        String name = q.get("nm");
        int time = Integer.parseInt(q.get("gt"));
        int level = Integer.parseInt(q.get("lv"));
        int random = Integer.parseInt(q.get("ia"));
        int a = (level * time - level + 986) % 5986;
        int b = (time * time + level * level + 13) % 20351;
        int c = (level * time - time + 53 + random) % 25448;
        if (name == null || a != Integer.parseInt(q.get("ac")) || b != Integer.parseInt(q.get("bc"))
                || c != Integer.parseInt(q.get("cc"))) {
            return "refused\n";
        }
        String id = q.get("ib");
        int sender = id == null ? 0 : Integer.parseInt(id);
        scores.add(new Score(oneLine(name), level, time, sender, System.currentTimeMillis()));
        return "ok\n";
    }

    /** The tables in the order ScoreLoader reads them, then the announcement if one is set. */
    private synchronized String read(int level) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("start\n");
        table(sb, "All Time Best", level, Long.MIN_VALUE, false);
        sb.append("startdaily\n");
        table(sb, "Last 24 Hours", level, now - DAY, true);
        sb.append("startminute\n");
        table(sb, "Last Hour", level, now - HOUR, true);
        sb.append("startavg\n");
        List<Score> best = best(level, Long.MIN_VALUE);
        if (best.isEmpty()) {
            // a best of 0 lets the results panel fall back to the player's local best
            sb.append("-\n0\n");
        } else {
            sb.append(best.get(0).name).append('\n').append(best.get(0).time).append('\n');
        }
        if (announcement != null) {
            for (String line : announcement) sb.append(oneLine(line)).append('\n');
        }
        return sb.toString();
    }

    /** Title, then 8 name/time pairs, lowest first; an empty table may be titled "null" so the game skips it. */
    private void table(StringBuilder sb, String title, int level, long since, boolean nullWhenEmpty) {
        List<Score> best = best(level, since);
        sb.append(best.isEmpty() && nullWhenEmpty ? "null" : title).append('\n');
        for (int i = 0; i < ROWS; i++) {
            if (i < best.size()) {
                sb.append(best.get(i).name).append('\n').append(best.get(i).time).append('\n');
            } else {
                sb.append("-\n").append(EMPTY).append('\n');
            }
        }
    }

    /** Scores of a level that arrived after since, lowest time first (earlier first on ties). */
    private List<Score> best(int level, long since) {
        List<Score> list = new ArrayList<>();
        for (Score s : scores) {
            if (s.level == level && s.at > since) list.add(s);
        }
        list.sort((x, y) -> Integer.compare(x.time, y.time));
        return list;
    }

    private synchronized String increment(String name) {
        if (name == null) throw new IllegalArgumentException();
        pings.merge(name, 1, Integer::sum);
        return "ok\n";
    }

    private synchronized String fetch(String code) {
        return code == null ? null : levels.get(code);
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
