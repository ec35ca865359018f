/*
 * Supplies the Cast framework with the receiver application id from resources, launch options,
 * media notification actions, the expanded controller activity and an artwork picker. The
 * framework instantiates this provider and calls getCastOptions itself, and no extra session
 * providers are added.
 */
package com.belvodex.kktv.library.player.cast.provider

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
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import app.action.EpisodePlayTarget

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        // Indices 1 and 2 select play/pause and stop casting for the compact notification view.
        // Rewind appears only in the expanded view.
        val notificationOptions = NotificationOptions.Builder()
            .setActions(listOf(
                MediaIntentReceiver.ACTION_REWIND,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING
            ), intArrayOf(1, 2))
            .setTargetActivityClassName(EpisodePlayTarget().getActivityClass().name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setImagePicker(ImagePickerImpl())
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(NewPlayerActivity::class.java.name)
            .build()

        val launchOption = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            .build()

        return CastOptions.Builder()
            .setLaunchOptions(launchOption)
            .setReceiverApplicationId(context.getString(R.string.chromecast_recevier_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? {
        return null
    }

    private class ImagePickerImpl : ImagePicker() {
        /**
         * No metadata or no images gives null and a single image is returned as is; otherwise the second image is
         * used whatever the hint type.
         */
        override fun onPickImage(mediaMetadata: MediaMetadata?, imageHints: ImageHints): WebImage? {
            return if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                null
            } else {
                val images = mediaMetadata.images
                if (images.size == 1) {
                    images[0]
                } else if (imageHints.type == 0) {
                    images[1]
                }
                else {
                    images[1]
                }
            }
        }
    }
}
