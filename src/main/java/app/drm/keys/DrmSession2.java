/*
 * Wraps one DRM session, backed either by Android MediaDrm with the Widevine scheme or by KKDRM,
 * and builds and consumes the HTTP tasks that carry provisioning and license exchanges. A caller
 * first runs initializeAsWidevine or initializeAsKkDrm, then asks for a request task and enqueues
 * it, and later passes the finished task to the matching provide method. The Widevine path shares
 * mediaDrm, sessionId and mediaCrypto across these calls, while the KKDRM path shares kkDrm.
 * Methods report failures as integer or boolean status instead of throwing, and release tears down
 * whatever was set up.
 */
package app.drm.keys;

import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.util.Base64;
import android.util.Pair;

import com.brivalor.video.player.drm.KKDRM;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import download.HttpTask;
import logging.Logger;

public class DrmSession2 {

    private KKDRM kkDrm;
    private byte[] sessionId;
    private MediaDrm mediaDrm;
    private MediaCrypto mediaCrypto;

    /**
     * Scheme id given both to the MediaDrm constructor and to the MediaCrypto built on its
     * session.
     */
    public static UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * On the Widevine path these go to getKeyRequest as optional parameters and, encoded by
     * encodeParams, into the X-Custom-Data header; on the KKDRM path the encoded string goes to
     * KKDRM's request and header builders.
     */
    public final HashMap<String, String> params;
    /**
     * May be null; when present its entries are merged last into license request headers, so they
     * override any header of the same name set before them.
     */
    public final HashMap<String, String> extraHeaders;
    public final String licenseUrl;

    /**
     * Only stores configuration; no DRM object exists until one of the initialize methods runs.
     */
    public DrmSession2(String licenseUrl, HashMap<String, String> params, HashMap<String, String> extraHeaders) {
        this.licenseUrl = licenseUrl;
        this.params = params;
        this.extraHeaders = extraHeaders;
        this.mediaDrm = null;
        this.mediaCrypto = null;
        this.sessionId = null;
        this.kkDrm = null;
    }

