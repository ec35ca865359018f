/*
 * Builds a Glide cache Key from the installed app's versionCode. The key is stored per package
 * name in a static concurrent map, so later calls for that package reuse it instead of querying
 * the package manager again.
 */
package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

/**
 * Signature based on app versionCode, cached per package name.
 */
public final class AppVersionSignature {

    private static final ConcurrentMap<String, Key> signatureCache =
            new ConcurrentHashMap<>();

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context) {
        PackageInfo result = null;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
        }
        return result;
    }


    @NonNull
    private static String getVersionString(@Nullable PackageInfo packageInfo) {
        // When package info is unavailable, a random UUID is used instead, so the key differs in
        // each process that creates it.
        return packageInfo != null
                ? String.valueOf(packageInfo.versionCode)
                : UUID.randomUUID().toString();
    }

    @NonNull
    public static Key getSignature(@NonNull Context context) {
        String packageName = context.getPackageName();
        Key result = signatureCache.get(packageName);
        // Two threads may both miss and create keys; putIfAbsent keeps the first stored key, and
        // the other thread returns that key instead of its own, so all callers agree.
        if (result == null) {
            result = createSignature(context);
            Key toReturnOrCache = signatureCache.putIfAbsent(packageName, result);
            if (toReturnOrCache != null) {
                result = toReturnOrCache;
            }
        }
        return result;
    }

    @NonNull
    private static Key createSignature(@NonNull Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        String versionCode = getVersionString(packageInfo);
        // Wrapping the version string in ObjectKey makes equality and the digest depend only on
        // that string; for example, versionCode 42 becomes the bytes of "42".
        return new ObjectKey(versionCode);
    }
}
