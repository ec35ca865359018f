/*
 * Runs the key-acquisition steps on the worker thread, one message at a time. REQUEST parses the
 * manifest at the request's path for protection data, creates the download thread and a
 * DrmSession2, then moves to the Widevine path (PRIMARY_KEY) or the KKDRM path (SECONDARY_KEY).
 * Each network step enqueues an HttpTask that comes back as a later message with the task in
 * msg.obj, and outcomes reach the listener through KeyEventHandler. keySetId, session,
 * downloadThread and listener are set up by handleRequest and used by the other steps, so REQUEST
 * must come first.
 */
package app.drm.keys;

import android.util.Pair;

import app.model.DashManifest;
import app.util2.AppEnv;
import download.DownloadThread;
import download.HttpTask;
import logging.Logger;

public class KeyManagerHandler extends android.os.Handler {

    /**
     * Codes for this worker handler; READY and ERROR are only read by KeyEventHandler, so they may
     * share values with RELEASE and REQUEST_PROVISION here.
     */
    public static final int REQUEST = 0;
    public static final int PRIMARY_KEY = 4;
    public static final int SECONDARY_KEY = 6;
    public static final int ERROR = 2;
    public static final int READY = 1;
    public static final int REQUEST_PROVISION = 2;
    public static final int RESPONSE_PROVISION = 3;
    public static final int OFFLINE_KEY = 5;
    public static final int KKDRM_KEY = 7;

    /**
     * Protection data from the manifest, used as init data for Widevine and as media info for
     * KKDRM.
     */
    private byte[] keySetId = null;
    private DrmSession2 session = null;
    private DownloadThread downloadThread = null;
    private app.drm.keys.KeyEventHandler listener = null;
    public final static int RELEASE = 1;

    public KeyManagerHandler(android.os.Looper looper) {
        super(looper);
    }

    protected void handleRequestProvision(android.os.Message msg) {
        final Pair<Integer, HttpTask> result = session.createProvisionRequest(this, RESPONSE_PROVISION);
        // With no download thread the step is only logged and nothing is sent to the listener.
        if (this.downloadThread == null)
            Logger.logInfo("kkbw", "no download thread in key manager!?");
        else if (result != null && result.first == 0)
            this.downloadThread.enqueue(result.second);
        else
            this.listener.sendError(65538, "frenzy");
    }

    protected void handleProvisionResponse(android.os.Message msg) {
        final HttpTask task = (HttpTask) msg.obj;
        // isDone is checked first so provisioning data is passed on only for a finished download;
        // on success the Widevine step runs again via PRIMARY_KEY.
        final boolean success = task.isDone() && session.provideProvisionResponse(task);
        if (success) {
            sendEmptyMessage(PRIMARY_KEY);
        } else {
            this.listener.sendError(65538, "key mgr recv prov");
        }
    }

    protected void handleRelease(android.os.Message msg) {
        // Drops still-queued messages so no step runs against the session after it is released.
        this.removeCallbacksAndMessages(null);
        if (this.downloadThread != null) {
            this.downloadThread.shutdown();
            this.downloadThread = null;
        }
        if (this.session != null) {
            this.session.release();
            this.session = null;
        }
        ((java.util.concurrent.CountDownLatch)msg.obj).countDown();
    }

    protected void handleProvideOfflineKey(android.os.Message msg) {
        final HttpTask task = (HttpTask) msg.obj;
        final Pair<Integer, String> success = session.provideAndroidKeyResponse(task, false/* restore*/);
        if (success.first == 0) {
            this.listener.sendReady();
        } else {
            // Maps provideAndroidKeyResponse status to listener codes: -5 and -3 give 65541, -4
            // gives 65539, and for -1 the code depends on whether the download is still pending.
            if (success.first == -5)
                this.listener.sendError(65541, "provide offline android key1: " + success.second);
            else if (success.first == -3)
                this.listener.sendError(65541, "provide offline android key2: " + success.second);
            else if (success.first == -4)
                this.listener.sendError(65539, "provide offline android key3: " + success.second);
            else{
                if(task.isPending()) {
                    this.listener.sendError(65539, "provide offline android key4: " + success.second);
                } else {
                    this.listener.sendError(65541, "provide offline android key5: " + success.second);
                }
            }
        }
    }

    protected void handleKkDrmKeyResponse(android.os.Message msg) {
        final HttpTask task = (HttpTask) msg.obj;
        if (session.provideKkDrmKeyResponse(task)) {
            this.listener.sendReady();
        }else{
            if(task.isPending()) {// request fail
                this.listener.sendError(65539, "kkdrm request failed");
            } else{// key providing error
                this.listener.sendError(65539, "kkdrm key providing error");
            }
        }
    }

    protected void handleRequestKkDrmKey(android.os.Message msg) {
        Logger.logDebug("kkbw", "request offline key kkdrm");

        this.session.initializeAsKkDrm();
        final Pair<Boolean, HttpTask> result = session.createKkDrmLicenseRequest(this.keySetId, this, KKDRM_KEY);
        // Identity comparison works because Pair.create(false, null) autoboxes to the cached
        // Boolean.FALSE.
        if(result.first == Boolean.FALSE){
            Logger.logDebug("kkbw", "kkdrm: halt due to something wrong.");
            listener.sendError(65541, "request kkdrm halt");
        }else{
            // A true result with no task means processDRMInfo found a usable local license.
            if(result.second == null){
                Logger.logDebug("kkbw", "kkdrm: use local valide license.");
                listener.sendReady();
            }else{
                Logger.logDebug("kkbw", "kkdrm: requesting new license.");
                this.downloadThread.enqueue(result.second);
            }
        }
    }

