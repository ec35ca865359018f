package app.share

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import java.util.Collections

/**
 * M and B are the concrete content and builder types, so the builder's setters return B and chain
 * without casts.
 */
abstract class ShareContent<M : ShareContent<M, B>, B : ShareContent.Builder<M, B>> : Parcelable {

    /**
     * Gets the [android.net.Uri] of this content.
     *
     * @return The uri.
     */
    val contentUri: Uri?
    /**
     * Gets the caption.
     *
     * @return The caption.
     */
    val caption: String?
    /**
     * Gets the list of hashtags for this content.
     *
     * @return A [String]
     */
    val hashtags: List<String?>?
    /**
     * Gets the title associated with this content.
     *
     * @return A [String] title.
     */
    val title: String?
    /**
     * Get the subtitle associated with this content.
     *
     * @return A subtitle
     */
    val subtitle: String?
    /**
     * Gets the hashtag for this content.
     *
     * @return A [Hashtag]
     */
    val hashtag: Hashtag?

    /**
     * Constructs a new [ShareContent]
     *
     * @param builder The builder.
     */
    protected constructor(builder: Builder<M, B>) {
        // Values are taken as they are; hashtags is already read-only through setHashtags.
        this.contentUri = builder.contentUri
        this.hashtags = builder.hashtags
        this.title = builder.title
        this.caption = builder.caption
        this.subtitle = builder.subtitle
        this.hashtag = builder.hashtag
    }

    /**
     * Constructs a new [ShareContent]
     *
     * @param parcel A [Parcel].
     */
    protected constructor(parcel: Parcel) {
        // The read order must match writeToParcel exactly: uri, hashtags, title, caption,
        // subtitle, hashtag.
        this.contentUri = parcel.readParcelable(Uri::class.java.classLoader)
        this.hashtags = readHashtags(parcel)
        this.title = parcel.readString()
        this.caption = parcel.readString()
        this.subtitle = parcel.readString()
        // Never null after reading. A null written hashtag comes back as a Hashtag with a null
        // tag.
        this.hashtag = Hashtag.Builder().readFromParcel(parcel).build()
    }

    private fun readHashtags(parcel: Parcel): List<String?>? {
        val hashtags = ArrayList<String>()
        parcel.readStringList(hashtags)

        // An empty list is read back as null, so empty and null lists both come back as null.
        return if (hashtags.isEmpty()) null else Collections.unmodifiableList(hashtags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(contentUri, 0)
        out.writeStringList(hashtags)
        out.writeString(title)
        out.writeString(caption)
        out.writeString(subtitle)
        out.writeParcelable(hashtag, 0)
    }

    /**
     * Builder for [ShareContent].
     *
     * @param <M> The content type.
     * @param <B> The builder type.
     */
    abstract class Builder<M : ShareContent<M, B>, B : Builder<M, B>>() {

        var contentUri: Uri? = null
            private set
        var hashtags: List<String?>? = null
            private set
        var title: String? = null
            private set
        var caption: String? = null
            private set
        var subtitle: String? = null
            private set
        var hashtag: Hashtag? = null
            private set

        /**
         * Sets the [android.net.Uri] of this content.
         *
         * @param contentUri The uri.
         * @return The builder.
         */
        fun setContentUri(contentUri: Uri?): B {
            this.contentUri = contentUri

            // This unchecked cast holds only when the concrete builder is B itself.
            return this as B
        }

        /**
         * Sets the caption.
         *
         * @param caption The caption.
         * @return The builder.
         */
        fun setCaption(caption: String?): B {
            this.caption = caption

            return this as B
        }

        /**
         * Set the list of hashtags for this content.
         *
         * @param hashtags The hashtags.
         * @return The builder.
         */
        fun setHashtags(hashtags: List<String?>?): B {
            // This wraps without copying, so later changes to the caller's list show through.
            this.hashtags = if (hashtags == null) null else Collections.unmodifiableList(hashtags)

            return this as B
        }

        /**
         * Sets the title associated with this content.
         *
         * @param title Title.
         * @return The builder.
         */
        fun setTitle(title: String?): B {
            this.title = title

            return this as B
        }

        /**
         * Sets the subtitle associated with this content.
         *
         * @param subtitle Subtitle.
         * @return The builder.
         */
        fun setSubtitle(subtitle: String?): B {
            this.subtitle = subtitle

            return this as B
        }

        /**
         * Sets the hashtag for this content.
         *
         * @param hashtag The hashtag.
         * @return The builder.
         */
        fun setHashtag(hashtag: Hashtag?): B {
            this.hashtag = hashtag

            return this as B
        }

        /**
         * Specify existing content to base this Builder on.
         *
         * @param shareContent Shared content.
         * @return The builder.
         */
        open fun from(shareContent: M?): B {
            // A null source leaves the builder unchanged. Otherwise every field is copied, nulls
            // included, overwriting earlier setters.
            return if (shareContent == null) this as B else setContentUri(shareContent.contentUri)
                    .setHashtags(shareContent.hashtags)
                    .setTitle(shareContent.title)
                    .setCaption(shareContent.caption)
                    .setSubtitle(shareContent.subtitle)
                    .setHashtag(shareContent.hashtag)
        }
    }
}
