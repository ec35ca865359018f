/*
 * Supplies the Google Cast framework with its configuration: the receiver app id, launch options,
 * and media options that send both notification taps and the expanded controller to MainActivity.
 * The framework calls getCastOptions, and the nested picker chooses artwork from media metadata
 * for the Cast UI.
 */
package com.belvodex.kktv.library.player

import android.content.Context
import android.os.Build
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.MainActivity

class CastOptionsProvider : OptionsProvider {
    /**
     * Returning null adds no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? {
        return null
    }

    override fun getCastOptions(context: Context): CastOptions {
        // Order matters, because the compact-view indices below refer to positions in this list.
        val actions = listOf(
            MediaIntentReceiver.ACTION_REWIND,
            MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
            MediaIntentReceiver.ACTION_STOP_CASTING
        )
        // Indices 1 and 2 pick toggle playback and stop casting for the compact notification, so
        // rewind appears only in the expanded one.
        val notificationOptions = NotificationOptions.Builder()
            .setActions(
                actions, intArrayOf(
                    1,
                    2
                )
            )
            .setTargetActivityClassName(MainActivity::class.java.name).build()
        val mediaOptions = CastMediaOptions.Builder()
            .setImagePicker(PosterImagePicker())
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(MainActivity::class.java.name)
            .build()
        // Android receiver compatibility is enabled only on API level R (30) and above.
        val launchOptions = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            .build()
        return CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setReceiverApplicationId(context.getString(R.string.chromecast_recevier_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    private class PosterImagePicker : ImagePicker() {
        /**
         * With no metadata or no images nothing is picked, and a single image is returned as is.
         * With two or more images, the second image is returned whatever the hints say.
         */
        override fun onPickImage(mediaMetadata: MediaMetadata?, hints: ImageHints): WebImage? {
            if (mediaMetadata == null || !mediaMetadata.hasImages()) return null
            val images = mediaMetadata.images
            return if (images.size == 1) images[0] else when {
                hints.type == 0 -> images[1]
                else -> images[1]
            }
        }
    }
}
