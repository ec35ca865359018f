/*
 * Holds one trailer clip tied to a series: its id, the series id and name, a title, a still image,
 * a duration and two flags, `isAvod` and `playZone`. It is built from a JSON object or rebuilt
 * from a Parcel. The Parcel order differs from the field declaration order, but the write and the
 * read use the same order.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class Trailer implements Parcelable {
    public String id = "";
    public String seriesId = "";
    public String name = "";    // title
    public String still = "";
    public String seriesName = "";
    /**
     * Stored as a float; the JSON constructor narrows the double it reads.
     */
    public float duration = 0;
    public boolean isAvod = false;
    public boolean playZone =false;

    public Trailer() { }

    // ================================================================================
    // Overrides from android.os.Parcelable
    // ================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is seriesId, isAvod, name, duration, still, seriesName, id, playZone, which
        // is not the declaration order. The Parcel constructor must read in exactly this order.
        dest.writeString(this.seriesId);
        dest.writeByte((byte) (this.isAvod ? 1 : 0));
        dest.writeString(this.name);
        dest.writeFloat(this.duration);
        dest.writeString(this.still);
        dest.writeString(this.seriesName);
        dest.writeString(this.id);
        // `playZone` goes out as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.playZone ? 1 :0));

    }

    // ================================================================================
    // Instance Creation
    // ================================================================================
    public Trailer(JSONObject jsonObject) {
        // The trailer's name comes from "title" and the series name from "series_title".
        this.seriesId = JsonUtils.getString(jsonObject, "series_id");
        this.id = JsonUtils.getString(jsonObject, "id");
        this.name = JsonUtils.getString(jsonObject, "title");
        this.still = JsonUtils.getString(jsonObject, "still");
        this.seriesName = JsonUtils.getString(jsonObject, "series_title");
        // `optDouble` returns NaN when "duration" is missing, so the duration then becomes NaN
        // rather than 0.
        this.duration = (float) jsonObject.optDouble("duration");
        // Both flags fall back to false when their keys are missing.
        this.isAvod = jsonObject.optBoolean("is_avod");
        this.playZone =jsonObject.optBoolean("play_zone");
    }

    protected Trailer(Parcel in) {
        // Mirrors the write order; any non-zero byte is read as true for both flags.
        this.seriesId = in.readString();
        this.isAvod = in.readByte() != 0;
        this.name = in.readString();
        this.duration = in.readFloat();
        this.still = in.readString();
        this.seriesName = in.readString();
        this.id = in.readString();
        this.playZone = in.readByte() != 0;

    }

    /**
     * Rebuilds Trailers from a Parcel by calling the protected Parcel constructor.
     */
    public static final Creator<Trailer> CREATOR = new Creator<Trailer>() {
        @Override
        public Trailer createFromParcel(Parcel source) {
            return new Trailer(source);
        }

        @Override
        public Trailer[] newArray(int size) {
            return new Trailer[size];
        }
    };
}
