/*
 * Wraps one native KKDRM object per instance behind FrameworkMediaCrypto and forwards DRM info,
 * license challenge and response, sample decryption and release to it unchanged. The static
 * initKKDRMLibrary must run before an instance is built; KKDRMSession.acquire does this and
 * catches the UnsatisfiedLinkError it may throw.
 */
package com.google.android.exoplayer2.drm.kkdrm;

import android.media.MediaCodec;

import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.brivalor.video.player.drm.KKDRM;

import java.nio.ByteBuffer;
import java.util.UUID;

public class KKDRMCrypto extends FrameworkMediaCrypto {

    private KKDRM kkdrm;

    KKDRMCrypto(UUID uuid, byte[] initData) {
        super(uuid, initData, false);
        kkdrm = new KKDRM();
    }

    /**
     * initNativeLib runs before initialize, and both take effect for the whole process rather than
     * one instance.
     */
    static void initKKDRMLibrary(String cachePath, String licenseUrl) throws UnsatisfiedLinkError {
        KKDRM.initNativeLib();
        KKDRM.initialize(cachePath, licenseUrl);
    }

    int decryptSample(ByteBuffer byteBuffer, int sampleOffset, int outputSize, MediaCodec.CryptoInfo cryptoInfo) {
        return kkdrm.decryptSample(byteBuffer, sampleOffset, outputSize, cryptoInfo);
    }

    KKDRM.LicenseRequest getLicenseRequest(byte[] initData){
        return kkdrm.getLicenseRequest(initData);
    }

    int processDRMInfo(byte[] initData) {
        return kkdrm.processDRMInfo(initData);
    }

    int processLicenseResponse(byte[] licenseResponse) {
        return kkdrm.processLicenseResponse(licenseResponse);
    }

    /**
     * KKDRMSession drops its reference right after calling this, so an instance is not used after
     * release.
     */
    void release() {
        kkdrm.release();
    }

}
