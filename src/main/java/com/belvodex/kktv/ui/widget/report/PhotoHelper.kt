/*
 * Manages an optional image attachment. Tapping the row starts a content picker with
 * REQUEST_PHOTO. The host activity must forward onActivityResult, and any permission result, to
 * this helper. Glide loads the returned uri; only a successful load stores it in photo and
 * notifies. The loading flag drives the spinner through showPhoto. The cancel button clears the
 * photo and the preview.
 */
package com.belvodex.kktv.ui.widget.report

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import listener.ListenerHolder

/**
 * The report's optional screenshot: the row opens the picker, the chosen image shows in the
 * preview (the spinner runs while it loads), the cancel button removes it.
 */
class PhotoHelper(
    private val activity: Activity,
    private val layout: View,
    private val image: ImageView,
    private val imageCancel: ImageView,
    private val progressBar: ProgressBar
) : ListenerHolder<PhotoHelper.OnPhotoChangedListener>() {

    interface OnPhotoChangedListener {
        fun onPhotoSelected()
        fun onPhotoRemoved()
    }

    /**
     * This is set only after Glide has loaded the image, so a uri that fails to load is never
     * returned by getPhoto.
     */
    private var photo: Uri? = null
    private var loading = false

    fun init() {
        showPhoto()
        layout.setOnClickListener { pick() }
        imageCancel.setOnClickListener {
            photo = null
            Glide.with(activity).clear(image)
            showPhoto()
            listener?.onPhotoRemoved()
        }
    }

    private fun pick() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, REQUEST_PHOTO)
    }

    private fun showPhoto() {
        image.visibility = if (photo == null) View.GONE else View.VISIBLE
        // The cancel button follows the preview, so it shows only while a photo is set.
        imageCancel.visibility = image.visibility
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Results from other requests, cancelled picks and intents with no data are ignored.
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        // The flag is set before loading so that isLoading reports true while the image is
        // fetched.
        loading = true
        showPhoto()
        Glide.with(activity).load(uri).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                image.setImageDrawable(resource)
                photo = uri
                loaded()
                listener?.onPhotoSelected()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                loaded()
                listener?.onPhotoRemoved()
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                image.setImageDrawable(placeholder)
            }
        })
    }

    private fun loaded() {
        loading = false
        showPhoto()
    }

    /**
     * The picker needs no permission; a grant for this helper's request opens it.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // The same code serves the picker and the permission request. An empty grant array counts
        // as not granted.
        if (requestCode == REQUEST_PHOTO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pick()
        }
    }

    fun getPhoto(): Uri? = photo

    fun isLoading(): Boolean = loading

    companion object {
        private const val REQUEST_PHOTO = 2001
    }
}
