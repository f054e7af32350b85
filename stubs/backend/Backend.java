package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the bike-rental backend that net.ApiClient talks to: an HTTP server on localhost
 * (the JDK's com.sun.net.httpserver) answering every ApiClient path from the in-memory
 * {@link State}, which seed.json beside this file fills. Requests are forms (query or
 * x-www-form-urlencoded body); JSON replies are {"success":true,"result":...} or
 * {"success":false,"error":{"message":...}} with "code":401 added when the rider must log in
 * again. Pages, pictures and the APK are served as they are.
 * Start with {@link #start(int)} (0 picks a free port) or {@code java backend.Backend [port]}
 * (default 8080). The routes live in AccountApi, MapApi, RideApi, LockApi, PayApi, ProfileApi and
 * MiscApi, one file per area.
 */
public final class Backend {
    /** The app's default base URL points here. */
    public static final int DEFAULT_PORT = 8080;

    /** A request the backend refuses; the message is what the rider sees. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(String message) {
            this(message, 0);
        }

        Fail(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    /** A reply that is not JSON: a page, a picture, the APK. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    interface Route {
        Object answer(Req request);
    }

    /** The parameters of one request and the address it was sent to. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        final String path;
        /** "http://host:port/" as the client reached us, for URLs in replies. */
        final String base;

        Req(HttpExchange x) throws IOException {
            body = x.getRequestBody().readAllBytes();
            path = x.getRequestURI().getPath().substring(1);
            base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
            parse(x.getRequestURI().getRawQuery());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        /** The parameter, or null when absent or "null". */
        String get(String name) {
            String v = params.get(name);
            return v == null || v.equals("null") ? null : v.trim();
        }

        /** The parameter, refused when blank. */
        String need(String name) {
            String v = get(name);
            if (v == null || v.isEmpty()) {
                throw new Fail("Missing " + name.replace('_', ' '));
            }
            return v;
        }

        int number(String name, int otherwise) {
            String v = get(name);
            return v == null || v.isEmpty() ? otherwise : (int) amount(name);
        }

        double amount(String name) {
            try {
                return Double.parseDouble(need(name));
            } catch (NumberFormatException e) {
                throw new Fail("Not a number: " + name.replace('_', ' '));
            }
        }
    }

    public final State state;
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();

    private Backend(HttpServer server, State state) {
        this.server = server;
        this.state = state;
    }

    /** Starts the backend on localhost; port 0 picks a free one. */
    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend = new Backend(server, new State());
        AccountApi.register(backend);
        MapApi.register(backend);
        RideApi.register(backend);
        LockApi.register(backend);
        PayApi.register(backend);
        ProfileApi.register(backend);
        MiscApi.register(backend);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for the app's bms.api.url setting. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a route; a path ending in '/' answers every path under it. */
    void on(String path, Route route) {
        routes.put(path, route);
    }

    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private void handle(HttpExchange x) throws IOException {
        Object answer;
        try {
            Req request = new Req(x);
            Route route = routes.get(request.path);
            if (route == null) {
                route = routes.get(request.path.substring(0, request.path.lastIndexOf('/') + 1));
            }
            if (route == null) {
                answer = new Raw(404, "text/plain", ("No such path: " + request.path).getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (state) {
                    answer = route.answer(request);
                }
                answer = answer instanceof Raw ? answer : obj("success", true, "result", answer);
            }
        } catch (Fail f) {
            JSONObject error = f.code == 0 ? obj("message", f.getMessage()) : obj("message", f.getMessage(), "code", f.code);
            answer = obj("success", false, "error", error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Raw(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        Raw raw = answer instanceof Raw ? (Raw) answer
                : new Raw(200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        x.getResponseHeaders().set("Content-Type", raw.type);
        x.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in at " + backend.url());
    }
}
