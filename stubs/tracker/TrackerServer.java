/*
 * Stand-in for GPS Link's tracking server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that does the work of the one request the app sends, GET /api/update, keeps its
 * sources and parties in memory and prints each position it takes.
 * Start: java stubs/tracker/TrackerServer.java 8080
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class TrackerServer {

    private static class Source {
        final String t;
        String position;

        Source(String t) {
            this.t = t;
        }
    }

    private static class Party {
        final String pidt;
        final Map<String, String> members = new HashMap<>();

        Party(String pidt) {
            this.pidt = pidt;
        }
    }

    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Party> parties = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/update", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String getPosition(String sid) {
        Source source = sources.get(sid);
        return source == null ? null : source.position;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer = update(parseQuery(exchange.getRequestURI().getRawQuery()));
        byte[] body = (answer == null ? "{\"error\":\"forbidden\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer's JSON, or null when a token is wrong. */
    private String update(Map<String, String> query) {
        String sid = query.get("sid");
        String pid = query.get("pid");
        String pname = query.get("pname");
        Source source = sid == null ? null : sources.get(sid);
        Party party = pid == null ? null : parties.get(pid);
        if (sid != null && (source == null || !source.t.equals(query.get("t"))))
            return null;
        if (pid != null && (party == null || !party.pidt.equals(query.get("pidt"))))
            return null;

        if (source == null) {
            sid = newId();
            source = new Source(newId());
            sources.put(sid, source);
        }
        if (party == null && pname != null) {
            pid = newId();
            party = new Party(newId());
            parties.put(pid, party);
        }
        if (party != null && pname != null)
            party.members.put(sid, pname);

        String lat = query.get("lat");
        String lon = query.get("lon");
        if (lat != null && lon != null) {
            source.position = lat + "," + lon;
            String name = party == null ? null : party.members.get(sid);
            System.out.println("source " + sid + (name == null ? "" : " (" + name + ", party " + pid + ")")
                    + " at " + source.position);
        }

        String answer = "{\"sid\":\"" + sid + "\",\"t\":\"" + source.t + "\"";
        if (party != null)
            answer += ",\"pid\":\"" + pid + "\",\"pidt\":\"" + party.pidt + "\"";
        return answer + "}";
    }

    private String newId() {
        return String.format("%016x", random.nextLong());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        TrackerServer tracker = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tracking server stand-in on http://127.0.0.1:" + tracker.getPort() + "/");
    }
}
