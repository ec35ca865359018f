package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import app.util.JsonUtils;

import org.json.JSONObject;

/**
 * A named collection a title belongs to ({id, name}: theme, tag, country, provider, ...). Opens
 * the collection page with the same id.
 */
public class Collection implements Parcelable {
    @SerializedName("id")
    private String id = "";

    @SerializedName("name")
    private String name = "";

    public Collection() {
    }

    public Collection(JSONObject jsonObject) {
        this.id = JsonUtils.getString(jsonObject, "id");
        this.name = JsonUtils.getString(jsonObject, "name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses write their own fields after these two, in the order their Parcel
        // constructor reads them.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected Collection(Parcel in) {
        String tmp = in.readString();
        this.id = tmp != null ? tmp : "";
        tmp = in.readString();
        this.name = tmp != null ? tmp : "";
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
}
