/*
 * Produces a fingerprint of the app's signing certificates by SHA1-hashing each one,
 * Base64-encoding the digests and joining them with colons.
 */
package app.signing

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHasher {

    /**
     * Returns the Base64 encoded SHA1 digests of the app's signatures, joined by ":".
     */
    @JvmStatic
    fun hashSignatures(ctx: Context): String {
        var signatureHash = ""
        try {
            val packageName = ctx.packageName
            val pi = ctx.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val signatures = pi.signatures
            val builder = StringBuilder()
            // Calling digest() resets the MessageDigest, so each signature is hashed on its own
            // rather than together with the ones before it.
            val digest = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                digest.update(signature.toByteArray())
                builder.append(Base64.encodeToString(digest.digest(), Base64.DEFAULT)).append(":")
            }
            // Drops the trailing colon; with no signatures the builder stays empty, and the result
            // is also an empty string when either caught exception occurs.
            if (builder.isNotEmpty()) builder.setLength(builder.length - 1)
            signatureHash = builder.toString()
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }

        return signatureHash
    }

}
