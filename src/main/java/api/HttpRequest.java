/*
 * Base class for JSON HTTP API calls over OkHttp. A subclass sets the method and URL in the
 * constructor, adds headers, queries, form params or a JSON body, and then calls execute. execute
 * builds one Call from those fields and enqueues it asynchronously. Each outcome goes through
 * deliverSuccess or deliverError, which consult the subclass hooks validateResponse and
 * shouldDeliverError and then post the Listener callback to the main thread. All instances share
 * one lazily created client, and cancel finds this instance's calls in that client's dispatcher by
 * request tag.
 */
package api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import analytics.ApiErrorTracker;

import app.api.ClientInfo;
import app.util.AppUtils;
import app.util.Logger;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import listener.ListenerHolder;

import network.NetworkStatusHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest extends ListenerHolder<HttpRequest.Listener> {

    /**
     * One client serves all instances, so they share its connection pool and its dispatcher, which
     * is the dispatcher cancel searches.
     */
    private static OkHttpClient client;
    /**
     * Null until execute first runs; once set, later execute calls send nothing new, and
     * isCanceled reports on this call.
     */
    private Call call;

    /**
     * Bound to the main looper so listener callbacks run on the UI thread, while OkHttp invokes
     * the enqueue callback on its own worker threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpMethod method = HttpMethod.GET;
    private String url = "";
    private String body = null;

    /**
     * Values may be a String or an ArrayList of Strings, and insertion order sets query order;
     * appendQueryString casts to String, so any other value type throws ClassCastException when
     * the URL is built.
     */
    private LinkedHashMap<String, Object> queries = new LinkedHashMap<>();
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public static boolean isGzipEncoded(Response response) {
        // A missing header falls back to "", so a response without Content-Encoding yields false
        // rather than a null comparison.
        return (response != null) && response.header("Content-Encoding", "").equals("gzip");
    }

    private void logMap(String title, LinkedHashMap<String, ?> map) {
        if (!map.isEmpty()) {
            Logger.debug("Map:" + title);
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Logger.debug("\t" + entry.getKey() + ":" + entry.getValue());
            }
        }
    }

    private void appendEncodedParam(StringBuilder builder, String queryKey, String queryValue) {
        try {
            // Every pair gets a leading "&", and appendQueryString later turns the first one into
            // "?".
            builder.append("&");
            builder.append(URLEncoder.encode(queryKey, "utf-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(queryValue, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private Call buildCall(String url) {
        Logger.debug("URL:" + this.url);
        if (!queries.isEmpty())
            Logger.debug("URL with queries:" + url);

        Logger.debug("HTTP Method:" + method.name());
        if (!TextUtils.isEmpty(body))
            Logger.debug("Request Body:" + body);

        logMap("Queries", queries);
        logMap("Headers", headers);
        logMap("Params", params);

        Request.Builder builder = new Request.Builder();
        builder.url(ServerSetting.route(url));
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        RequestBody body;
        // Body precedence is an explicit JSON body, then form params, otherwise an empty JSON
        // object "{}"; for example, setting both a body and params sends only the body.
        if (this.body != null) {
            body = RequestBody.create(MediaType.parse("application/json"), this.body);
        } else if (!params.isEmpty()) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            body = formBuilder.build();
        } else {
            body = RequestBody.create(MediaType.parse("application/json"), "{}");
        }

        // GET has no case, so the builder keeps its default GET and the body chosen above is not
        // attached.
        switch (method) {
            case POST:
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case PATCH:
                builder.patch(body);
                break;
            case DELETE:
                builder.delete(body);
                break;
        }
        // The tag is this instance's toString, the same string cancel compares against to find
        // this request's calls.
        builder.tag(this.toString());
        Request request = builder.build();
        return client.newCall(request);
    }

    private String appendQueryString(String url, LinkedHashMap<String, ?> queries) {
        if (queries != null && !queries.isEmpty()) {
            StringBuilder queryBuilder = new StringBuilder();

            for (Map.Entry<String, ?> entry : queries.entrySet()) {
                if (entry.getValue() instanceof ArrayList) {
                    for (Object value : (ArrayList) entry.getValue()) {
                        appendEncodedParam(queryBuilder, entry.getKey(), (String) value);
                    }
                } else {
                    appendEncodedParam(queryBuilder, entry.getKey(), (String) entry.getValue());
                }
            }
            // The first "&" after the base URL becomes the query separator
            url = (url + queryBuilder.toString()).replace(url + "&", url + "?");
        }
        return url;
    }

    /**
     * Called with the parsed JSON before onSuccess; returning false drops the success callback.
     * Because onSuccess takes no arguments, this hook is where a subclass reads the response.
     */
    protected abstract boolean validateResponse(JSONObject response);

    /**
     * Returning false keeps the error from the listener, though deliverError still reports it to
     * ApiErrorTracker.
     */
    protected abstract boolean shouldDeliverError(ApiError error);

    public HttpRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
        // The first constructor creates the shared client and later instances reuse it, so the
        // 30-second timeouts apply to every request.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
    }

    public boolean isCanceled() {
        // False before execute has created a call.
        return call != null && call.isCanceled();
    }

    protected final void deliverError(ApiError error) {
        // Every error is tracked, including offline and filtered ones, before shouldDeliverError
        // is asked.
        new ApiErrorTracker().trackApiError(this.url, error);

        if (shouldDeliverError(error)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it is posted, so a cancel that
                    // clears the listener in between suppresses the callback.
                    if (HttpRequest.this.hasListener())
                        HttpRequest.this.getListener()
                                .onError(error);
                }
            });
        }
    }

    protected final void deliverSuccess(final JSONObject response) {
        if (validateResponse(response)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (HttpRequest.this.hasListener())
                        HttpRequest.this.getListener()
                                .onSuccess();
                }
            });
        }
    }

    protected final void setBody(String body) {
        this.body = body;
    }

    public void execute() {
        // Checked on every call, even after a call was already enqueued, so each offline execute
        // delivers NO_CONNECTION without touching the network.
        if (!NetworkStatusHelper.getInstance().isOnline()) {
            deliverError(new ApiError(ApiError.ErrorCode.NO_CONNECTION));
            return;
        }
        // Captured before the call is built, so the logged response time includes request
        // construction.
        final long startTime = SystemClock.elapsedRealtime();
        // Guards against sending twice, because the call is built and enqueued only on the first
        // execute.
        if (this.call == null) {
            call = buildCall(appendQueryString(this.url, queries));
            final Call finalCall = call;
            FirebasePerfOkHttpClient.enqueue(finalCall, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(e);
                    deliverError(error);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Runs before the success check, so server time is synced from the Date
                        // header of error responses too.
                        ClientInfo.getInstance().syncServerTime(response.header("Date"));
                        // isSuccessful covers status codes 200 to 299; any other status goes to
                        // the HTTP error branch.
                        if (response.isSuccessful()) {
                            Logger.debug(
                                    "URL: " + url + " ==> response time: " + (SystemClock.elapsedRealtime() - startTime) + " ms");
                            long readingTime = SystemClock.elapsedRealtime();
                            Logger.debug("Response for " + url);
                            // The raw bytes are decoded with gzip handling chosen by the
                            // Content-Encoding header.
                            String responseString = AppUtils.bytesToString(response.body().bytes(), isGzipEncoded(response));
                            Logger.debug("\t" + responseString);
                            Logger.info(
                                    "URL: " + url + " ==> read & decode time: " + (SystemClock.elapsedRealtime() - readingTime) + " ms");

                            try {
                                // A 2xx body that is not a JSON object becomes an error carrying
                                // the JSONException.
                                JSONObject json = new JSONObject(responseString);
                                deliverSuccess(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.debug("Error for " + url);
                                Logger.debug("\tResponse not JSON");
                                ApiError error = new ApiError(e);
                                Logger.debug("\tType" + error.getType());
                                deliverError(error);
                            }
                        } else {
                            Logger.error("Error for " + url);
                            ApiError error = new ApiError(response);
                            Logger.error("\tType" + error.getType());
                            if (error.getType()
                                    .equals(ApiError.ErrorType.HTTP_ERROR)) {
                                Logger.error("\tStatus Code:" + error.getCode());
                                Logger.error("\tResponse:" + error.getMessage());
                            }

                            deliverError(error);
                        }
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                        ApiError error = new ApiError(e);
                        deliverError(error);
                    }
                }
            });
        }
    }

    protected final void addHeader(String key, String value) {
        headers.put(key, value);
    }

    protected final void addQuery(String key, Object value) {
        queries.put(key, value);
    }

    public void cancel() {
        // remove from pending queue
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(this.toString())) {
                call.cancel();
            }
        }
        // cancel running
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(this.toString())) {
                call.cancel();
            }
        }
        // Clearing the listener also stops callbacks already posted to the main thread, because
        // they check hasListener when they run.
        this.clearListener();
    }

    public String getUrl() {
        // Recomputed on each call from the current queries, so it matches the URL execute would
        // send.
        return appendQueryString(url, queries);
    }

    public interface Listener {
        void onSuccess();

        void onError(ApiError error);
    }
}
