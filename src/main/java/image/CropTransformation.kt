/*
 * A Glide transformation that returns the part of the source bitmap inside rect, or the source
 * unchanged when rect is empty or misses it. Equality, hash and disk cache key all follow rect, so
 * each rect is cached apart.
 */
package image

import android.graphics.Bitmap
import android.graphics.Rect
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Cuts the part of the bitmap inside rect (a sprite tile), clipped to the bitmap.
 */
class CropTransformation(private val rect: Rect) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Works on a copy, because intersect changes the rect it is called on.
        val crop = Rect(rect)
        // For example, rect (90,0,150,50) on a 100x80 bitmap is clipped to (90,0,100,50), which
        // gives a 10x50 crop.
        if (crop.isEmpty || !crop.intersect(0, 0, toTransform.width, toTransform.height)) {
            return toTransform
        }
        return Bitmap.createBitmap(toTransform, crop.left, crop.top, crop.width(), crop.height())
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("image.CropTransformation$rect".toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean = other is CropTransformation && other.rect == rect

    override fun hashCode(): Int = rect.hashCode()
}
