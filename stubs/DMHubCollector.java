/*
 * Stand-in for the DMHub backend, which can't be had here: a small collector on 127.0.0.1 that
 * takes what the SDK posts (event batches, device info and push info), keeps it and prints it.
 * JDK only. Run it as: java stubs/DMHubCollector.java [port] [appId ...]
 * (port 8089 and the example's app id by default). The tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DMHubCollector {
    public static final String EVENTS = "/v1/batchTrackEvents";
    public static final String DEVICE_INFO = "/v1/track/deviceInfo";
    public static final String PUSH_INFO = "/v1/track/pushInfo";

    /** One object the SDK posted: the path, the app id of the query and the object itself. */
    public record Post(String path, String appId, Map<String, Object> body) {
    }

    private final HttpServer server;
    private final Set<String> appIds;
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, String> customers = new ConcurrentHashMap<>();

    public DMHubCollector(int port, String... appIds) throws IOException {
        this.appIds = Set.of(appIds);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {EVENTS, DEVICE_INFO, PUSH_INFO}) {
            server.createContext(path, exchange -> handle(path, exchange));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String[] appIds = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"example-app"};
        new DMHubCollector(port, appIds).start();
        System.out.println("DMHubCollector on 127.0.0.1:" + port + " for " + Arrays.toString(appIds));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Everything kept so far, in the order it came. */
    public List<Post> posts() {
        return posts;
    }

    private void handle(String path, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String appId = query != null && query.startsWith("appid=") ? query.substring(6) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object json;
        try {
            json = new Parser(body).parseWhole();
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "not JSON: " + e.getMessage());
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || json instanceof List != path.equals(EVENTS)) {
            reply(exchange, 400, "a POST of a JSON " + (path.equals(EVENTS) ? "array" : "object") + " is expected");
            return;
        }
        if (!appIds.contains(appId)) {
            reply(exchange, 200, "{\"error_code\":40001}");
            return;
        }
        if (path.equals(EVENTS)) {
            for (Object event : (List<?>) json) {
                Map<String, Object> map = asObject(event);
                posts.add(new Post(path, appId, map));
                System.out.println(appId + " " + map.get("event") + " " + map.get("targetName"));
            }
            reply(exchange, 200, "success");
            return;
        }
        Map<String, Object> info = asObject(json);
        posts.add(new Post(path, appId, info));
        System.out.println(appId + " " + path + " " + body);
        Object type = info.get("identityType");
        Object value = info.get("identityValue");
        String customerId = null;
        if (type != null && value != null) {
            customerId = customers.computeIfAbsent(appId + "\n" + type + "\n" + value, k -> "c" + (customers.size() + 1));
        }
        reply(exchange, 200, "{\"customerId\":" + (customerId == null ? "null" : "\"" + customerId + "\"") + "}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object json) {
        return json instanceof Map ? (Map<String, Object>) json : Map.of();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A plain JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object parseWhole() {
            Object value = parseValue();
            skipSpace();
            if (pos != text.length()) {
                throw new IllegalArgumentException("trailing text at " + pos);
            }
            return value;
        }

        private Object parseValue() {
            char c = skipSpace();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (skipSpace() == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = parseString();
                    expect(':');
                    map.put(key, parseValue());
                } while (next(',', '}') == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (skipSpace() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(parseValue());
                } while (next(',', ']') == ',');
                return list;
            }
            if (c == '"') {
                return parseString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("unexpected text at " + start);
            }
        }

        private String parseString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = peek();
                    pos++;
                    switch (e) {
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'n': out.append('\n'); break;
                        case 'r': out.append('\r'); break;
                        case 't': out.append('\t'); break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw new IllegalArgumentException("short escape at " + pos);
                            }
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private char next(char separator, char end) {
            char c = skipSpace();
            if (c != separator && c != end) {
                throw new IllegalArgumentException("expected '" + separator + "' or '" + end + "' at " + pos);
            }
            pos++;
            return c;
        }

        private void expect(char wanted) {
            if (skipSpace() != wanted) {
                throw new IllegalArgumentException("expected '" + wanted + "' at " + pos);
            }
            pos++;
        }

        /** Returns the next character that is not white space, or 0 at the end. */
        private char skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(pos);
        }
    }
}
