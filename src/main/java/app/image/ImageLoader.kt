/*
 * Every entry point goes through Glide. The view overloads let Glide bind the request to the
 * ImageView, while the callback overloads wrap the callback in a CallbackTarget that forwards the
 * ready, failed and cleared events. The companion holds one shared loader for getInstance and
 * instance, and create returns a new one. The class keeps no state, so any of them behaves the
 * same.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Loads images by URL through Glide, into a view or into a callback. */
class ImageLoader {

    interface ImageLoadCallback<T> {
        fun onSuccess(value: T)

        /**
         * Optional, because the default bodies ignore failure and clearing.
         */
        fun onFailure() {}

        /** The load was cleared (e.g. the target was reused) before or after it delivered. */
        fun onCleared() {}
    }

    fun load(url: String?, placeholder: Int, error: Int, view: ImageView) {
        Glide.with(view).load(url).placeholder(placeholder).error(error).into(view)
    }

    /** Loads a bitmap, e.g. for a notification or media-session icon. */
    fun load(context: Context, url: String?, callback: ImageLoadCallback<Bitmap>) {
        Glide.with(context).asBitmap().load(url).into(CallbackTarget(callback))
    }

    fun load(context: Context, url: String?, placeholder: Int, error: Int, callback: ImageLoadCallback<Drawable>) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).into(CallbackTarget(callback))
    }

    fun clear(view: ImageView) {
        Glide.with(view).clear(view)
    }

    /**
     * Same as clear, since clearing the view's request also cancels one still in flight.
     */
    fun cancel(view: ImageView) {
        clear(view)
    }

    /**
     * With the no-argument constructor, Glide loads the image at its original size.
     */
    private class CallbackTarget<T : Any>(private val callback: ImageLoadCallback<T>) : CustomTarget<T>() {
        override fun onResourceReady(resource: T, transition: Transition<in T>?) {
            callback.onSuccess(resource)
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            callback.onFailure()
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            callback.onCleared()
        }
    }

    companion object {
        private val shared = ImageLoader()

        @JvmStatic
        fun getInstance(): ImageLoader = shared

        @JvmStatic
        fun instance(): ImageLoader = shared

        @JvmStatic
        fun create(): ImageLoader = ImageLoader()
    }
}
