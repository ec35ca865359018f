/*
 * Exposes a native media sample extractor from the "player" library. The constructor creates
 * native state through nativeSetup, and setByteArrayDataSource gives it a header array and a media
 * array. Callers can then query track kind, format and duration, step through samples with
 * advance, and read each one into a reusable SampleInfo. Apart from the null check in
 * setByteArrayDataSource, every public method passes its call straight to a private native method.
 * Java keeps no state besides mNativeContext.
 */
package com.brivalor.video.blackwidow.player.extractor;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DashMp4Extractor {

    static {
        // Runs once when the class is initialized, so every native method below is bound before
        // the first instance exists. Where the library is absent the class still loads; its native
        // methods then throw UnsatisfiedLinkError to their callers.
        try {
            System.loadLibrary("player");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Holder handed to readCurrentSample. The constructor sets each mutable flag, time and size
     * field to false or zero, keeps the caller's buffer as given and allocates a CryptoInfo of its
     * own, so one instance can be reused from read to read.
     */
    public static class SampleInfo {

        public SampleInfo(final boolean includeCsds, final ByteBuffer buffer) {
            this.includeCsds = includeCsds;
            isSyncSample = false;
            isEncrypted = false;
            presentationTimeUs = 0L;
            this.buffer = buffer;
            bufferSize = 0;
            flag = 0;
            cryptoInfo = new MediaCodec.CryptoInfo();
        }

        /**
         * The only field fixed at construction; every other field is public and mutable.
         */
        public final boolean includeCsds;
        public boolean isSyncSample;
        public boolean isEncrypted;
        public long presentationTimeUs;
        public ByteBuffer buffer;
        public int bufferSize;
        public int flag;
        public MediaCodec.CryptoInfo cryptoInfo;
    }

    public DashMp4Extractor() {
        nativeSetup();
    }

    public boolean setByteArrayDataSource(final byte[] headerData,
                                          final byte[] mediaData) {
        // If either array is null, this returns false without calling native code, because the &&
        // short-circuits.
        return (headerData != null && mediaData != null) && nativeSetByteArrayDataSource(headerData, mediaData);
    }

    public boolean advance() {
        return  nativeAdvance();
    }

    public boolean isOutOfSample() {
        return  nativeIsOutOfSample();
    }

    // for Audio track
    public boolean isAudio() {
        return  nativeIsAudio();
    }

    public boolean isVideo() {
        return  nativeIsVideo();
    }

    public long getCurrentSamplePresentationTimeUs() {
        return  nativeGetCurrentSamplePresentationTimeUs();
    }

    public boolean isSyncFrame() {
        return  nativeIsSyncFrame();
    }

    public boolean isCurrentSampleLast() {
        return  nativeIsCurrentSampleLast();
    }

    public boolean getCurrentSampleCryptoInfo(final MediaCodec.CryptoInfo cryptoInfo) {
        return  nativeGetCurrentSampleCryptoInfo(cryptoInfo);
    }

    /**
     * Takes milliseconds, while sample times are reported in microseconds. To seek near a sample
     * whose getCurrentSamplePresentationTimeUs is 2,500,000, pass 2500.
     */
    public void seekToMs(final long ms) {
        nativeSeekToMs(ms);
    }

    public int audioChannelCount() {
        return  nativeAudioChannelCount();
    }

    public int audioSampleRate() {
        return  nativeAudioSampleRate();
    }

    public int videoWidth() {
        return  nativeVideoWidth();
    }

    public int videoHeight() {
        return  nativeVideoHeight();
    }

    public long durationUs() {
        return  nativeDurationUs();
    }

    public String mimeType() {
        return  nativeMimeType();
    }

    /**
     * Passes the caller's list as is. Nothing is cleared in Java, so earlier entries stay unless
     * native code removes them.
     */
    public void readCodecSpecificDataBuffers(final ArrayList<byte[]> csds) {
         nativeReadCodecSpecificDataBuffers(csds);
    }

    /**
     * The same SampleInfo, with its buffer and cryptoInfo, can be passed on every call; the
     * boolean result comes back unchanged from native code.
     */
    public boolean readCurrentSample(final SampleInfo sampleInfo) {
        return nativeReadCurrentSample(sampleInfo);
    }

    /**
     * nativeFinalize is private and called only here. It therefore runs only when the garbage
     * collector finalizes this object.
     */
    @Override
    protected void finalize() {
        nativeFinalize();
    }

    private final native void nativeSetup();

    private final native boolean nativeAdvance();

    private final native boolean nativeIsOutOfSample();

    private final native boolean nativeIsAudio();

    private final native boolean nativeIsVideo();

    private final native long nativeGetCurrentSamplePresentationTimeUs();

    private final native boolean nativeIsSyncFrame();

    private final native boolean nativeIsCurrentSampleLast();

    private final native boolean nativeGetCurrentSampleCryptoInfo(final MediaCodec.CryptoInfo cryptoInfo);

    private final native void nativeSeekToMs(final long ms);

    private final native int nativeAudioChannelCount();

    private final native int nativeAudioSampleRate();

    private final native int nativeVideoWidth();

    private final native int nativeVideoHeight();

    private final native String nativeMimeType();

    private final native long nativeDurationUs();

    private final native void nativeReadCodecSpecificDataBuffers(final ArrayList<byte[]> csds);

    private final native boolean nativeReadCurrentSample(final SampleInfo sampleInfo);

    private final native void nativeFinalize();

    private final native boolean nativeSetByteArrayDataSource(final byte[] headerData,
                                                              final byte[] mediaData);

    /**
     * No Java code in this class reads or writes this field. Native code can reach it through JNI
     * field access.
     */
    @SuppressWarnings("unused")
    private long mNativeContext;
}
