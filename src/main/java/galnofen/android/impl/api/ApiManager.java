/*
 * Queues API requests, sends them one at a time on a single daemon thread, and delivers each
 * outcome to the request's ApiHandler. enqueue drops a request that its handler deems the same as
 * one still pending, sends init-type requests at once, and holds the rest until
 * startApiRequestThrottle releases them. send picks the URL for the method's route and posts the
 * JSON body. On a transport or parse failure it advances the route's URL index and, while attempts
 * remain, resubmits the handler's retry request after a growing delay; otherwise it reports
 * failure. pending, held, apis and urlIndexes are shared between callers and the sender thread and
 * are guarded by this object's lock.
 */
package galnofen.android.impl.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends API requests to the server, one at a time, as JSON over HTTP:
 * {"method": ..., "installId": ..., "params": {...}} posted to the method's route, answered by
 * {"result": {...}} or {"error": {"code": ..., "message": ...}} (possibly with a result too).
 * Routes come from the bundle envars (galnofen.apiRoutes) and later from the init: a method's own
 * route, else the default route "_". A request that cannot reach the server moves to the route's
 * next URL and is sent again while it has attempts left. Until the throttle starts, only init
 * requests are sent; the others wait.
 */
public class ApiManager {
    private static final Logger LOGGER = new Logger(ApiManager.class, "API");
    private static final String DEFAULT_ROUTE = "_";
    /**
     * Each attempt allows 15 seconds to connect and 15 more to read; running out of either counts
     * as a transport failure that may be retried.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Cap on the retry delay: the doubling in send reaches it on the sixth counted attempt, where
     * 500 << 6 = 32000 ms is cut to 30000.
     */
    private static final long MAX_RETRY_DELAY_MS = 30000;

