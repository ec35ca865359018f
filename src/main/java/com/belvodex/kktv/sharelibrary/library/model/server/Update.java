/*
 * Reads whether the Android app must update, the current version and an update message from the
 * nested app_version.android object, and carries these values across a Parcel.
 */
package com.belvodex.kktv.sharelibrary.library.model.server;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class Update implements Parcelable {
    public boolean mustUpdate = false;
    public String currentVersion = "";
    public String updateMessage = "";

    public Update(JSONObject obj) {
        JSONObject appVerion = obj.optJSONObject("app_version");
        // A missing app_version or android object leaves mustUpdate false and both strings empty.
        if (appVerion != null) {
            JSONObject androidObj = appVerion.optJSONObject("android");
            if (androidObj != null) {
                // optBoolean yields false when must_update is absent.
                mustUpdate = androidObj.optBoolean("must_update");
                currentVersion = JsonUtils.getString(androidObj, "current_version");
                updateMessage = JsonUtils.getString(androidObj, "update_message");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as a single byte, 1 or 0, and is read back as true for any nonzero
        // byte; the fields must be read in this same order.
        dest.writeByte(this.mustUpdate ? (byte) 1 : (byte) 0);
        dest.writeString(this.currentVersion);
        dest.writeString(this.updateMessage);
    }

    protected Update(Parcel in) {
        this.mustUpdate = in.readByte() != 0;
        this.currentVersion = in.readString();
        this.updateMessage = in.readString();
    }

    public static final Parcelable.Creator<Update> CREATOR = new Parcelable.Creator<Update>() {
        @Override
        public Update createFromParcel(Parcel source) {
            return new Update(source);
        }

        @Override
        public Update[] newArray(int size) {
            return new Update[size];
        }
    };
}
