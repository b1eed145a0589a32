package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galnofen backend server, which cannot be had: a small HTTP server on 127.0.0.1
 * that does the server's work for the SDK and the app. It listens on the port of the route the
 * app's bundle envars (src/main/res/raw/galnofen_envars.json) name, so that setting points the app
 * at it. The SDK posts {"method", "installId", "params"} to /galnofen/api and gets {"result"} or
 * {"error": {"code", "message"}}:
 * - init acknowledges the newInstall timestamp it is sent and routes every API to this server;
 * - initPhase2 sends the envars, with a cargo pointing the app's wheel configs at this server,
 *   which serves the wheel manifests and their images under /wheels/;
 * - reportAppEvent records the event for its install, and answers an event type it is set to with
 *   a takeover command {"takeover": {"feature", "cargo"}};
 * - the takeover methods (getOfferwall, getFeatured, getUserFeedbackPage, getMoreApps) answer the
 *   URL of their page under /takeover/, a small HTML page whose links call the SDK (hmi://...);
 * - any other method is a custom API, dispatched by name (the app's own: FfwalletApis); an
 *   unknown name is an error.
 * It also stands in for Keen's event API under /keen (a client pointed there with setBaseUrl):
 * posted events are recorded by collection.
 */
public class BackendServer {
    private static final String BUNDLE_ENVARS = "src/main/res/raw/galnofen_envars.json";
    private static BackendServer instance;

    /**
     * A custom API of the app. It answers with its result, or throws ApiError.
     */
    public interface CustomApi {
        JSONObject call(String installId, JSONObject params) throws ApiError, JSONException;
    }

    /**
     * An error answer; it may carry a result as well.
     */
    public static class ApiError extends Exception {
        final String code;
        final JSONObject result;

        public ApiError(String code, String message, JSONObject result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    private final HttpServer server;
    private final String baseUrl;
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final Map<String, CustomApi> customApis = new ConcurrentHashMap<>();
    private final List<JSONObject> keenEvents = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> takeovers = new ConcurrentHashMap<>();
    private volatile JSONObject envars = new JSONObject();
    private FfwalletApis ffwalletApis;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + port;
        server.createContext("/galnofen/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/keen/3.0/projects/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleKeen(exchange);
            }
        });
        server.createContext("/takeover/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/takeover/".length());
                send(exchange, 200, "text/html", ("<html><body><h1>" + name + "</h1>"
                        + "<a href=\"hmi://setStyle?backgroundColor=%23336699\">Blue</a> "
                        + "<a href=\"hmi://dismiss\">Close</a></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/wheels/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleWheels(exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        reset();
    }

    /**
     * The running server, started on first use and kept for the rest of the process.
     */
    public static synchronized BackendServer get() {
        if (instance == null) {
            try {
                String bundle = new String(Files.readAllBytes(new File(BUNDLE_ENVARS).toPath()), StandardCharsets.UTF_8);
                String url = new JSONObject(bundle).getJSONObject("galnofen").getJSONObject("apiRoutes")
                        .getJSONObject("apis").getJSONObject("_").getJSONArray("urls").getString(0);
                instance = new BackendServer(URI.create(url).getPort());
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot start the backend stand-in", e);
            }
        }
        return instance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Forgets what earlier clients sent and set, as a fresh server would.
     */
    public void reset() {
        requests.clear();
        keenEvents.clear();
        customApis.clear();
        takeovers.clear();
        envars = new JSONObject();
        ffwalletApis = new FfwalletApis(baseUrl);
        ffwalletApis.register(this);
    }

    /**
     * The envars initPhase2 sends, beside the cargo.
     */
    public void setEnvars(JSONObject envars) {
        this.envars = envars;
    }

    /**
     * Answers the app events of that type with the takeover command {"feature", "cargo"}.
     */
    public void setTakeover(String eventType, JSONObject takeover) {
        takeovers.put(eventType, takeover);
    }

    public void addCustomApi(String name, CustomApi api) {
        customApis.put(name, api);
    }

    /**
     * Every request of the method received so far, as {"method", "installId", "params"}.
     */
    public List<JSONObject> getRequests(String method) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) {
            if (method.equals(request.optString("method"))) {
                list.add(request);
            }
        }
        return list;
    }

    /**
     * The app events an install reported, as {"type", "params"}.
     */
    public List<JSONObject> getAppEvents(String installId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : getRequests("reportAppEvent")) {
            if (installId.equals(request.optString("installId"))) {
                list.add(request.optJSONObject("params"));
            }
        }
        return list;
    }

    /**
     * GET /wheels/NAME.json, a wheel manifest, and /wheels/images/NAME.png.
     */
    private void handleWheels(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/wheels/".length());
        try {
            JSONArray manifest = ffwalletApis.getWheelManifest(name);
            if (manifest != null) {
                send(exchange, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File image = new File(FfwalletApis.WHEELS_DIR, name);
        if (name.startsWith("images/") && !name.contains("..") && image.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The Keen events posted to a collection so far.
     */
    public List<JSONObject> getKeenEvents(String collection) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : keenEvents) {
            if (collection.equals(event.optString("collection"))) {
                list.add(event.optJSONObject("event"));
            }
        }
        return list;
    }

    /**
     * POST .../events/COLLECTION with one event, or POST .../events with {collection: [events]}.
     */
    private void handleKeen(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String answer;
        try {
            int at = path.indexOf("/events/");
            if (at >= 0) {
                keenEvents.add(new JSONObject().put("collection", path.substring(at + 8))
                        .put("event", new JSONObject(body)));
                answer = "{\"created\":true}";
            } else {
                JSONObject batch = new JSONObject(body);
                JSONObject results = new JSONObject();
                for (java.util.Iterator<String> names = batch.keys(); names.hasNext(); ) {
                    String collection = names.next();
                    JSONArray events = batch.getJSONArray(collection);
                    JSONArray statuses = new JSONArray();
                    for (int i = 0; i < events.length(); i++) {
                        keenEvents.add(new JSONObject().put("collection", collection).put("event", events.get(i)));
                        statuses.put(new JSONObject().put("success", true));
                    }
                    results.put(collection, statuses);
                }
                answer = results.toString();
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 201, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            requests.add(request);
            String installId = request.optString("installId");
            JSONObject params = request.optJSONObject("params");
            if (params == null) {
                params = new JSONObject();
            }
            String method = request.getString("method");
            try {
                answer.put("result", dispatch(method, installId, params));
            } catch (ApiError e) {
                answer.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
                answer.putOpt("result", e.result);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dispatch(String method, String installId, JSONObject params)
            throws ApiError, JSONException {
        switch (method) {
            case "init":
                return new JSONObject()
                        .putOpt("newInstall", params.opt("newInstall"))
                        .put("apiRoutes", new JSONObject().put("apis", new JSONObject().put("_",
                                new JSONObject().put("urls", new JSONArray().put(baseUrl + "/galnofen/api")))));
            case "initPhase2":
                JSONObject sent = new JSONObject(envars.toString());
                JSONObject cargo = sent.optJSONObject("cargo");
                if (cargo == null) {
                    cargo = new JSONObject();
                    sent.put("cargo", cargo);
                }
                if (!cargo.has("fortuneWheelConfigsBaseUrl")) {
                    cargo.put("fortuneWheelConfigsBaseUrl", baseUrl + "/wheels/");
                }
                if (!cargo.has("fortuneWheelManifestName")) {
                    cargo.put("fortuneWheelManifestName", "gp_wheels.json");
                }
                return new JSONObject().put("envars", sent);
            case "reportAppEvent":
                return new JSONObject().putOpt("takeover", takeovers.get(params.optString("type")));
            case "getOfferwall":
            case "getFeatured":
            case "getUserFeedbackPage":
            case "getMoreApps":
                return new JSONObject().put("takeoverId", params.optString("takeoverId"))
                        .put("url", baseUrl + "/takeover/" + method);
            default:
                CustomApi api = customApis.get(method);
                if (api == null) {
                    throw new ApiError("UNKNOWN_API", "No custom API named " + method, null);
                }
                return api.call(installId, params);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
