package galnofen.android.impl.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.method.handlers.DismissMethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One link in a chain of handlers of the links a web view's page follows: a link this one does
 * not take goes to the next; a link no handler takes is loaded by the web view.
 */
public abstract class LinkHandler {
    private static final Logger LOGGER = new Logger(LinkHandler.class, "WEBVIEW");

    private final LinkHandler next;

    protected LinkHandler(LinkHandler next) {
        this.next = next;
    }

    /**
     * @return true when the link was handled, so the web view must not load it
     */
    public boolean handle(Uri link) {
        if (canHandle(link)) {
            return handleLink(link);
        }
        return next != null && next.handle(link);
    }

    protected abstract boolean canHandle(Uri link);

    /**
     * @return true when the web view must not load the link
     */
    protected abstract boolean handleLink(Uri link);

    private static boolean isWeb(Uri link) {
        return "http".equals(link.getScheme()) || "https".equals(link.getScheme());
    }

    /**
     * The page's own content (about:, data:, file:, javascript: links) loads in the web view.
     */
    public static class WebLinkHandler extends LinkHandler {
        public WebLinkHandler(LinkHandler next) {
            super(next);
        }

        @Override
        protected boolean canHandle(Uri link) {
            String scheme = link.getScheme();
            return "about".equals(scheme) || "data".equals(scheme) || "file".equals(scheme)
                    || "javascript".equals(scheme);
        }

        @Override
        protected boolean handleLink(Uri link) {
            return false;
        }
    }

    /**
     * hmi://NAME?key=value&... calls the registry's method NAME for the web view ownerObjId, with
     * the query as its parameters. With followLink, web links (http, https) load in the web view.
     */
    public static class HmiLinkHandler extends LinkHandler {
        private final boolean callMethods;
        private final boolean followLink;
        private final String ownerObjId;
        private final MethodHandlerRegistry registry;

        /**
         * @param callMethods whether the page may call methods; if not, hmi links go down the chain
         */
        public HmiLinkHandler(LinkHandler next, boolean callMethods, boolean followLink, String ownerObjId,
                              MethodHandlerRegistry registry) {
            super(next);
            this.callMethods = callMethods;
            this.followLink = followLink;
            this.ownerObjId = ownerObjId;
            this.registry = registry;
        }

        @Override
        protected boolean canHandle(Uri link) {
            return (callMethods && "hmi".equals(link.getScheme())) || (followLink && isWeb(link));
        }

        @Override
        protected boolean handleLink(Uri link) {
            if (isWeb(link)) {
                return false;
            }
            MethodHandlerRegistry.MethodHandler handler = registry.getMethodHandler(link.getHost());
            if (handler == null) {
                LOGGER.w("No method for %s", link);
                return true;
            }
            try {
                JSONObject params = new JSONObject();
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
                handler.invoke(ownerObjId, params);
            } catch (JSONException | IllegalArgumentException e) {
                LOGGER.w("Method call " + link + " failed", e);
            }
            return true;
        }
    }

    /**
     * Opens the link in another app; with dismiss, the takeover of the web view closes as well.
     */
    public static class ExternalLinkHandler extends LinkHandler {
        private final Context context;
        private final String ownerObjId;
        private final boolean dismiss;
        private final WeakReference<CallbackCenter> callbackCenter;

        public ExternalLinkHandler(LinkHandler next, Context context, String ownerObjId, boolean dismiss,
                                   WeakReference<CallbackCenter> callbackCenter) {
            super(next);
            this.context = context;
            this.ownerObjId = ownerObjId;
            this.dismiss = dismiss;
            this.callbackCenter = callbackCenter;
        }

        @Override
        protected boolean canHandle(Uri link) {
            return true;
        }

        @Override
        protected boolean handleLink(Uri link) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                LOGGER.w("No app opens " + link, e);
            }
            if (dismiss && callbackCenter.get() != null) {
                DismissMethodHandler.dismiss(callbackCenter.get(), ownerObjId);
            }
            return true;
        }
    }
}
