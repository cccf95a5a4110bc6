package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the shop's backend, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the endpoints the app calls by computing from its data in
 * stubs/backend/shop.json. It keeps what the app sends (analytics, error reports, ...) in memory.
 * It serves the plain picture files in stubs/backend/pictures, which the data names by path.
 * Run alone: see README.md.
 */
public class ShopBackend {

    /**
     * One endpoint: answers a request with a JSONObject or JSONArray; a page's String is HTML, a
     * Path a file to send and a URI the address it redirects to.
     */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** An answer other than 200, with its message. */
    public static class Refusal extends Exception {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class Request {
        public final String method;
        public final Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();

        Request(String method) {
            this.method = method;
        }

        public String param(String name) {
            return body.has(name) ? body.optString(name) : query.getOrDefault(name, "");
        }
    }

    public final JSONObject data;
    /** What the app sent: one array per kind (analytics, error_report, ...). */
    public final JSONObject received = new JSONObject();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> pages = new HashSet<>();
    private HttpServer server;

    public ShopBackend(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        endpoints.put("init", r -> {
            JSONObject init = new JSONObject();
            init.put("status", true);
            init.put("settings", data.getJSONObject("settings"));
            init.put("app_details", data.getJSONObject("app_details"));
            init.put("features", data.getJSONArray("features"));
            return init;
        });
        endpoints.put("analytics", r -> {
            if (r.method.equals("POST")) {
                return record("analytics", r.body);
            }
            return data.getJSONObject("analytics");
        });
        endpoints.put("error_report", r -> record("error_report", r.body));
        endpoints.put("contact_us", r -> data.getJSONObject("contact_us"));
        try (DirectoryStream<Path> pictures = Files.newDirectoryStream(Paths.get(dataFile).toAbsolutePath().resolveSibling("pictures"))) {
            for (Path picture : pictures) {
                page("pictures/" + picture.getFileName(), r -> picture);
            }
        }
        CatalogEndpoints.register(this);
        ProductEndpoints.register(this);
        CartEndpoints.register(this);
        AccountEndpoints.register(this);
    }

    /** Adds an endpoint (the screens' areas register theirs). */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Adds a page that a browser opens: it needs no Api-Key, and its String answer is HTML. */
    public void page(String path, Endpoint endpoint) {
        pages.add(path);
        endpoints.put(path, endpoint);
    }

    public synchronized JSONObject record(String kind, JSONObject item) throws Exception {
        if (!received.has(kind)) {
            received.put(kind, new JSONArray());
        }
        received.getJSONArray(kind).put(item);
        return new JSONObject().put("status", true);
    }

    public synchronized JSONArray received(String kind) {
        JSONArray items = received.optJSONArray(kind);
        return items != null ? items : new JSONArray();
    }

    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String answer;
        String type = "application/json";
        byte[] bytes = null;
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (!pages.contains(path) && !data.getString("api_key").equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
                throw new Refusal(401, "Unknown api key");
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new Refusal(404, "No such endpoint: " + path);
            }
            Request request = new Request(exchange.getRequestMethod());
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String body = read(exchange.getRequestBody());
            if (!body.trim().isEmpty()) {
                request.body = new JSONObject(body);
            }
            Object result;
            synchronized (this) {
                result = endpoint.handle(request);
            }
            if (result instanceof Path) {
                bytes = Files.readAllBytes((Path) result);
                type = "image/png";
            } else if (result instanceof URI) {
                status = 303;
                exchange.getResponseHeaders().set("Location", result.toString());
            }
            answer = located(result, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/").toString();
            type = result instanceof String ? "text/html; charset=utf-8" : type;
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = JSONObject.quote(refusal.getMessage());
            answer = "{\"status\":false,\"message\":" + answer + "}";
            if (pages.contains(path)) {
                answer = "<html><body><p>" + refusal.getMessage() + "</p></body></html>";
                type = "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"status\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        bytes = bytes != null ? bytes : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer, copied, with this server's address in front of each picture's path. */
    private static Object located(Object value, String base) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, located(((JSONObject) value).get(key), base));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(located(((JSONArray) value).get(i), base));
            }
            return copy;
        }
        return value instanceof String && ((String) value).startsWith("pictures/") ? base + value : value;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        ShopBackend backend = new ShopBackend(args.length > 1 ? args[1] : "stubs/backend/shop.json");
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Shop backend stand-in on http://127.0.0.1:" + port + "/");
    }
}
