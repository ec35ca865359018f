/*
 * Shows a share menu for a title and sends the picked option to a Facebook story, an Instagram
 * story or the system chooser. Both story paths load the cover through Glide, build a Palette from
 * it, write the bitmap to a JPEG in app storage and pass its FileProvider URI and the palette to a
 * callback that builds the share. The sharing flag is cleared on each menu pick and set once a
 * story launches, so a later image callback returns early. The helper observes the activity
 * lifecycle and clears any pending image load on pause. After a Facebook story succeeds or is
 * cancelled, a promo dialog may appear if the stored promote time is over seven days old.
 */
package com.belvodex.kktv.library.helper.title

import app.action.NoOpTarget
import app.alert.AlertConfig
import app.analytics2.ShareButtonEvent
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.palette.graphics.Palette
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.ShareStoryContent
import com.facebook.share.widget.ShareDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import app.dialog.GeneralTipDialog
import app.extensions.getActivityLifecycle
import app.ui3.ImageSizeHelper
import app.dialog2.DialogLauncher
import settings.AppSettings
import app.util.TimeFormatter
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class ShareHelper(private val activity: AppCompatActivity) : LifecycleEventObserver {

    private val tracker = ShareButtonEvent()
    /**
     * Held so a new load or ON_PAUSE can clear the previous Glide target.
     */
    private var imageTarget: CustomTarget<Bitmap>? = null
    /**
     * Replaced by a fresh instance on each Facebook story share before the dialog's callback is
     * registered on it.
     */
    var callbackManager: CallbackManager? = null

    // Set once a story share has started; reset when a share option is picked again
    private var sharing = false

    init {
        // Registering here links the ON_PAUSE handling in onStateChanged to the activity from
        // construction onward.
        activity.getActivityLifecycle().addObserver(this)
    }

    private fun shareToFacebook(title: Title) {
        tracker.trackShare(ShareButtonEvent.ShareLocation.TITLE_DETAIL, ShareButtonEvent.ShareTarget.FB_STORIES)
        val image = ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover)

        loadImageAndShare(image) { imageUri, palette ->
            if (sharing) {
                return@loadImageAndShare
            }

            val sharePhoto = SharePhoto.Builder()
                .setImageUrl(imageUri)
                .build()

            // This check runs before sharing is set, so a share skipped while the activity is not
            // resumed leaves the flag false and a later pick can try again.
            if (!activity.getActivityLifecycle().currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return@loadImageAndShare
            }
            sharing = true

            // Fallback colors used when no palette was generated.
            val backgroundColors = arrayOf("#222222", "#222222")
            palette?.let {
                val topColor = it.getLightVibrantColor(Color.parseColor("#222222"))
                val bottomColor = it.getDarkVibrantColor(Color.parseColor("#222222"))
                // Masking with 0xFFFFFF drops the alpha byte so the six-digit hex fits, e.g.
                // 0xFF3366CC becomes "#3366CC".
                backgroundColors[0] = String.format("#%06X", 0xFFFFFF and topColor)
                backgroundColors[1] = String.format("#%06X", 0xFFFFFF and bottomColor)
            }

            callbackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog(activity)

            val content = ShareStoryContent.Builder()
                .setStickerAsset(sharePhoto)
                .setBackgroundColorList(backgroundColors.toList())
                .build()

            shareDialog.show(content)
            // ShareResultCallback sends success and cancel on to maybeShowPromo.
            shareDialog.registerCallback(callbackManager!!, ShareResultCallback(this))
        }
    }

    private fun shareToInstagram(title: Title) {
        tracker.trackShare(ShareButtonEvent.ShareLocation.TITLE_DETAIL, ShareButtonEvent.ShareTarget.IG_STORIES)
        val image = ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover)

        loadImageAndShare(image) { imageUri, palette ->
            if (sharing) {
                return@loadImageAndShare
            }

            val storyIntent = Intent("com.instagram.share.ADD_TO_STORY")
            storyIntent.type = "image/jpeg"
            storyIntent.putExtra("interactive_asset_uri", imageUri)
            storyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // With a null palette no background extras are added, so the story is sent without
            // them.
            palette?.let {
                val topColor = it.getLightVibrantColor(Color.parseColor("#222222"))
                val bottomColor = it.getDarkVibrantColor(Color.parseColor("#222222"))
                storyIntent.putExtra("top_background_color", String.format("#%06X", 0xFFFFFF and topColor))
                storyIntent.putExtra("bottom_background_color", String.format("#%06X", 0xFFFFFF and bottomColor))
            }
            // The image is a content URI from this app's FileProvider, so Instagram needs an
            // explicit grant to open it.
            activity.grantUriPermission("com.instagram.android", imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // If nothing handles the intent, nothing launches and sharing stays false.
            if (activity.packageManager.resolveActivity(storyIntent, 0) != null) {
                activity.startActivityForResult(storyIntent, 0)
                sharing = true
            }
        }
    }

    private fun shareViaChooser(title: Title) {
        tracker.trackShare(ShareButtonEvent.ShareLocation.TITLE_DETAIL, ShareButtonEvent.ShareTarget.OTHERS)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, String.format("https://%s/titles/%s", activity.getString(R.string.deep_link_host), title.id))
        intent.type = "text/plain"

        var description = activity.getString(R.string.share_description)
        // share_description is a format string that takes the title name as its argument.
        description = String.format(description, title.name)

        activity.startActivityForResult(Intent.createChooser(intent, description), 1112)
    }

    /**
     * Offers a link (a title list's) through the system chooser.
     */
    fun share(link: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, link)
        intent.type = "text/plain"
        // A null chooser title leaves the system default heading.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    private fun loadImageAndShare(image: String, action: (Uri, Palette?) -> Unit) {
        // Clearing the old target stops an earlier load from delivering into a new share.
        imageTarget?.let {
            Glide.with(activity).clear(it)
        }

        val target = object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Palette generation is asynchronous, so saving the file and calling the action
                // both wait for its result.
                Palette.from(resource).generate { palette ->
                    val uri = saveBitmapToUri(resource)
                    // If the file could not be prepared, the action is skipped and nothing is
                    // shared.
                    uri?.let {
                        action(it, palette)
                    }
                }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // no-op
            }
        }

        imageTarget = target

        // Disk and memory caching are both off, so each share fetches the cover again.
        val glideOption = Glide.with(activity)
            .asBitmap()
            .load(image)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
        glideOption.into(target)
    }

    /**
     * Option indexes must follow the order of the string arrays: with Instagram, 0 is Facebook, 1
     * is Instagram and any other index is the chooser; without it, 0 is Facebook and the rest go
     * to the chooser. Clearing sharing first lets a new story share go ahead.
     */
    private fun onShareOptionSelected(hasInstagram: Boolean, title: Title, dialog: DialogInterface, option: Int) {
        sharing = false
        if (hasInstagram) {
            when (option) {
                0 -> shareToFacebook(title)
                1 -> shareToInstagram(title)
                else -> shareViaChooser(title)
            }
        } else when (option) {
            0 -> shareToFacebook(title)
            else -> shareViaChooser(title)
        }
        dialog.dismiss()
    }

    fun showShareDialog(title: Title) {
        tracker.setTitle(title)

        // A title whose country name contains "japan" in any case skips the menu and goes straight
        // to the chooser.
        if (title.country.name.lowercase(Locale.getDefault()).contains("japan")) {
            shareViaChooser(title)
            return
        }

        // Instagram is detected by a package-name substring match over the installed packages.
        val hasInstagram = activity.packageManager.getInstalledPackages(0)
            .any { it.packageName.contains("com.instagram.android") }

        val shareOptions = if (hasInstagram) {
            R.array.share_targets
        } else {
            R.array.share_targets_without_ig
        }
        AlertDialog.Builder(activity)
            .setItems(shareOptions) { dialog, option ->
                onShareOptionSelected(hasInstagram, title, dialog, option)
            }
            .create()
            .show()
    }

    private fun saveBitmapToUri(bitmap: Bitmap): Uri? {
        // The file name is fixed, so each share overwrites the previous image.
        val imageOutPath = File(activity.filesDir, "title_share.jpeg")
        if (!imageOutPath.exists()) {
            imageOutPath.parentFile!!.mkdirs()
            imageOutPath.createNewFile()
        }
        // If creating the file failed it still does not exist, and null makes loadImageAndShare
        // drop the share.
        if (!imageOutPath.exists()) {
            return null
        }

        // Quality 100 is the highest JPEG quality.
        bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            100,
            FileOutputStream(imageOutPath))

        // The authority must match a provider declared for this package; otherwise FileProvider
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            activity,
            activity.packageName + ".FileProvider",
            imageOutPath)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // Clearing the target on pause cancels a pending load so its callback does not fire
            // after the user has left.
            Lifecycle.Event.ON_PAUSE -> {
                Glide.with(activity).clear(imageTarget)
            }
            else -> Unit
        }
    }

    fun maybeShowPromo() {
        val settings = AppSettings.getInstance()?.themeSettings
        // The promo shows when the last promote time is older than now minus seven days; for
        // example, a time eight days ago qualifies, one six days ago does not.
        if (settings != null && settings.sharePromoteTime < System.currentTimeMillis() - TimeFormatter.dayMillis * 7) {
            showPromoDialog()
            settings.markSharePromoted()
        }
    }

    /**
     * Both success and cancel lead to a promo check, while errors are ignored.
     */
    private class ShareResultCallback(private val helper: ShareHelper) :
        FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            helper.maybeShowPromo()
        }

        override fun onCancel() {
            helper.maybeShowPromo()
        }

        override fun onError(error: FacebookException) {}
    }

    /**
     * Reports that the dialog can always be shown and does nothing on show.
     */
    private class PromoDialogCallback : DialogLauncher.ShowCallback {
        override fun onShow() {}
        override fun canShow(): Boolean = true
    }

    private fun showPromoDialog() {
        val config = AlertConfig()
            .setTitle(activity.getString(R.string.share_promote_title))
            .setDescription(activity.getString(R.string.share_promote_description))
            .setCancelText(activity.getString(R.string.got_it))
            .setNegativeAction(NoOpTarget())

        // The dialog opens with no delay on the activity's fragment manager.
        DialogLauncher().setDelay(0)
            .setFragmentManager(activity.supportFragmentManager)
            .setDialog(GeneralTipDialog.newInstance(config))
            .show(activity, PromoDialogCallback(), true)
    }
}