    private final GalnofenContext context;
    private final ApiHandlerRegistry registry;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "galnofen-api");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Maps a route name ("_" or an API method) to its route object holding "urls"; it is filled
     * from the bundle envars in the constructor and changed only through updateApiRouteConfig.
     */
    private final JSONObject apis = new JSONObject();
    /**
     * Per route, how many times its URL has been advanced; getUrl takes the count modulo the URL
     * count, and a route's count is dropped whenever that route is replaced.
     */
    private final Map<String, Integer> urlIndexes = new HashMap<String, Integer>();
    /**
     * Requests queued or in flight and not yet finished, held ones included; it is read only for
     * the duplicate check in enqueue.
     */
    private final List<ApiRequest> pending = new ArrayList<ApiRequest>();
    /**
     * Non-init requests queued before the throttle starts, in arrival order.
     */
    private final List<ApiRequest> held = new ArrayList<ApiRequest>();
    private boolean throttleStarted;

    public ApiManager(GalnofenContext context, Envars envars, ApiHandlerRegistry registry) {
        this.context = context;
        this.registry = registry;
        // A missing galnofen.apiRoutes gives an empty object, which has no "apis", so there are no
        // routes until updateApiRouteConfig receives some.
        updateApiRouteConfig(JsonHelper.traverse(envars.getEnvars(), "galnofen", "apiRoutes")
                .asJSONObject(new JSONObject()));
    }

    /**
     * Sends a request to the method's registered handler.
     */
    public void execute(String method, JSONObject params) throws ApiException {
        ApiHandler handler = registry.getApiHandler(method);
        if (handler == null) {
            // Fails at once when no handler is registered, before anything is queued.
            throw ExceptionManager.newException(ApiException.class, "No handler for API method " + method);
        }
        execute(handler, params);
    }

    /**
     * Sends a request whose outcome goes to the given handler alone.
     */
    public void execute(ApiHandler handler, JSONObject params) {
        enqueue(handler.createRequest(params));
    }

    private synchronized void enqueue(ApiRequest request) {
        // A request counts as a duplicate only if it has the same handler instance and that
        // handler's isSameCall matches the two parameter objects; a duplicate is dropped with no
        // callback at all.
        for (ApiRequest p : pending) {
            if (p.getHandler() == request.getHandler() && request.getHandler().isSameCall(
                    request.getApiPayload().getRequestParams(), p.getApiPayload().getRequestParams())) {
                LOGGER.d("%s is already pending", request.getMethod());
                return;
            }
        }
        pending.add(request);
        // Init requests skip the hold so the init can run before the throttle starts; every other
        // request waits in held until startApiRequestThrottle.
        if (throttleStarted || request.getType() == ApiRequest.ApiRequestType.Init) {
            submit(request, 0);
        } else {
            held.add(request);
        }
    }

    /**
     * From now on every request is sent, the held ones first.
     */
    public synchronized void startApiRequestThrottle() {
        throttleStarted = true;
        // Held requests are scheduled in arrival order with no delay, and the single-thread
        // executor sends them one after another.
        for (ApiRequest request : held) {
            submit(request, 0);
        }
        held.clear();
    }

    /**
     * Takes the routes of {"apis": {method or "_": {"urls": [...]}}}, replacing those of the same
     * names.
     */
    public synchronized void updateApiRouteConfig(JSONObject config) {
        JSONObject routes = config.optJSONObject("apis");
        if (routes == null) {
            return;
        }
        for (Iterator<String> names = routes.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                // A route with the same name is replaced whole, not merged, and its URL index is
                // reset so the new list starts at its first URL; for example, a new "_" route
                // starts at index 0 even if the old one had advanced.
                apis.put(name, routes.get(name));
                urlIndexes.remove(name);
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }
    }

    /**
     * The route a method is sent on: its own, else the default one.
     */
    private String getRouteName(String method) {
        return apis.has(method) ? method : DEFAULT_ROUTE;
    }

    synchronized String getUrl(String method) {
        String route = getRouteName(method);
        JSONArray urls = JsonHelper.traverse(apis, route, "urls").asJSONArray(new JSONArray());
        if (urls.length() == 0) {
            return null;
        }
        Integer index = urlIndexes.get(route);
        // Example: with urls [A, B] and an index of 3, the request goes to B, since 3 % 2 = 1;
        // with no index yet it goes to A.
        return urls.optString((index == null ? 0 : index) % urls.length(), null);
    }

    private synchronized void moveToNextUrl(String method) {
        String route = getRouteName(method);
        Integer index = urlIndexes.get(route);
        // The first advance stores 1 and each later one adds one, so a route that keeps failing
        // cycles through its URLs.
        urlIndexes.put(route, index == null ? 1 : index + 1);
    }

    private void submit(final ApiRequest request, long delayMs) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void send(ApiRequest request) {
        ApiPayload payload = request.getApiPayload();
        ApiHandler handler = request.getHandler();
        String url = getUrl(request.getMethod());
        Api api = new Api(request.getMethod(), url);
        JSONObject response;
        try {
            // A method with no URL is treated as a transport failure, so it is retried and can
            // succeed if routes arrive through updateApiRouteConfig in the meantime.
            if (url == null) {
                throw new IOException("No route for API method " + request.getMethod());
            }
            JSONObject body = new JSONObject()
                    .put("method", request.getMethod())
                    .put("installId", context.getDeviceIdentifiers().getInstallId().getId())
                    .put("params", payload.getRequestParams());
            // The install id is read on the sender thread for each attempt, so every attempt
            // carries the current id.
            response = post(url, body);
        } catch (IOException | JSONException e) {
            LOGGER.w("%s failed on %s: %s", request.getMethod(), url, e);
            // The index belongs to the route, so the next attempt of any request on this route,
            // not just this one, goes to the following URL.
            moveToNextUrl(request.getMethod());
            ApiPayload.Retry retry = payload.getRetry();
            if (retry.getAttemptsRemaining() > 0) {
                retry.setAttemptsRemaining(retry.getAttemptsRemaining() - 1);
                // countAttempt counts up before the shift, so the first retry waits 500 << 1 =
                // 1000 ms, the second 2000 ms, and so on, capped at 30000 ms.
                long delay = Math.min(500L << Math.min(retry.countAttempt(), 6), MAX_RETRY_DELAY_MS);
                ApiRequest again = handler.handleRetry(payload);
                synchronized (this) {
                    // The retry request takes the original's place in pending, so the duplicate
                    // check keeps seeing the call while it waits.
                    pending.remove(request);
                    pending.add(again);
                }
                submit(again, delay);
            } else {
                // Removed from pending before the handler is told, so a call that the handler
                // queues again is not dropped as a duplicate.
                finish(request);
                payload.setResponse(null, ExceptionManager.newException(ApiException.class, e.toString()));
                handler.handleFailure(api, payload);
            }
            return;
        }

        // An HTTP 200 with a JSON body counts as reaching the server even when it carries an
        // error, so server errors are never retried.
        finish(request);
        JSONObject error = response.optJSONObject("error");
        // Any result is kept next to the error; the error message reads "CODE: message", for
        // example "E42: bad params", and a missing field becomes an empty string.
        payload.setResponse(response.optJSONObject("result"), error == null ? null
                : ExceptionManager.newException(ApiException.class,
                        error.optString("code") + ": " + error.optString("message")));
        try {
            if (error == null) {
                handler.handleResponse(api, payload);
            } else {
                handler.handleFailure(api, payload);
            }
        } catch (RuntimeException e) {
            // Handler exceptions are logged here rather than ending up inside the executor's task,
            // where they would go unreported.
            LOGGER.e("Handler of " + request.getMethod() + " failed", e);
        }
    }

    private synchronized void finish(ApiRequest request) {
        pending.remove(request);
    }

    private static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, becomes an IOException and so
            // goes down the retry path.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // A body that is not a JSON object throws JSONException, which send also treats as a
            // transport failure.
            return new JSONObject(Stream.readText(connection.getInputStream()));
        } finally {
            // Disconnecting in finally releases the connection whether the post succeeds or
            // throws.
            connection.disconnect();
        }
    }
}
