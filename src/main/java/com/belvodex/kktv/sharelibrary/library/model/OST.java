/*
 * Holds a soundtrack entry's link, image, artist and title. It is filled from a JSON object by
 * key, from Gson through the SerializedName keys, or from an Android Parcel. The four strings are
 * written and read back in the same order.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

import org.json.JSONObject;

public class OST implements Parcelable {
    @SerializedName("url")
    public String url = "";

    @SerializedName("image")
    public String image = "";

    @SerializedName("artist_name")
    public String artistName = "";

    @SerializedName("title")
    public String name = "";

    @Override
    public int describeContents() {
        return 0;
    }

    public OST() {
    }

    /**
     * Uses the same JSON keys as the SerializedName annotations, so both loading paths fill the
     * same fields.
     */
    public OST(JSONObject json) {
        url = JsonUtils.getString(json, "url");
        image = JsonUtils.getString(json, "image");
        artistName = JsonUtils.getString(json, "artist_name");
        name = JsonUtils.getString(json, "title");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.image);
        dest.writeString(this.artistName);
        dest.writeString(this.name);
    }

    protected OST(Parcel in) {
        // Reads back in writeToParcel's order, interning each string so equal values are shared.
        this.url = in.readString().intern();
        this.image = in.readString().intern();
        this.artistName = in.readString().intern();
        this.name = in.readString().intern();
    }

    public static final Parcelable.Creator<OST> CREATOR = new Parcelable.Creator<OST>() {
        @Override
        public OST createFromParcel(Parcel source) {
            return new OST(source);
        }

        @Override
        public OST[] newArray(int size) {
            return new OST[size];
        }
    };
}