    /**
     * Joins entries as key=value pairs separated by '&', appended as they are, in the map's
     * iteration order; for example {a=1, b=2} can give "a=1&b=2", and an empty map gives an empty
     * string.
     */
    public static String encodeParams(HashMap<String, String> params) {
        StringBuilder paramBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramBuilder.append(entry.getKey());
            paramBuilder.append("=");
            paramBuilder.append(entry.getValue());
            paramBuilder.append("&");
        }
        if (paramBuilder.length() > 0)
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);//remove the tail &
        return paramBuilder.toString();
    }

    /**
     * Idempotent: the native library and KKDRM instance are set up only on the first call. Always
     * returns 0; where the native library is absent kkDrm stays null, so the license request halts
     * with an error instead of bringing the app down.
     */
    public int initializeAsKkDrm() {
        Logger.logDebug("kkbw", "drm: kkdrm");
        if (this.kkDrm == null) {
            try {
                KKDRM.initNativeLib();
                KKDRM.initialize(app.util2.AppEnv.getDrmDir(), this.licenseUrl);
                this.kkDrm = new KKDRM();
            } catch (UnsatisfiedLinkError e) {
                Logger.logInfo("kkbw", "kkdrm: no native library, " + e);
            }
        }
        return 0;
    }

    /**
     * Returns 0 once a MediaDrm, an open session and a MediaCrypto for it all exist; -2 if the
     * scheme is unsupported, -3 if the device needs provisioning, -5 for other session failures,
     * -1 if MediaCrypto cannot be built. Each object is created only while still null, so after -3
     * and a successful provisioning a second call reuses the MediaDrm and retries only the
     * session.
     */
    public Pair<Integer, String> initializeAsWidevine() {
        Logger.logDebug("kkbw", "drm: widevine");
        if (this.mediaDrm == null) {
            try {
                this.mediaDrm = new MediaDrm(WIDEVINE_UUID);
                // The listener only logs; a key-required or key-expired event does not start a new
                // request here.
                this.mediaDrm.setOnEventListener(new MediaDrm.OnEventListener() {
                    @Override
                    public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
                        if (event == MediaDrm.EVENT_KEY_REQUIRED || event == MediaDrm.EVENT_KEY_EXPIRED)
                            Logger.logDebug("kkbw", "initializeAsWidevine - OnEventListener - key required");
                        else
                            Logger.logDebug("kkbw", "initializeAsWidevine - OnEventListener -");
                    }
                });
            } catch (UnsupportedSchemeException e) {
                return new Pair<Integer, String>(-2, e.getMessage());
            }
        }
        // ResourceBusyException returns -5 so the caller can decide when to try again. The loop
        // ends when a session opens or an exception returns.
        while (this.sessionId == null) {
            try {
                this.sessionId = this.mediaDrm.openSession();
            } catch (ResourceBusyException e) {
                Logger.logDebug("kkbw", "drm - initializeAsWidevine - ResourceBusyException");
                return new Pair<Integer, String>(-5, e.getMessage());
            } catch (NotProvisionedException e) {
                Logger.logDebug("kkbw", "drm - initializeAsWidevine - NotProvisionedException");
                return new Pair<Integer, String>(-3, e.getMessage());
            } catch (Exception e) {
                Logger.logDebug("kkbw", "drm - initializeAsWidevine - " + e);
                // getDiagnosticInfo exists on MediaDrmStateException only from API 21, hence the
                // version check before the cast.
                if (app.util2.AppEnv.sdkVersion >= 21 && e instanceof MediaDrm.MediaDrmStateException)
                    return new Pair<Integer, String>(-5, ((MediaDrm.MediaDrmStateException)e).getDiagnosticInfo());
                else
                    return new Pair<Integer, String>(-5, e.getMessage());
            }
        }
        if (this.mediaCrypto == null) {
            try {
                // Bound to the session just opened; release() frees it before that session is
                // closed.
                this.mediaCrypto = new MediaCrypto(WIDEVINE_UUID, this.sessionId);
            } catch (MediaCryptoException e) {
                return new Pair<Integer, String>(-1, e.getMessage());
            }
        }
        return new Pair<Integer, String>(0, "");
    }

    /**
     * Returns 0 when the downloaded response was accepted or a stored offline key was restored, -3
     * when not provisioned, -4 when denied by the server, -5 for any other exception, and -1 when
     * the task did not finish and nothing was restored. A task that is not an OfflineKeyRequest
     * fails the cast and ends in the generic catch as -5.
     */
    public Pair<Integer, String> provideAndroidKeyResponse(HttpTask task, boolean restore) {
        try {
            final OfflineKeyRequest offline = (OfflineKeyRequest)task;
            if (offline.isDone()) {
                final byte[] key = this.mediaDrm.provideKeyResponse(this.sessionId, task.data);
                Logger.logDebug("kkbw", "provideAndroidKeyResponse - success");
                if (offline.offline) {
                    // Stores what provideKeyResponse returned, Base64 encoded, under the
                    // Arrays.toString form of the request's key-set id; bytes {1, 2} give the key
                    // "[1, 2]". KeyManagerHandler.removeStoredKey deletes by the same form.
                    app.util2.AppEnv.getPrefs().edit().putString(Arrays.toString(offline.keySetId), Base64.encodeToString(key, Base64.DEFAULT)).apply();
                    Logger.logDebug("kkbw", "provideAndroidKeyResponse - store offline key");
                }
                return new Pair<Integer, String>(0, "");
            } else {
                // Restoring needs the session already open; only a non-empty stored value is
                // restored, otherwise control falls through to -1.
                if (restore && offline.offline) {
                    final byte[] key = Base64.decode(app.util2.AppEnv.getPrefs().getString(Arrays.toString(offline.keySetId), ""), Base64.DEFAULT);
                    if (key.length > 0) {
                        this.mediaDrm.restoreKeys(this.sessionId, key);
                        Logger.logDebug("kkbw", "provideAndroidKeyResponse - restoreKeys");
                        return new Pair<Integer, String>(0, "");
                    }
                }
            }
        } catch (NotProvisionedException e) {
            Logger.logDebug("kkbw", "provideAndroidKeyResponse - NotProvisionedException");
            return new Pair<Integer, String>(-3, e.getMessage());
        } catch (DeniedByServerException e) {
            Logger.logDebug("kkbw", "provideAndroidKeyResponse - DeniedByServerException");
            return new Pair<Integer, String>(-4, e.getMessage());
        } catch (Exception e) {
            Logger.logDebug("kkbw", "provideAndroidKeyResponse - " + e);
            if (app.util2.AppEnv.sdkVersion >= 21 && e instanceof MediaDrm.MediaDrmStateException)
                return new Pair<Integer, String>(-5, ((MediaDrm.MediaDrmStateException)e).getDiagnosticInfo());
            else
                return new Pair<Integer, String>(-5, e.getMessage());
        }
        return new Pair<Integer, String>(-1, "");
    }

    /**
     * Returns false only for DeniedByServerException; any other exception from the platform call
     * reaches the caller.
     */
    public boolean provideProvisionResponse(HttpTask task) {
        try {
            this.mediaDrm.provideProvisionResponse(task.data);
            Logger.logDebug("kkbw", "provideProvisionResponse success");
            return true;
        } catch (DeniedByServerException e) {
            Logger.logDebug("kkbw", "provideProvisionResponse DeniedByServerException");
            return false;
        }
    }

    /**
     * Returns whether the task finished, after its data was fed to KKDRM; an unfinished task or
     * any exception, including one from a null kkDrm, yields false.
     */
    public boolean provideKkDrmKeyResponse(HttpTask task) {
        try {
            if (task.isDone()) {
                this.kkDrm.processLicenseResponse(task.data);
                Logger.logDebug("kkbw", "provideKkDrmKeyResponse success");
            } else {
                Logger.logDebug("kkbw", "provideKkDrmKeyResponse failed: request task");
            }
            return task.isDone();
        } catch (Exception e) {
            Logger.logInfo("kkbw", "provideKkDrmKeyResponse failed: exception");
            Logger.logDebug("kkbw", "provideKkDrmKeyResponse failed: " + e);
            return false;
        }
    }

    /**
     * Frees the crypto object, then closes the session, then releases KKDRM, clearing each field
     * so a repeated call skips what is already gone. mediaDrm is cleared only together with an
     * open session. All steps share one try, so an exception in one skips the steps after it and
     * is only logged.
     */
    public void release(){
        try {
            if(this.mediaCrypto != null){
                Logger.logDebug("kkbw", "releasing androidCrypto");
                this.mediaCrypto.release();
                this.mediaCrypto = null;
            }
            if (this.mediaDrm != null && this.sessionId != null) {
                Logger.logDebug("kkbw", "closing androidDrm, closeSession");
                this.mediaDrm.closeSession(this.sessionId);
                this.mediaDrm = null;
                this.sessionId = null;
            }
            if (this.kkDrm != null){
                Logger.logDebug("kkbw", "releasing kkDrm");
                this.kkDrm.release();
                this.kkDrm = null;
            }
        }catch (Exception e) {
            Logger.logInfo("kkbw", "exception when quiting DrmSession, " + e);
        }
    }

    // ----- create requests -----------------------------------------------

    public Pair<Integer, HttpTask> createWidevineKeyRequest(byte[] key_set_id, boolean offline, Handler handler, int msg_what) {
        HttpTask task = null;
        try {
            final MediaDrm.KeyRequest request = this.mediaDrm.getKeyRequest(this.sessionId, key_set_id, "video/avc", offline ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING, this.params);
            final String parameters = encodeParams(this.params);
            final HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain");
            headers.put("User-Agent", "Android");
            if (parameters.length() > 0)
                headers.put("X-Custom-Data", parameters);

            if (this.extraHeaders != null) {
                headers.putAll(this.extraHeaders);
            }

            Logger.logDebug("kkbw", "license request with headers: " + headers.keySet());
            task = new OfflineKeyRequest(this.licenseUrl, offline, request.getData(), headers, key_set_id, handler, msg_what);
        } catch (NotProvisionedException e) {
            Logger.logDebug("kkbw", "drm - taskRequestWidevineKey - NotProvisionedException");
            return new Pair<Integer, HttpTask>(-3, null);
        } catch (Exception e) {
            Logger.logDebug("kkbw", "drm - taskRequestWidevineKey - " + e);
            return new Pair<Integer, HttpTask>(-5, null);
        }
        return new Pair<Integer, HttpTask>(0, task);
    }

    public Pair<Integer, HttpTask> createProvisionRequest(Handler h, int msg_what) {
        HttpTask task = null;
        try {
            final MediaDrm.ProvisionRequest provisionRequest = this.mediaDrm.getProvisionRequest();
            // The signed request bytes become a String in the platform default charset and are
            // appended to the platform's default provisioning URL as a query parameter.
            final String request = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData());
            task = new HttpTask(request, null, null, 2, h, msg_what, 3);
        } catch (Exception e) {
            Logger.logInfo("kkbw", "getProvisionRequest frenzy");
        }
        // Any exception above leaves task null, which turns the status into -5.
        return new Pair<Integer, HttpTask>((task != null) ? 0 : -5, task);
    }

    /**
     * Three outcomes: (false, null) for null input, no KKDRM instance, or a processDRMInfo result
     * other than 0 or 1; (true, null) when the local license is still usable; (true, task) when a
     * license must be fetched. handler must be non-null even when no task is built.
     */
    public Pair<Boolean, HttpTask> createKkDrmLicenseRequest(byte[] mediaInfo, Handler handler, int msg_what) {
        if (mediaInfo == null ||
                handler == null || this.kkDrm == null) {
           return Pair.create(false, null);
        }

        HttpTask task = null;
        switch (this.kkDrm.processDRMInfo(mediaInfo)) {
            case 0: // local license is valid
                break;
            case 1: //need to request keys
                final String paramInString = encodeParams(params);
                final KKDRM.LicenseRequest request = this.kkDrm.getLicenseRequest(paramInString.getBytes());
                // KKDRM supplies its own headers for the encoded parameters; extraHeaders then
                // override any of the same name.
                final HashMap<String, String> headers = request.headers(paramInString);
                if (this.extraHeaders != null) {
                    headers.putAll(this.extraHeaders);
                }
                Logger.logDebug("kkbw", "license request with headers: " + headers.keySet());
                task = new HttpTask(request.licenseURL, request.licenseChallage, headers, 2, handler, msg_what, 5);
                break;
            case -1:
            case -2:
            default:
                return Pair.create(false, null);
        }
        return Pair.create(true, task);
    }
}
