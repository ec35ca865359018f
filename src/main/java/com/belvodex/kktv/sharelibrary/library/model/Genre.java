/*
 * Extends Collection with a title read from the same JSON object. The title is written to the
 * parcel after the parent's id and name.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

import org.json.JSONObject;

/**
 * A genre of a title. Besides the collection name it carries a title, which the ad request sends.
 */
public class Genre extends Collection {
    /**
     * Empty by default, and the Parcel constructor also keeps it non-null.
     */
    @SerializedName("title")
    private String title = "";

    public Genre(JSONObject jsonObject) {
        super(jsonObject);
        this.title = JsonUtils.getString(jsonObject, "title");
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's two strings must go first, because super(in) reads them before this title.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
    }

    protected Genre(Parcel in) {
        super(in);
        String tmp = in.readString();
        // A null read becomes an empty string, the same as Collection does for id and name.
        this.title = tmp != null ? tmp : "";
    }

    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel source) {
            return new Genre(source);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