    protected void handleRequest(android.os.Message msg) {
        final app.drm.keys.KeyRequestBuilder request = (app.drm.keys.KeyRequestBuilder) msg.obj;
        this.listener = request.getHandler();
        // The app name is read as a local manifest path; an HTTP URL is rejected with the same
        // error as a missing file.
        if (AppEnv.isHttpUrl(request.getAppName())) {
            listener.sendError(262145, "handleMessageRequest");
            return;
        } else {
            try {
                java.io.FileReader reader;
                reader = new java.io.FileReader(request.getAppName());
                DashManifest dash = DashManifest.parse(request.getAppName(), reader);
                // Only the first representation of the first adaptation set of the first period is
                // read.
                app.model.Representation repr = dash.periods.get(0).adaptationSets.get(0).representations.get(0);
                if (request.isPrimaryMode()) {
                    this.keySetId = repr.getFirstPrimarySchemeProtection().psshData;
                } else {
                    this.keySetId = repr.getFirstSecondarySchemeProtection().psshData;
                }
            } catch (java.io.FileNotFoundException e) {
                listener.sendError(262145, "handleMessageRequest");
                return;
            }
        }

        // Created once and reused across requests until RELEASE shuts it down.
        if (this.downloadThread == null) {
            this.downloadThread = new download.DownloadThread(null, "keymanager_downloadthread");
            this.downloadThread.start();
        }
        // A fresh session per request; the builder's mode picks which URL and parameter map it
        // gets.
        this.session = new DrmSession2(request.getUrl(), request.getHeaders(), request.getCustomHeaders());
        if (request.isPrimaryMode())
            sendEmptyMessage(PRIMARY_KEY);
        else
            sendEmptyMessage(SECONDARY_KEY);
    }

    protected void handleRequestAndroidKey(android.os.Message msg) {
        Logger.logDebug("kkbw", "request offline key android");

        if(!AppEnv.isNetworkAvailable()){
            listener.sendError(196609, "no network to req key");
            return;
        }

        // -3 sends the run through provisioning, which then re-sends PRIMARY_KEY; -2 means
        // Widevine is unavailable.
        final Pair<Integer, String> result = this.session.initializeAsWidevine();
        if (result.first == -3)
            sendEmptyMessage(REQUEST_PROVISION);
        else if (result.first == -2)
            listener.sendError(65537, "no wv: " + result.second);
        else if(result.first == 0){
            // Requested as an offline key, so a successful response is stored by
            // provideAndroidKeyResponse.
            final Pair<Integer, HttpTask> task = session.createWidevineKeyRequest(this.keySetId, true/* offline*/, this, OFFLINE_KEY);
            if(task.first == 0){
                this.downloadThread.enqueue(task.second);
            }else if(task.first == -3) {
                this.listener.sendError(65541, "taskRequestAndroidKey: " + result.second);
            }else if(task.first == -5) {
                this.listener.sendError(65541, "taskRequestAndroidKey: " + result.second);
            }else{
                Logger.logDebug("kkbw", "handleMessageRequestDrmKey, time to debug");
                this.listener.sendError(65541, "KeyManagerHandler: " + result.second);
            }
        }else {
            this.listener.sendError(65541, "handleMessageRequest: " + result.second);
        }
    }

    /**
     * Deletes by the same Arrays.toString key of the primary protection data that
     * provideAndroidKeyResponse writes under; a missing manifest file is ignored.
     */
    public static void removeStoredKey(String dash) {
        DashManifest dashRead;
        java.io.FileReader reader;
        try {
            reader = new java.io.FileReader(dash);
        } catch (java.io.FileNotFoundException e) {
            return;
        }
        dashRead = DashManifest.parse(dash, reader);

        app.model.Representation rep = dashRead.periods.get(0).adaptationSets.get(0).representations.get(0);
        byte[] keyId = rep.getFirstPrimarySchemeProtection().psshData;
        AppEnv.getPrefs().edit().remove(java.util.Arrays.toString(keyId)).apply();
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        // Each code runs one step on this worker thread; unknown codes are ignored.
        switch (msg.what) {
            case REQUEST:
                this.handleRequest(msg);
                break;
            case PRIMARY_KEY:
                this.handleRequestAndroidKey(msg);
                break;
            case REQUEST_PROVISION:
                this.handleRequestProvision(msg);
                break;
            case RESPONSE_PROVISION:
                this.handleProvisionResponse(msg);
                break;
            case OFFLINE_KEY:
                this.handleProvideOfflineKey(msg);
                break;
            case KKDRM_KEY:
                this.handleKkDrmKeyResponse(msg);
                break;
            case SECONDARY_KEY:
                this.handleRequestKkDrmKey(msg);
                break;
            case RELEASE:
                this.handleRelease(msg);
                break;
        }
    }
}
