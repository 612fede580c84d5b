/*
 * Wraps a Volley queue for JSON-object, JSON-array and string requests, all built as KolRequest.
 * KolRequest attaches the stored game cookie, parses the body and stores any cookies the game
 * domain sets. A request without its own error listener gets routeErrors, which picks an
 * ErrorHandler method by HTTP status. Queue events from Volley's threads are posted to the main
 * thread, which keeps the count of requests in flight and tells the progress listeners about each
 * change.
 */
package ca.rennevan.kickofflegends.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests through Volley. The game session cookie lives in the WebView
 * CookieManager under the game domain: it goes out with every request to that domain, and
 * cookies the domain sets are stored back there. Errors of requests without their own error
 * listener go to the ErrorHandler by status code.
 */
public class HttpRequestHelper {
    private static final String TAG = "HttpRequestHelper";

    private final String baseUrl;
    private final ErrorHandler errorHandler;
    private final RequestQueue queue;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<RequestInProgressNotificationListener> progressListeners = new ArrayList<>();
    /**
     * Changed only inside posted runnables, so it is read and written on the main thread only.
     */
    private int requestsInProgress;

    /** errorHandler may be null: errors of requests without their own error listener are then dropped. */
    public HttpRequestHelper(Context context, String baseUrl, ErrorHandler errorHandler) {
        this.baseUrl = baseUrl;
        this.errorHandler = errorHandler;
        // Not Volley.newRequestQueue, whose pre-API-9 branch names Apache HTTP classes the platform
        // no longer has. HttpURLConnection obeys HttpURLConnection.setFollowRedirects, as Login's
        // Steam flow needs. Nothing is cached: the answers depend on the session.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // The queue is started once here and is never stopped by this class.
        queue.start();
        queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            // Each queued request adds 1 and each finished one subtracts 1, so the count returns
            // to 0 once everything has completed or been cancelled.
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // Finished covers delivered, failed and cancelled; it may come from a Volley thread.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) postCountChange(1);
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) postCountChange(-1);
            }
        });
    }

    public void makeJsonObjRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener) {
        makeJsonObjRequest(method, url, body, listener, null, null);
    }

    public void makeJsonObjRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        makeJsonObjRequest(method, url, body, listener, errorListener, null);
    }

    /** A null retryPolicy keeps Volley's default. */
    public void makeJsonObjRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener, RetryPolicy retryPolicy) {
        // A null body sends no body; otherwise the JSON is sent as text.
        add(new KolRequest<JSONObject>(method, url, body == null ? null : body.toString(), listener, errorListener) {
            @Override
            JSONObject parse(String text) throws JSONException {
                // Whitespace-only bodies count as empty too. A body that is not JSON makes parse
                // throw, and the request fails with a ParseError.
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        }, retryPolicy);
    }

    public void makeJsonArrayRequest(String url, Response.Listener<JSONArray> listener) {
        // Always a GET with Volley's default retry policy and no error listener, so failures go to
        // routeErrors.
        add(new KolRequest<JSONArray>(Request.Method.GET, url, null, listener, null) {
            @Override
            JSONArray parse(String text) throws JSONException {
                return text.trim().isEmpty() ? new JSONArray() : new JSONArray(text);
            }
        }, null);
    }

    public void makeStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener, RetryPolicy retryPolicy) {
        add(new KolRequest<String>(method, url, null, listener, errorListener) {
            @Override
            String parse(String text) {
                // The body is passed through unchanged, so an empty answer arrives as an empty
                // string.
                return text;
            }
        }, retryPolicy);
    }

    /** For a request's own error listener: the handling the error would get without that listener. */
    public void handleError(VolleyError error) {
        // With a null listener, routeErrors always builds the status-based router, so this runs
        // the ErrorHandler logic or the log-and-drop path.
        routeErrors(null).onErrorResponse(error);
    }

    /** The listener hears the current count at once, then every change, on the main thread. */
    public ListenerHandler addRequestInProgressNotificationListener(final RequestInProgressNotificationListener listener) {
        // The count heard here may not yet include a request just added, because count changes
        // arrive through posted runnables.
        progressListeners.add(listener);
        listener.onQueueSizeChanged(requestsInProgress);
        return new ListenerHandler() {
            @Override
            public void reset() {
                progressListeners.remove(listener);
            }
        };
    }

    public void cancelAllRequest() {
        // The filter matches every request, so every pending request is cancelled. Each
        // cancellation still produces a finished event, so the count drops back.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public boolean hasSessionCookie() {
        // Any cookie at all for the base URL counts, not a cookie of a particular name.
        String cookies = CookieManager.getInstance().getCookie(baseUrl);
        return cookies != null && !cookies.isEmpty();
    }

    /** Removes all cookies, as Login's logout does. */
    public void deleteSessionCookie() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    private void add(Request<?> request, RetryPolicy retryPolicy) {
        // Applied before queueing, since Volley reads the policy when it sends the request.
        if (retryPolicy != null) request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    private void postCountChange(final int change) {
        // Posting keeps the changes in event order and moves them off Volley's threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestsInProgress += change;
                for (RequestInProgressNotificationListener l : new ArrayList<>(progressListeners)) {
                    l.onQueueSizeChanged(requestsInProgress);
                }
            }
        });
    }

    /** A request's own error listener replaces the ErrorHandler for that request. */
    private Response.ErrorListener routeErrors(final Response.ErrorListener errorListener) {
        // A caller's own listener bypasses the status routing and the dropped-error log
        // completely.
        if (errorListener != null) return errorListener;
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorHandler == null) {
                    Log.w(TAG, "Request error dropped", error);
                    return;
                }
                // No network response, as on a timeout or lost connection, gives status 0 and
                // falls through to onError, as any status besides 400, 403 and 404 does.
                int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                if (status == 400) errorHandler.on400(HttpRequestHelper.this, error);
                else if (status == 403) errorHandler.on403(HttpRequestHelper.this, error);
                else if (status == 404) errorHandler.on404(HttpRequestHelper.this, error);
                else errorHandler.onError(HttpRequestHelper.this, error);
            }
        };
    }

    /** An empty body parses as an empty JSON value, since several endpoints answer with none. */
    private abstract class KolRequest<T> extends JsonRequest<T> {
        private final Response.Listener<T> listener;
        private final boolean toGameDomain;
        private final String cookie;
        private NetworkResponse networkResponse;

        KolRequest(int method, String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // A null content type is passed, so JsonRequest keeps its own default content type.
            super(method, url, body, null, routeErrors(errorListener));
            this.listener = listener;
            // A URL outside the base URL neither sends nor stores the game cookie.
            toGameDomain = baseUrl != null && url.startsWith(baseUrl);
            // The cookie is read when the request is built, not when it is sent, so a cookie set
            // in between is not included.
            cookie = toGameDomain ? CookieManager.getInstance().getCookie(baseUrl) : null;
        }

        abstract T parse(String text) throws JSONException;

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // With no stored cookie, no Cookie header is sent at all.
            if (cookie != null) headers.put("Cookie", cookie);
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, falling back to PROTOCOL_CHARSET
                // when none is given.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                // Kept for deliverResponse, which runs later on the main thread and needs the
                // headers from here.
                networkResponse = response;
                // No cache entry is returned, matching the queue's NoCache.
                return Response.success(parse(text), null);
            } catch (Exception e) {
                // Any failure, including a bad charset or malformed JSON, becomes a ParseError
                // delivered to the error listener.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Each Set-Cookie header is stored separately, so a response setting several cookies
            // keeps them all.
            if (toGameDomain && networkResponse.allHeaders != null) {
                for (Header h : networkResponse.allHeaders) {
                    if ("Set-Cookie".equalsIgnoreCase(h.getName())) CookieManager.getInstance().setCookie(baseUrl, h.getValue());
                }
            }
            // Cookies are stored before the listener runs, so a request it starts from inside
            // onResponse already carries them.
            if (listener instanceof ExtendedResponseListener) {
                ((ExtendedResponseListener<T>) listener).onResponse(response, networkResponse.headers);
            } else {
                listener.onResponse(response);
            }
        }
    }

    public interface ErrorHandler {
        void on400(HttpRequestHelper requestHelper, VolleyError error);
        void on403(HttpRequestHelper requestHelper, VolleyError error);
        void on404(HttpRequestHelper requestHelper, VolleyError error);
        void onError(HttpRequestHelper requestHelper, VolleyError error);
    }

    public interface RequestInProgressNotificationListener {
        void onQueueSizeChanged(int queueSize);
    }

    public interface ListenerHandler {
        void reset();
    }

    /** A response listener that also receives the response headers. */
    public static abstract class ExtendedResponseListener<T> implements Response.Listener<T> {
        public abstract void onResponse(T response, Map<String, String> headers);

        @Override
        public void onResponse(T response) {
            // Reached only when the single-argument form is called directly; KolRequest always
            // calls the two-argument form.
            onResponse(response, null);
        }
    }
}
