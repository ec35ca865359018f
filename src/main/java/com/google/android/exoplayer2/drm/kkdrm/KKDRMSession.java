/*
 * Drives one DRM session for a single init data through reference-counted acquire and release. The
 * first acquire loads the native library, builds a KKDRMCrypto, and then either requests a license
 * at once (mode 2) or first asks the crypto whether stored DRM info is enough. License requests
 * are sent with OkHttp on a private HandlerThread, and their responses are posted back to the
 * constructor's looper, where only the latest request is applied while the session is open. The
 * state moves from STATE_OPENED to STATE_OPENED_WITH_KEYS or STATE_ERROR, and the last release
 * stops the thread, frees the crypto and calls the release callback.
 */
package com.google.android.exoplayer2.drm.kkdrm;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.util.ConnectionUtil;
import com.google.android.exoplayer2.util.EventDispatcher;
import com.brivalor.video.player.drm.KKDRM;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class KKDRMSession<T extends ExoMediaCrypto> implements DrmSession<T>{
    /**
     * Called from release once the open count falls back to zero.
     */
    public interface ReleaseCallback<T extends ExoMediaCrypto>{
        void onSessionReleased(KKDRMSession<T> session);
    }

    private static final String TAG = KKDRMSession.class.getSimpleName();

    private final String licenseUrl;
    private final String kkdrmCachePath;
    private final DrmInitData.SchemeData schemeData;
    /**
     * These pairs go into the URL parameters given to getLicenseRequest and also into the header
     * builder on the request thread.
     */
    private final HashMap<String, String> customData;
    private final HashMap<String, String> customHeaders;
    /**
     * Added to every license request after the headers supplied by the license request object.
     */
    private final HashMap<String, String> httpHeaders;
    private final ReleaseCallback<T> releaseCallback;

    private final EventDispatcher<DefaultDrmSessionEventListener> eventDispatcher;
    private int state;
    /**
     * Counts acquire minus release; only the 0 to 1 and 1 to 0 changes do any work.
     */
    private int openCount;
    private KKDRMCrypto kkdrmCrypto;
    /**
     * A value of 2 always requests a license; any other value tries processDrmInfo first.
     */
    private int mode;

    private PostResponseHandler postResponseHandler;
    private PostRequestHandler postRequestHandler;
    private HandlerThread requestHandlerThread;
    private DrmSessionException lastException;
    /**
     * A response is applied only if it carries this same object, so stale or duplicate responses
     * are dropped.
     */
    private KKDRM.LicenseRequest currentKeyRequest;

    /**
     * Shared by all requests and never reset. It starts at 1, and a retry is allowed while it is
     * at most 3, so failures at 1, 2 and 3 retry and the next one is reported: four attempts in
     * all for the session.
     */
    private int retryCount = 1;

    KKDRMSession(
            String licenseUrl,
            String kkdrmCachePath,
            ReleaseCallback<T> releaseCallback,
            @Nullable DrmInitData.SchemeData schemeData,
            int mode,
            @Nullable HashMap<String, String> customHeaders,
            @Nullable HashMap<String, String> customData,
            @Nullable HashMap<String, String> httpHeaders,
            Looper looper,
            EventDispatcher<DefaultDrmSessionEventListener> eventDispatcher
    ){
        this.licenseUrl = licenseUrl;
        this.kkdrmCachePath = kkdrmCachePath;
        this.releaseCallback = releaseCallback;
        this.schemeData = schemeData;
        this.customHeaders = customHeaders;
        this.customData = customData;
        this.httpHeaders = httpHeaders;
        this.eventDispatcher = eventDispatcher;
        this.mode = mode;

        // Requests run on the thread started here, even if acquire is never called, and responses
        // run on the caller's looper.
        postResponseHandler = new PostResponseHandler(looper);
        requestHandlerThread = new HandlerThread("DrmRequestHandler");
        requestHandlerThread.start();
        postRequestHandler = new PostRequestHandler(requestHandlerThread.getLooper());
    }

    /**
     * Joins entries as key=value separated by &; for example, {a=1, b=2} gives "a=1&b=2" or
     * "b=2&a=1" in HashMap order. A null or empty map gives an empty string, the trailing & is
     * dropped, and nothing is URL-encoded.
     */
    private static String buildUrlParameters(HashMap<String, String> params){
        StringBuilder builder = new StringBuilder();
        if(params != null) {
            for(Map.Entry<String, String> param : params.entrySet()) {
                builder.append(param.getKey()).append("=").append(param.getValue()).append("&");
            }
        }

        if(builder.length() > 0)
            builder.deleteCharAt(builder.length()-1);

        return builder.toString();
    }

    private void doLicense(){
        if(mode == 2) {
            requestLicense();
        }else{
            processDrmInfo();
        }
    }

    private boolean isOpen(){
        return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
    }

    /**
     * An error after keys were loaded is still dispatched, but the state stays
     * STATE_OPENED_WITH_KEYS, so getError then returns null.
     */
    private void onError(Throwable e){
        lastException = new DrmSessionException(e);
        eventDispatcher.dispatch(listener -> listener.onDrmSessionManagerError(lastException));
        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    /**
     * Requires a non-null schemeData. A result of 0 reports the keys as restored, 1 falls through
     * to a license request, and any other value becomes a ProcessDRMException.
     */
    private void processDrmInfo(){
        int result = kkdrmCrypto.processDRMInfo(schemeData.data);
        if (result != 0) {
            if(result == 1) {
                Log.d(TAG, "processDRMInfo() KKDRM_NEED_LICENSE");
                requestLicense();
            }else{
                Log.e(TAG, "processDRMInfo() failed: "+result);
                onError(new ProcessDRMException(result));
            }
        }else{
            Log.d(TAG, "processDRMInfo() KKDRM_OK");
            state = STATE_OPENED_WITH_KEYS;
            eventDispatcher.dispatch(DefaultDrmSessionEventListener::onDrmKeysRestored);
        }
    }

    /**
     * The URL parameters are encoded with the platform default charset. The request is stored as
     * currentKeyRequest before it is queued, and the method returns without waiting for the
     * network.
     */
    private void requestLicense(){
        Log.d(TAG, "requestLicense()");
        kkdrmCrypto.processDRMInfo(schemeData.data);
        String urlParams = buildUrlParameters(customData);
        KKDRM.LicenseRequest keyRequest = kkdrmCrypto.getLicenseRequest(urlParams.getBytes());
        currentKeyRequest = keyRequest;
        postRequestHandler.startLicenseRequest(currentKeyRequest);
    }

    /**
     * Only the first acquire does work, and a session already in STATE_ERROR stays there. A failed
     * library load goes through onError and leaves kkdrmCrypto null.
     */
    @Override
    public void acquire() {
        openCount++;
        if (openCount == 1) {
            if(state == STATE_ERROR) return;
            if(kkdrmCrypto == null){
                try{
                    KKDRMCrypto.initKKDRMLibrary(kkdrmCachePath, licenseUrl);
                }catch(UnsatisfiedLinkError e){
                    e.printStackTrace();
                    onError(e);
                    Log.e(TAG, "KKDRM load library failed");
                    return;
                }
                // The crypto is always built with C.PLAYREADY_UUID.
                kkdrmCrypto = new KKDRMCrypto(C.PLAYREADY_UUID, schemeData.data);
            }
            // Set before doLicense, because doLicense may move the state on synchronously and this
            // assignment would otherwise overwrite it.
            state = STATE_OPENED;
            doLicense();
        }
    }

    /**
     * On the last release, both handlers drop pending messages and currentKeyRequest is cleared,
     * so a response still in flight no longer matches. The crypto is released only after that.
     */
    @Override
    public void release() {
        openCount--;
        if (openCount == 0) {
            state = STATE_RELEASED;
            postResponseHandler.removeCallbacksAndMessages(null);
            postRequestHandler.removeCallbacksAndMessages(null);
            postRequestHandler = null;
            requestHandlerThread.quit();
            requestHandlerThread = null;
            lastException = null;
            currentKeyRequest = null;
            if(kkdrmCrypto != null) {
                kkdrmCrypto.release();
                kkdrmCrypto = null;
            }
            releaseCallback.onSessionReleased(this);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Nullable
    @Override
    public DrmSessionException getError() {
        // The error is exposed only while the state is STATE_ERROR.
        return state == STATE_ERROR ? lastException : null;
    }

    @Nullable
    @Override
    public T getMediaCrypto() {
        // Unchecked cast; the result is null before the first acquire, after a failed library load
        // and after the last release.
        return (T) kkdrmCrypto;
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        return null;
    }

    @Nullable
    @Override
    public byte[] getOfflineLicenseKeySetId() {
        return new byte[0];
    }

    @Override
    public boolean playClearSamplesWithoutKeys(){
        return DrmSession.super.playClearSamplesWithoutKeys();
    }

    /**
     * Valid only while kkdrmCrypto is set, between a successful acquire and the last release.
     */
    public int decryptSample(ByteBuffer byteBuffer, int sampleOffset, int outputSize, MediaCodec.CryptoInfo cryptoInfo){
        return kkdrmCrypto.decryptSample(byteBuffer, sampleOffset, outputSize, cryptoInfo);
    }

    /**
     * Compares byte by byte; a session without schemeData matches only a null initData.
     */
    boolean hasInitData(byte[] initData){
        byte[] data = (schemeData != null) ? schemeData.data : null;
        return Arrays.equals(data, initData);
    }

    /**
     * code holds the HTTP status of the failed license response.
     */
    public static final class LicenseRequestNetworkFailed extends Exception {
        public final int code;
        public final String msg;

        public LicenseRequestNetworkFailed(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    /**
     * result holds the processDRMInfo code that was neither 0 nor 1.
     */
    public static final class ProcessDRMException extends Exception {
        public final int result;

        public ProcessDRMException(int result) {
            this.result = result;
        }
    }

    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    private class PostResponseHandler extends Handler {
        static final int MSG_HANDLE_RESPONSE = 1;

        PostResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            if(msg.what == MSG_HANDLE_RESPONSE){
                Pair<byte[], KKDRM.LicenseRequest> response = (Pair<byte[], KKDRM.LicenseRequest>)msg.obj;
                byte[] licenseResp = response.first;
                KKDRM.LicenseRequest request = response.second;
                // Clearing currentKeyRequest before processing makes a second delivery of the same
                // response fail this check.
                if(request == currentKeyRequest && isOpen()){
                    currentKeyRequest = null;
                    processLicenseResponse(licenseResp);
                }
            }
        }

        void onLicenseResponse(Pair<byte[], KKDRM.LicenseRequest> responseAndRequest){
            obtainMessage(MSG_HANDLE_RESPONSE, responseAndRequest).sendToTarget();
        }

        /**
         * A result of 0 means the keys are loaded; any other value or an exception is reported
         * through onError.
         */
        private void processLicenseResponse(byte[] licenseResp){
            try {
                int result = kkdrmCrypto.processLicenseResponse(licenseResp);
                if(result == 0) {
                    Log.d(TAG, "onKeyResponse() STATE_OPENED_WITH_KEYS");
                    state = STATE_OPENED_WITH_KEYS;
                    eventDispatcher.dispatch(DefaultDrmSessionEventListener::onDrmKeysLoaded);
                }else{
                    Log.e(TAG, "processLicenseResponse failed");
                    onError(new Exception("ProcessLicenseResponse failed"));
                }
            }catch(Exception e){
                Log.e(TAG, "processLicenseResponse failed");
                e.printStackTrace();
                onError(e);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class PostRequestHandler extends Handler {
        static final int MSG_START_REQUEST = 1;

        PostRequestHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            if(msg.what == MSG_START_REQUEST){
                KKDRM.LicenseRequest keyRequest = (KKDRM.LicenseRequest)msg.obj;

                // customHeaders and customData are passed in the same key=value&key=value form
                // used for the URL parameters.
                HashMap<String, String> headers = keyRequest.headers(
                        buildUrlParameters(customHeaders),
                        buildUrlParameters(customData));

                // A null media type means the body adds no Content-Type; the challenge bytes are
                // posted as they are.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(keyRequest.licenseURL)
                        .post(RequestBody.create(null, keyRequest.licenseChallage));
                // addHeader appends rather than replaces, so a name present in both maps is sent
                // with both values.
                for(Map.Entry<String, String> entry : headers.entrySet()){
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
                if(httpHeaders != null){
                    for(Map.Entry<String, String> entry : httpHeaders.entrySet()){
                        requestBuilder.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                Request request = requestBuilder.build();
                // Only the header names are logged, not their values.
                Log.d("kkdrm", "license request with headers: "+request.headers().names().toString());
                executeRequest(ConnectionUtil.getOkHttpClient().newCall(request), keyRequest);
            }
        }

        void startLicenseRequest(KKDRM.LicenseRequest keyRequest){
            sendMessage(obtainMessage(MSG_START_REQUEST, keyRequest));
        }

        @SuppressWarnings("unchecked")
        private void executeRequest(Call call, KKDRM.LicenseRequest keyRequest){
            try {
                // execute blocks this thread until a response or an IOException arrives.
                Response response = call.execute();
                if(!response.isSuccessful()) {
                    LicenseRequestNetworkFailed e = new LicenseRequestNetworkFailed(response.code(), "");
                    Log.e(TAG, "response failed: "+response.code());
                    handleFailed(e);
                }else if(response.body() == null){
                    LicenseRequestNetworkFailed e = new LicenseRequestNetworkFailed(response.code(), "response body is null");
                    Log.e(TAG, "response body null");
                    handleFailed(e);
                }else{
                    byte[] licenseResp = response.body().bytes();
                    // The request travels with the body bytes so the response handler can check it
                    // is still current.
                    postResponseHandler.onLicenseResponse(Pair.create(licenseResp, keyRequest));
                }
            }catch (IOException e) {
                Log.e(TAG, "request license failed");
                e.printStackTrace();
                // Retries unless the message is "Canceled" in any letter case. It uses call.clone
                // because an OkHttp Call can be executed only once; retryCount sets the limit.
                if (needRetryOnException(e) && retryCount <= 3) {
                    Log.i(TAG,"connection to " + licenseUrl + " failed. " + e.getMessage() + ", " + retryCount + "/" + 3);
                    retryCount++;
                    executeRequest(call.clone(), keyRequest);
                } else {
                    handleFailed(e);
                }
            }
        }

        private boolean needRetryOnException(Exception e) {
            return !"Canceled".equalsIgnoreCase(e.getMessage());
        }

        /**
         * Here onError runs on the request thread, not on the response looper.
         */
        private void handleFailed(Exception e){
            onError(e);
        }
    }
}
