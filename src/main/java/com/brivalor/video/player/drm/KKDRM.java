/*
 * Binds Java to the native "kkdrm" library. Static methods act on global state: setup from file
 * paths, error codes and mirror-screen status. Each instance holds one native session handle,
 * created in the constructor and passed as the first argument to every session call: processing
 * DRM info, building a LicenseRequest, processing a license response, decrypting a sample and
 * releasing. Most session calls return the native int status unchanged. LicenseRequest turns the
 * native "Name: value" header strings into a map and adds three fixed entries.
 */
package com.brivalor.video.player.drm;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class KKDRM {
    public static final int KKDRM_OK = 0;
    public static final int KKDRM_NEED_LICENSE = 1;
    public static final int KKDRM_NOT_COMPATIBLE_DRM = -2;
    public static final int KKDRM_UNKNOWN_ERROR = -1;
    /**
     * The only value decryptSample ever passes as the sample type.
     */
    public static final int KKDRM_AES_128_CTR = 1;
    public static final int KKDRM_SCREEN_SECONDARY_ON = 1;
    public static final int KKDRM_SCREEN_SECONDARY_OFF = 0;
    public static final int KKDRM_OPL_REJECT = -3;
    /**
     * Set true only by initNativeLib, after its own load succeeds. The static block leaves it
     * false whatever its load attempt did.
     */
    private static boolean sIsLibraryLoaded = false;

    static {
        try {
            System.loadLibrary("kkdrm");
        } catch (UnsatisfiedLinkError e) {
            // Absent library: initNativeLib() throws it again to its caller instead of failing every later use of the class.
        }
        sIsLibraryLoaded = false;
    }

    public static void initialize(final String aClientIDFilePath, final String aKeyboxFilePath) {
        native_global_initialize(aClientIDFilePath, aKeyboxFilePath);
    }

    public static int getError() {
        return native_get_error();
    }


    public static int getDecryptError() {
        return native_get_decrypt_error();
    }


    public static void setMirrorScreenStatus(final int status) {
        native_set_mirror_screen_status(status);
    }

    /**
     * After one successful call, later calls return at once. If the load fails,
     * UnsatisfiedLinkError reaches the caller with the flag still false, so a later call tries
     * again.
     */
    public static void initNativeLib() throws UnsatisfiedLinkError {
        if(sIsLibraryLoaded) {
            return;
        }

        System.loadLibrary("kkdrm");
        sIsLibraryLoaded = true;
    }

    public static final class LicenseRequest {
        public String licenseURL = null;
        public byte[] licenseChallage = null;
        public String[] headers = null;

        public LicenseRequest() {
        }

        /**
         * contentId stays null, so X-Custom-Header maps to null, which HashMap allows.
         */
        public HashMap<String, String> headers(final String keyId) {
            return headers(null, keyId);
        }

        public HashMap<String, String> headers(final String contentId, final String keyId) {
            HashMap<String, String> headersMap = new HashMap<>();

            // A null headers array is treated as empty, so the map then holds only the three fixed
            // entries.
            for (String item : headers != null ? headers : new String[0]) {
                // Each entry must contain ": ". Without it indexOf returns -1 and substring(0, -1)
                // throws StringIndexOutOfBoundsException. Example: "Content-Type: text/xml" gives
                // key "Content-Type" and value "text/xml".
                int delimiterIndex = item.indexOf(": ");
                headersMap.put(item.substring(0, delimiterIndex).trim(), item.substring(delimiterIndex + 2).trim());
            }

            // These are put after the parsed entries, so they replace any header of the same name
            // from headers.
            headersMap.put("User-Agent", "Android");
            headersMap.put("X-Custom-Header", contentId);
            headersMap.put("X-Custom-Data", keyId);

            return headersMap;
        }
    }

    public KKDRM() {
        super();
        // Opaque handle that every session method passes back to native code.
        _internal_data = native_session_initialize();
    }


    public int processDRMInfo(final byte[] drm_info) {
        // A null array throws NullPointerException when .length is read, before native code is
        // reached.
        return native_session_process_drm(_internal_data, drm_info, drm_info.length);
    }

    public LicenseRequest getLicenseRequest(final byte[] contentKey) {
        LicenseRequest response = new LicenseRequest();

        // The native status is dropped, so any field native code does not set keeps its null
        // default.
        native_session_get_license_request(_internal_data, response, contentKey);

        return response;
    }

    public int processLicenseResponse(final byte[] licenseResponse) {
        return native_session_process_license_response(_internal_data, licenseResponse, licenseResponse.length);
    }

    public int release() {
        return native_session_release(_internal_data);
    }

    public int decryptSample(final ByteBuffer sampleBuffer, final int dstOffset, final int sampleSize, final MediaCodec.CryptoInfo cryptoInfo) {
        // Always passes KKDRM_AES_128_CTR as the sample type, whatever cryptoInfo holds.
        return native_session_decrypt_sample(_internal_data, sampleBuffer, dstOffset, sampleSize, KKDRM_AES_128_CTR, cryptoInfo);
    }

    private static native int native_global_initialize(final String aClientIDFilePath, final String aKeyboxFilePath);

    private static native int native_get_error();

    private static native int native_get_decrypt_error();

    private static native void native_set_mirror_screen_status(final int status);

    private static native int native_session_process_drm(final long key, byte[] bytes, int length);

    private static native int native_session_get_license_request(final long key, LicenseRequest req, byte[] bytes);

    private static native int native_session_process_license_response(final long key, byte[] bytes, int length);

    private static native long native_session_initialize();

    private static native int native_session_release(final long key);

    private static native int native_session_decrypt_sample(final long key, final ByteBuffer sampleBuffer, final int dstOffset, final int sampleSize, final int sampleType, final Object cryptoInfoObj);

    /**
     * Stays 0 until the constructor stores the native result.
     */
    private long _internal_data = 0;
}
