package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A cast member, director, writer or producer of a title: a collection of the titles they worked on.
 */
public class Artist extends Collection {

    public Artist(JSONObject jsonObject) {
        super(jsonObject);
    }

    protected Artist(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
