/*
 * Loading runs as a chain of callbacks. load() joins the takeover's channel, then either downloads
 * the baseUrl at once or asks the API method and downloads the "url" from its answer. The download
 * is followed on the system channel until onDownloadFinish sees this takeover's file; from then on
 * the work is posted to the main looper, where loadPage builds the web view and hands this handler
 * to the request's callback as the TakeoverResponse. showBuiltInView, onSetStyle and onDismiss all
 * use the web view that loadPage made, so they come after a successful load.
 */
package galnofen.android.impl.plugins.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.DownloadEntry;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerException;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.method.handlers.DismissMethodHandler;
import galnofen.android.impl.method.handlers.SetStyleMethodHandler;
import galnofen.android.impl.plugins.WebviewPlugin;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.impl.ui.webView.HmiWebView;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.TakeoverRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one takeover's page: its URL is the API method's answer {"url"} or the configured baseUrl;
 * the page is downloaded into the cache and loaded from there into a web view whose id is the
 * takeover's. Until the takeover is dismissed the handler listens on the callback channel of that
 * id for the API answer and for the page's method calls.
 */
public class WebViewHandler implements WebviewPlugin.WebViewApiHandlerCallback, DownloadManagerCallback,
        DismissMethodHandler.DismissCallback, SetStyleMethodHandler.SetStyleCallback, TakeoverResponse {
    private final TakeoverRequest request;
    private final GalnofenWebViewConfiguration conf;
    private final CallbackCenter callbackCenter;
    private final ApiManager apiManager;
    private final MethodHandlerRegistry registry;
    private final DownloadManager downloadManager;
    /**
     * Used to post the outcome, the web view's creation and any failure to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String takeoverId;
    /**
     * The cache file for the page, e.g. takeover id "42" gives "takeover_42.html";
     * onDownloadFinish uses it to tell this takeover's download from others.
     */
    private final String fileName;
    /**
     * Null until loadPage runs.
     */
    private HmiWebView webView;

    public WebViewHandler(TakeoverRequest request, GalnofenWebViewConfiguration conf, CallbackCenter callbackCenter,
                          ApiManager apiManager, MethodHandlerRegistry registry, DownloadManager downloadManager) {
        this.request = request;
        this.conf = conf;
        this.callbackCenter = callbackCenter;
        this.apiManager = apiManager;
        this.registry = registry;
        this.downloadManager = downloadManager;
        // The id is both the callback channel name and the web view's id, so the page's method
        // calls come back on the same channel.
        takeoverId = request.getTakeoverEvent().getTakeoverId();
        fileName = "takeover_" + takeoverId + ".html";
    }

    /**
     * Starts loading; the request's callback is told of the outcome on the main thread.
     */
    public void load() {
        // Registered before either branch, so the API answer reaches onApiResponse or onApiFailed.
        callbackCenter.addCallback(this, takeoverId);
        if (!conf.shouldUseApiMethod()) {
            download(conf.getBaseUrl());
            return;
        }
        try {
            // The request carries the takeover id and the request's cargo; its answer arrives
            // later through the callbacks.
            apiManager.execute(conf.getMethod(),
                    new JSONObject().put("takeoverId", takeoverId).put("cargo", request.getCargo()));
        } catch (ApiException | JSONException e) {
            // A request that cannot be built or started fails the takeover straight away.
            fail(e);
        }
    }

    private void download(String url) {
        // Joined only for the download, so the download manager's events reach this handler;
        // onDownloadFinish leaves the channel again.
        callbackCenter.addCallbackToSystemChannel(this);
        downloadManager.start(fileName, url, null, false);
    }

    @Override
    public void onApiResponse(Api api, ApiPayload payload) {
        download(payload.getApiParams().getParamAsString("url"));
    }

    @Override
    public void onApiFailed(Api api, final ApiPayload payload) {
        // Posted so that the failure reaches the request's callback on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fail(payload.getError());
            }
        });
    }

    /**
     * Only the finish matters; start, progress and pause are ignored.
     */
    @Override
    public void onDownloadStart(DownloadEntry entry) {
    }

    @Override
    public void onDownloadProgressChange(DownloadEntry entry, int progress) {
    }

    @Override
    public void onDownloadPause(DownloadEntry entry) {
    }

    @Override
    public void onDownloadFinish(final DownloadEntry entry, final DownloadManagerException exception) {
        // Events for downloads of other files are skipped by comparing file names.
        if (!fileName.equals(entry.getFileName())) {
            return;
        }
        // Left before posting, so later downloads no longer reach this handler.
        callbackCenter.removeCallbackOnSystemChannel(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    fail(exception);
                } else {
                    loadPage(entry.getDownloadFile());
                }
            }
        });
    }

    private void loadPage(File page) {
        // Scrolling is fixed here from the style, since applyTo sets only the background colour.
        webView = new HmiWebView(GalnofenServices.getInstance().getGalnofenContext().getContext(), callbackCenter,
                takeoverId, registry, conf.shouldFollowLinks(), conf.getGalnofenViewStyle().isScrollable());
        conf.getGalnofenViewStyle().applyTo(webView);
        // The page is loaded from the downloaded file as a file URI.
        webView.loadUrl(Uri.fromFile(page).toString());
        // Passing this handler lets the receiver call showBuiltInView once the page is loading.
        request.getCallback().onLoadTakeover(request.getTakeoverEvent(), this);
    }

    private void fail(Throwable cause) {
        callbackCenter.removeCallback(this);
        TakeoverException e = ExceptionManager.wrapException(TakeoverException.class,
                "Takeover " + takeoverId + " not loaded: " + cause, cause);
        // The exception is recorded on the event as well as reported to the callback.
        request.getTakeoverEvent().addException(e);
        request.getCallback().onFailTakeover(request.getTakeoverEvent(), e);
    }

    /**
     * Puts the web view over the whole of the current activity.
     */
    @Override
    public void showBuiltInView() {
        Activity activity = GalnofenServices.getInstance().getActivityLifecycleHandler().getCurrentActivity();
        // MATCH_PARENT on both sides makes the view cover the whole activity.
        activity.addContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onSetStyle(GalnofenWebViewConfiguration.GalnofenViewStyle style) {
        style.applyTo(webView);
    }

    @Override
    public void onDismiss() {
        // A view never shown has no parent, so it is detached only when attached.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        callbackCenter.removeCallback(this);
        request.getCallback().onDismissTakeover(request.getTakeoverEvent());
    }
}
