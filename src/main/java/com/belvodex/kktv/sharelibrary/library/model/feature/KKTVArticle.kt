/*
 * Holds one article's title, link, thumbnail, author, publish time, categories and tags, built
 * either from a JSON object or from a Parcel. The JSON constructor prefixes the relative fullUrl
 * with the blog host. When the asset URL ends in a slash, it pull-parses the body markup for the
 * first img src. writeToParcel and the Parcel constructor must use the same field order so the
 * CREATOR companion can rebuild instances that Android passes between components.
 */
package com.belvodex.kktv.sharelibrary.library.model.feature

import android.os.Parcel
import android.os.Parcelable
import app.util.JsonUtils
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A simple class to parse article information
 *
 */
open class KKTVArticle(
    var name:String = "",
    var articleUrl:String = "",
    var thumbnailUrl :String = "",
    var author:String = "",
    var publishedDate:Long = 0,
    var categories:ArrayList<String> = ArrayList<String>(),
    var tags:ArrayList<String> =  ArrayList<String>()
) : Parcelable {


    /**
     * A missing author object gives an empty author, and a missing publishOn gives 0.
     */
    constructor(jObj: JSONObject) : this(
        JsonUtils.getString(jObj, "title"),
        "https://blog.video-service.example" + JsonUtils.getString(jObj, "fullUrl"),
        JsonUtils.getString(jObj, "assetUrl"),
        jObj.optJSONObject("author")?.optString("displayName") ?: "",
        jObj.optLong("publishOn", 0L),
        JsonUtils.getList(jObj, "categories", String::class.java),
        JsonUtils.getList(jObj, "tags", String::class.java)
    ) {

        // 縮圖網址只是目錄時，改用內文中第一張圖片
        if (thumbnailUrl.endsWith('/'))
        {
            // optString returns an empty string when body is absent, so the scan finds nothing and
            // the thumbnail keeps its directory URL.
            val body = jObj.optString("body")
            try {
                val factory = XmlPullParserFactory.newInstance()
                // With namespaces on, name is the local name, so a prefixed img tag still matches.
                factory.isNamespaceAware = true

                val xpp = factory.newPullParser()

                // A null encoding lets the parser detect it from the UTF-8 bytes.
                xpp.setInput(ByteArrayInputStream(body.toByteArray(StandardCharsets.UTF_8)), null)
                var eventType = xpp.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val tag = when (eventType) {
                        XmlPullParser.START_DOCUMENT -> ""
                        XmlPullParser.START_TAG -> {
                            // getAttributeValue returns null for an img without src, which the
                            // check below treats as no match.
                            if (xpp.name == "img") xpp.getAttributeValue(null, "src") else ""
                        }

                        XmlPullParser.END_TAG ->
                            ""

                        XmlPullParser.TEXT ->
                            ""

                        else ->
                            ""
                    }

                    // For a body of <p><img src="a.jpg"/></p>, the loop stops at the img start tag
                    // and sets thumbnailUrl to a.jpg.
                    if (tag != null && tag.isNotEmpty()) {
                        thumbnailUrl = tag;
                        break;
                    }
                    eventType = xpp.next()
                }
            } catch (ex: XmlPullParserException) {
                // A body that is not well-formed stops the scan here, leaving the earlier
                // thumbnail value.
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

    }


    /**
     * Reads fields in writeToParcel's order, mapping null strings and lists to empty values.
     */
    protected constructor(inParcel: Parcel) : this(
        inParcel.readString() ?: "",
        inParcel.readString() ?: "",
        inParcel.readString() ?: "",
        inParcel.readString() ?: "",
        inParcel.readLong(),
        inParcel.readArrayList(String::class.java.classLoader) as? ArrayList<String> ?: ArrayList<String>(),
        inParcel.readArrayList(String::class.java.classLoader) as? ArrayList<String> ?: ArrayList<String>()
    )

    /**
     * Changing this order requires the same change in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(articleUrl)
        dest.writeString(thumbnailUrl)
        dest.writeString(author)
        dest.writeLong(publishedDate)
        dest.writeList(categories);
        dest.writeList(tags);
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<KKTVArticle> {
        override fun createFromParcel(parcel: Parcel): KKTVArticle {
            return KKTVArticle(parcel)
        }

        override fun newArray(size: Int): Array<KKTVArticle?> {
            return arrayOfNulls(size)
        }
    }
}
