/*
 * Holds a playback window in milliseconds: when it was created, when it expires and how long it
 * lasts. It is read either from a raw response string that wraps the fields in "data" or from that
 * data object directly, and it round-trips through a Parcel in field order.
 */
package com.belvodex.kktv.sharelibrary.library.model.player;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayZone implements Parcelable {
    public long expiredTime = -1;
    public long createdAt = -1;
    public long length = -1;

    //region :: #Construct
    public PlayZone() { }

    public PlayZone(String rawJson) {
        try {
            // An empty string is skipped, and malformed JSON is caught and printed, so in both
            // cases every field stays at -1.
            if (!rawJson.isEmpty()) {
                JSONObject json = new JSONObject(rawJson);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    parseDataObject(data);
                } else {
                    Logger.warn("Play zone error object do not have data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PlayZone(JSONObject obj) {
        parseDataObject(obj);
    }

    private void parseDataObject(JSONObject obj) {
        // Seconds from the server become milliseconds; a missing key yields 0.
        length = obj.optLong("play_zone_length") * 1000L;
        JSONObject playZone = obj.optJSONObject("play_zone");
        if (playZone != null) {
            expiredTime = playZone.optLong("expires_at", -1) * 1000L;
            createdAt = playZone.optLong("created_at", -1) * 1000L;
            // When play_zone is present, its own timestamps override the length: created_at 100
            // and expires_at 3700 give createdAt 100000, expiredTime 3700000 and length 3600000.
            length = expiredTime - createdAt;
        }
    }
    //endregion

    //region :: Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.expiredTime);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.length);
    }

    protected PlayZone(Parcel in) {
        this.expiredTime = in.readLong();
        this.createdAt = in.readLong();
        this.length = in.readLong();
    }

    public static final Creator<PlayZone> CREATOR = new Creator<PlayZone>() {
        @Override
        public PlayZone createFromParcel(Parcel source) {
            return new PlayZone(source);
        }

        @Override
        public PlayZone[] newArray(int size) {
            return new PlayZone[size];
        }
    };
    //endregion
}
