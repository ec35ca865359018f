package localserver;

import static localserver.Json.obj;

import api.ServerSetting;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers (tests and the start command only): one small HTTP server on 127.0.0.1 with a free
 * port. It keeps its state in memory ({@link ServerState}, seeded from data.json beside this file), computes every
 * answer from the request and that state, and records every request it receives. start() also sets the app's
 * setting ({@link ServerSetting#PROPERTY}) so the code's placeholder hosts reach this server; stop() clears it.
 * The paths are those of the app's requests with the host dropped (every host's paths are distinct).
 */
public final class LocalServer {

    /** The data file, found from the project directory (the working directory of Maven runs). */
    public static final Path DATA = Paths.get(System.getProperty("user.dir"), "stubs/server/localserver/data.json");

    public final ServerState state;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final List<Route> routes = new ArrayList<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public static LocalServer start() throws IOException {
        return new LocalServer();
    }

    private LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String data = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8).replace("{server}", base);
        state = new ServerState(base, Json.parse(data));
        AccountApi.register(this);
        ContentApi.register(this);
        MediaApi.register(this);
        pool = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        System.setProperty(ServerSetting.PROPERTY, base);
    }

    public void stop() {
        if (base.equals(System.getProperty(ServerSetting.PROPERTY))) {
            System.clearProperty(ServerSetting.PROPERTY);
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** This server's address, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return base;
    }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests with this method and path (the path without host and query, e.g. "/v3/service_status"). */
    public List<Received> requests(String method, String path) {
        List<Received> list = new ArrayList<>();
        for (Received request : requests()) {
            if (request.method.equals(method) && request.path.equals(path)) list.add(request);
        }
        return list;
    }

    /** The latest request with this method and path, or null. */
    public Received last(String method, String path) {
        List<Received> list = requests(method, path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Reply handle(Received request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        final boolean api;

        Route(String method, String regex, Handler handler, boolean api) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
            this.api = api;
        }
    }

    /** An API path: JSON, answered under the state's lock, 503 while the service is in maintenance or down. */
    void api(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, true));
    }

    /** A media path (MPD, segments, images, subtitles, licence): no lock, no maintenance. */
    void media(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, false));
    }

    private Reply dispatch(Received request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(request.method)) continue;
            request.groups = new String[matcher.groupCount()];
            for (int i = 0; i < request.groups.length; i++) request.groups[i] = matcher.group(i + 1);
            if (!route.api) return route.handler.handle(request);
            synchronized (state) {
                if (state.serviceState != null) {
                    return Reply.error(503, "ServiceUnavailable", state.serviceState, state.serviceMessage);
                }
                return route.handler.handle(request);
            }
        }
        return pathKnown ? Reply.error(405, "MethodNotAllowed", "", "method not allowed")
                : Reply.error(404, "NotFoundError", "", "no such path");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> headers.put(key.toLowerCase(Locale.ROOT), String.join(",", values)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, body);
        Reply reply;
        try {
            reply = dispatch(request);
        } catch (Fail fail) {
            reply = fail.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "InternalError", "", String.valueOf(e));
        }
        request.status = reply.status;
        // The server adds the Date header; a fixed length means Content-Length and no chunked body.
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        } finally {
            received.add(request);
        }
    }

    // ---------------------------------------------------------------- requests and replies

    /** One request as the server received it (kept for tests and the start command). */
    public static final class Received {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final String body;
        /** The status the server answered with. */
        public int status;
        String[] groups = new String[0];

        Received(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Every value of a query parameter, decoded. */
        public List<String> params(String name) {
            List<String> values = new ArrayList<>();
            if (query == null) return values;
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                if (decode(key).equals(name)) values.add(equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
            return values;
        }

        /** The first value of a query parameter, or "". */
        public String param(String name) {
            List<String> values = params(name);
            return values.isEmpty() ? "" : values.get(0);
        }

        /** The body as a JSON object ({} when it is empty or not JSON). */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return obj();
            }
        }

        String group(int index) {
            return groups[index];
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        /** A JSON body without the envelope (the push service answers so). */
        static Reply json(int status, JSONObject body) {
            return text(status, "application/json; charset=utf-8", body.toString());
        }

        /** The envelope {status, data} of a success. */
        static Reply data(Object data) {
            return json(200, obj("status", status("OK", "", "", null), "data", data));
        }

        /** The envelope {status} of an error. */
        static Reply error(int code, String type, String subtype, String message) {
            return json(code, obj("status", status(type, subtype, message, null)));
        }

        /** An error whose status carries a code (as status.subtype and status.info.code) and, if given, data. */
        static Reply coded(int code, String type, String errorCode, String message, JSONObject data) {
            return json(code, obj("status", status(type, errorCode, message, errorCode), "data", data));
        }

        private static JSONObject status(String type, String subtype, String message, String code) {
            return obj("type", type, "subtype", subtype, "message", message, "info", code == null ? obj() : obj("code", code));
        }
    }

    /** Thrown by a handler to answer with an error at once. */
    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }

        Fail(int code, String type, String message) {
            this(Reply.error(code, type, "", message));
        }
    }
}
