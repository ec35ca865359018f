/*
 * Holds one group of episodes of a title, with its id, name, thumbnail, an episode hint string, a
 * subtitle-sync flag and the episode list. A Serial is built either from a JSON object through
 * JsonUtils or rebuilt from a Parcel. `writeToParcel` and the Parcel constructor must keep the
 * same field order.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class Serial implements Parcelable {
    public String id = "";
    public String name = "";
    public String thumbnail = "";
    public String avodEpisodeHint = "";
    /**
     * False until the JSON value "subtitle_notsync" says otherwise; it is carried through the
     * Parcel as a single byte.
     */
    public boolean subtitleNotSysnc = false;

    /**
     * Starts as an empty list, so a Serial made with the no-argument constructor can be iterated
     * at once.
     */
    public ArrayList<Episode> episodes = new ArrayList<>();

    public Serial() { }

    // ================================================================================
    // Overrides from android.os.Parcelable
    // ================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.thumbnail);
        dest.writeString(this.avodEpisodeHint);
        // The boolean is written as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (this.subtitleNotSysnc ? 1 : 0));
        // `writeTypedList` writes the episodes without their class names, so the reading side has
        // to use `createTypedArrayList` with `Episode.CREATOR`; the two calls must stay paired.
        dest.writeTypedList(this.episodes);
    }

    // ================================================================================
    // Instance Creation
    // ================================================================================
    public Serial(JSONObject jsonObject) {
        this.id = JsonUtils.getString(jsonObject, "id");
        this.name = JsonUtils.getString(jsonObject, "title");
        this.thumbnail = JsonUtils.getString(jsonObject, "thumbnail");
        this.avodEpisodeHint = JsonUtils.getString(jsonObject, "avod_episode_hint");
        // The third argument is false, which becomes the value when the key is not in the object.
        this.subtitleNotSysnc = JsonUtils.getBoolean(jsonObject, "subtitle_notsync", false);
        // Replaces the empty list from the field initialiser with the list JsonUtils builds from
        // the "episodes" array.
        this.episodes = JsonUtils.getList(jsonObject, "episodes", Episode.class);
    }

    protected Serial(Parcel in) {
        // Reads in the exact order `writeToParcel` wrote: id, name, thumbnail, hint, flag, then
        // episodes. Moving one read would shift every value after it.
        this.id = in.readString();
        this.name = in.readString();
        this.thumbnail = in.readString();
        this.avodEpisodeHint = in.readString();
        this.subtitleNotSysnc = in.readByte() != 0;
        this.episodes = in.createTypedArrayList(Episode.CREATOR);
    }

    /**
     * Rebuilds Serials from a Parcel; Title's `readList` of its serials goes through this creator.
     */
    public static final Creator<Serial> CREATOR = new Creator<Serial>() {
        @Override
        public Serial createFromParcel(Parcel source) {
            return new Serial(source);
        }

        @Override
        public Serial[] newArray(int size) {
            return new Serial[size];
        }
    };
}
