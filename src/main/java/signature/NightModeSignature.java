/*
 * Builds a Glide Key that pairs the app-version key with the night-mode bits of the current UI
 * mode. Cached resources are therefore kept apart for light and dark configurations, as well as
 * for app versions.
 */
package signature;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.util.Util;

/**
 * Signature calculated based on the app version and night mode status value.
 */
public final class NightModeSignature implements Key {

    private final Key signature;
    private final int uiMode;

    private NightModeSignature(int uiMode, Key signature) {
        this.uiMode = uiMode;
        this.signature = signature;
    }


    @NonNull
    public static Key of(@NonNull Context context) {
        Key signature = AppVersionSignature.getSignature(context);
        // The mask drops the UI mode type bits, so only a change in night mode alters the key.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new NightModeSignature(uiMode, signature);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        signature.updateDiskCacheKey(messageDigest);
        // Four bytes in ByteBuffer's default big-endian order follow the version key's bytes in
        // the digest.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(uiMode);
        messageDigest.update(bb.array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NightModeSignature) {
            NightModeSignature sig = (NightModeSignature) o;
            // Equality uses the same two fields that feed hashCode and the digest, keeping the Key
            // contract consistent.
            return uiMode == sig.uiMode && signature.equals(sig.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(signature, uiMode);
    }
}
