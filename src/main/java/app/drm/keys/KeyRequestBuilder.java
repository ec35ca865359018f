/*
 * Collects the settings for one key request: the manifest path, a listener, the mode, a URL and
 * parameter map for each of the two modes, and extra headers. getUrl and getHeaders return the set
 * for the current mode, so the mode decides which DRM path and endpoint KeyManagerHandler uses.
 * KeyManager fills in the handler itself when it starts the request.
 */
package app.drm.keys;

import android.content.Context;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class KeyRequestBuilder {

    /**
     * Read by KeyManagerHandler as the path of the manifest file.
     */
    private String appName = "unknown";
    private Context context = null;
    private HashMap<String, String> primaryHeaders = new HashMap<>();
    private HashMap<String, String> secondaryHeaders = new HashMap<>();
    /**
     * May be set to null; DrmSession2 checks for null before merging these.
     */
    private HashMap<String, String> customHeaders = new HashMap<>();
    private String primaryUrl = "";
    private String secondaryUrl = "";
    private KeyManagerListener listener = null;
    private KeyEventHandler handler = null;
    // 1: primary mode, 2: secondary mode
    private int mode = 1;

    public String getAppName() {
        return this.appName;
    }

    public KeyManagerListener getListener() {
        return this.listener;
    }

    public KeyEventHandler getHandler() {
        return this.handler;
    }

    public HashMap<String, String> getCustomHeaders() {
        return this.customHeaders;
    }
    public HashMap<String, String> getHeaders() {
        return (isSecondaryMode() ? this.secondaryHeaders : this.primaryHeaders);
    }

    public String getUrl() {
        return (isSecondaryMode() ? this.secondaryUrl : this.primaryUrl);
    }

    public KeyRequestBuilder setAppName(String name) {
        this.appName = name;
        return this;
    }

    public KeyRequestBuilder setContext(Context ctx) {
        app.util2.AppEnv.init(ctx);
        this.context = ctx;
        return this;
    }

    public KeyRequestBuilder setMode(int mode) {
        // Any value other than 1 selects secondary mode; 0 and 3 both give 2.
        this.mode = (mode == 1) ? 1 : 2;
        return this;
    }

    public KeyRequestBuilder setListener(KeyManagerListener listener) {
        this.listener = listener;
        return this;
    }

    public KeyRequestBuilder setHandler(KeyEventHandler handler) {
        this.handler = handler;
        return this;
    }

    public KeyRequestBuilder setPrimaryHeaders(HashMap<String, String> headers) {
        // A null map is replaced by an empty one, so DrmSession2 always gets a map to encode.
        this.primaryHeaders = (headers == null) ? new HashMap<String, String>() : headers;
        return this;
    }

    public KeyRequestBuilder setPrimaryUrl(String url) {
        this.primaryUrl = url;
        return this;
    }

    public KeyRequestBuilder setCustomHeaders(HashMap<String, String> headers) {
        this.customHeaders = headers;
        return this;
    }

    public KeyRequestBuilder setSecondaryHeaders(HashMap<String, String> headers) {
        this.secondaryHeaders = (headers == null) ? new HashMap<String, String>() : headers;
        return this;
    }

    public KeyRequestBuilder setSecondaryUrl(String url) {
        this.secondaryUrl = url;
        return this;
    }

    public boolean isSecondaryMode() {
        return this.mode == 2;
    }

    public boolean isPrimaryMode() {
        return this.mode == 1;
    }
}
