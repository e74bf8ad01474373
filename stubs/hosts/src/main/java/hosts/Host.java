package hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every stand-in host: an HTTP server on 127.0.0.1 with routes "METHOD regex" -> handler.
 * The regex is matched against the request path; its groups are handed to the handler.
 */
public abstract class Host {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** A request as the handlers see it. */
    public static class Req {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;
        public List<String> groups = new ArrayList<>();

        public String group(int i) { return groups.get(i - 1); }
        public String body() { return new String(body, StandardCharsets.UTF_8); }
        public JsonNode json() throws IOException { return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body); }
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }
    }

    /** A response: status, content type, body bytes and extra headers. */
    public static class Res {
        public int status;
        public String type = "application/json";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Res json(int status, Object value) {
            Res r = new Res();
            r.status = status;
            try {
                r.body = value == null ? new byte[0] : JSON.writeValueAsBytes(value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return r;
        }
        public static Res ok(Object value) { return json(200, value); }
        public static Res status(int status) { return json(status, null); }
        public static Res text(int status, String type, byte[] body) {
            Res r = new Res(); r.status = status; r.type = type; r.body = body; return r;
        }
        public Res header(String name, String value) { headers.put(name, value); return this; }
    }

    public interface Handler { Res handle(Req req) throws Exception; }

    private final List<Object[]> routes = new ArrayList<>();
    private final String name;
    private final int port;

    protected Host(String name, int port) {
        this.name = name;
        this.port = port;
    }

    protected void route(String method, String regex, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(regex), handler});
    }

    public String name() { return name; }
    public int port() { return port; }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        System.out.println("stand-in " + name + " on http://127.0.0.1:" + port);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Res res;
        try (InputStream in = exchange.getRequestBody()) {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getRawPath();
            req.headers = exchange.getRequestHeaders();
            req.body = in.readAllBytes();
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                    String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                    req.query.merge(k, v, (a, b) -> a + "," + b);
                }
            }
            res = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, Map.of("error", String.valueOf(e.getMessage())));
        }
        res.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        if (res.type != null) {
            exchange.getResponseHeaders().set("Content-Type", res.type);
        }
        boolean empty = res.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body);
            }
        }
        exchange.close();
    }

    private Res dispatch(Req req) throws Exception {
        String path = URLDecoder.decode(req.path, StandardCharsets.UTF_8);
        for (Object[] route : routes) {
            if (!route[0].equals(req.method)) {
                continue;
            }
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (m.matches()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    req.groups.add(m.group(i));
                }
                return ((Handler) route[2]).handle(req);
            }
        }
        System.out.println(name + ": no route for " + req.method + " " + path);
        return Res.json(404, Map.of("message", "no route for " + req.method + " " + path));
    }
}
