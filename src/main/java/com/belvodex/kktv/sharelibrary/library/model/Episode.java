/*
 * Models an episode loaded from a JSON object or restored from an Android Parcel. The JSON
 * constructor copies text fields, scales time values by 1000 and keeps per-resolution sizes from
 * the dash mezzanine. Parcel writing and reading must keep the same field order. canPlayback and
 * getProgress derive playback rights and a clamped progress fraction from the fields.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class Episode implements Parcelable {
    /**
     * Parceled by ordinal, so reordering these constants changes what stored parcels decode to.
     */
    public enum Profile {NOT_DEFINED, HIGH, MEDIUM, LOW}

    public String id = "";
    public String name = "";
    public String serialName = "";
    public String dashUrl = "";
    /**
     * readSize puts the same value into sizes and originSizes, keyed by resolution numbers 240,
     * 360, 480, 720 or 1080.
     */
    public LinkedHashMap<Integer, Long> sizes = new LinkedHashMap<>(); // resolution and file size
    public LinkedHashMap<Integer, Long> originSizes = new LinkedHashMap<>(); // resolution and file size

    /**
     * -1 stays in these fields until they are set.
     */
    public long endOffset = -1;
    public long duration = -1;
    public long offset = -1;
    public int releaseYear = -1;
    public boolean isComplete = false;
    public long updateAt = -1;
    public String still = "";

    public String contentProvider = "";
    public String contentAgent = "";
    public boolean offlineMode = false;
    public boolean playZone = false;
    public boolean securePlayback = false;
    public boolean isAvod = false;

    public long licenseStart = -1;
    public long licenseEnd = -1;

    public long publishTime = -1;

    // 進度條
    public int progress = 0;

    // 下架日期
    public long expiredAt = 0;

    public String defaultSubtitle = "";
    public String embeddedSubtitle = "";

    public String thumbnailUrl = "";
    public String thumbnailSmallUrl = "";

    public LinkedHashMap<String, String> subtitleUrls = new LinkedHashMap<>();

    public Profile dashProfile = Profile.NOT_DEFINED;

    public boolean allowFreeTrialWatch = true;
    public ArrayList<String> audioList = new ArrayList<>();

    /**
     * Maps the resolution number to its JSON key such as "720p", then stores the value only when
     * it is positive.
     */
    private void readSize (JSONObject jsonObject, int resolution) {
        String key = "";
        switch (resolution) {
            case 240:
                key = "240p";
                break;
            case 360:
                key = "360p";
                break;
            case 480:
                key = "480p";
                break;
            case 720:
                key = "720p";
                break;
            case 1080:
                key = "1080p";
                break;
        }

        // Integer division by 8: 8000 becomes 1000, while any value from 1 to 7, or a missing key,
        // gives 0 and nothing is stored.
        long size = jsonObject.optLong(key, 0) / 8;

        if (size > 0) {
            sizes.put(resolution, size);
            originSizes.put(resolution, size);
        }
    }

    private void parseSize (JSONObject sizesJson) {
        readSize(sizesJson, 240);
        readSize(sizesJson, 360);
        readSize(sizesJson, 480);
        readSize(sizesJson, 720);
        readSize(sizesJson, 1080);
    }

    /**
     * FREE_TRIAL is refused whenever allowFreeTrialWatch is false, even for AVOD episodes.
     * Otherwise roles at or after FREE_TRIAL in enum order may play, and earlier roles only when
     * isAvod is true.
     */
    public boolean canPlayback(User.Role role) {
        return !(role == User.Role.FREE_TRIAL && !allowFreeTrialWatch) &&
                (role.ordinal() >= User.Role.FREE_TRIAL.ordinal() || isAvod);
    }

    public float getProgress() {
        // offset 30000 with duration 60000 gives 0.5, and an offset past the duration is capped at
        // 1.
        return Math.min((float)offset / (float)duration, 1f);
    }

    public Episode() {

    }

    /**
     * Fields absent from the JSON keep their defaults unless a line below sets them from an opt*
     * default.
     */
    public Episode(JSONObject json) {
        id = JsonUtils.getString(json, "id");
        name = JsonUtils.getString(json, "title");
        serialName = JsonUtils.getString(json, "series_title");

        releaseYear = json.optInt("release_year", -1);
        endOffset = json.optLong("end_offset") * 1000;

        JSONObject lastPlayed = json.optJSONObject("last_played");
        if (lastPlayed != null) {
            // "last_played_offset" is preferred when present; otherwise "offset" is used.
            String key = lastPlayed.has("last_played_offset") ? "last_played_offset" : "offset";
            offset = lastPlayed.optLong(key) * 1000;
            isComplete = lastPlayed.optBoolean("is_complete", false);
            updateAt = lastPlayed.optLong("updated_at") * 1000;
        }

        // A missing duration becomes -1 × 1000 = -1000 rather than -1, and a missing end_offset
        // becomes 0.
        duration = json.optLong("duration", -1) * 1000;
        still = json.optString("still", "");

        JSONObject mezzaninesJson = json.optJSONObject("mezzanines");

        if (mezzaninesJson != null) {

            JSONObject dash = mezzaninesJson.optJSONObject("dash");
            if (dash != null) {
                dashUrl = JsonUtils.getString(dash, "uri");

                JSONObject sizesJson = dash.optJSONObject("sizes");
                if (sizesJson != null) {
                    parseSize(sizesJson);
                }
            }
        }

        contentProvider = JsonUtils.getString(json, "content_provider");
        contentAgent = JsonUtils.getString(json, "content_agent");
        offlineMode = json.optBoolean("offline_mode", false);
        playZone = json.optBoolean("play_zone", false);
        securePlayback = json.optBoolean("secure_playback", false);
        isAvod = json.optBoolean("is_avod", false);

        // Same scaling as duration: license_end 1700 gives 1700000, and a missing key gives -1000.
        licenseStart = json.optLong("license_start", -1) * 1000;
        licenseEnd = json.optLong("license_end", -1) * 1000;
        publishTime = json.optLong("publish_time", -1) * 1000;

        // 參數冠名，實際功能為可否試看
        allowFreeTrialWatch = json.optBoolean("free_trial", true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.serialName);
        dest.writeString(this.dashUrl);
        dest.writeSerializable(this.sizes);
        dest.writeSerializable(this.originSizes);
        dest.writeLong(this.endOffset);
        dest.writeLong(this.duration);
        dest.writeLong(this.offset);
        dest.writeInt(this.releaseYear);
        dest.writeByte(this.isComplete ? (byte) 1 : (byte) 0);
        dest.writeLong(this.updateAt);
        dest.writeString(this.still);
        dest.writeString(this.contentProvider);
        dest.writeString(this.contentAgent);
        dest.writeByte(this.offlineMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.playZone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.securePlayback ? (byte) 1 : (byte) 0);
        dest.writeInt(this.progress);
        dest.writeLong(this.expiredAt);
        dest.writeString(this.defaultSubtitle);
        dest.writeString(this.embeddedSubtitle);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.thumbnailSmallUrl);
        dest.writeSerializable(this.subtitleUrls);
        // A null profile is written as -1 and restored as null; otherwise its ordinal is written.
        dest.writeInt(this.dashProfile == null ? -1 : this.dashProfile.ordinal());
        dest.writeByte(this.isAvod ? (byte) 1 : (byte) 0);
        dest.writeLong(this.licenseStart);
        dest.writeLong(this.licenseEnd);
        dest.writeLong(this.publishTime);
        dest.writeByte(allowFreeTrialWatch ? (byte)1 : (byte)0);
        dest.writeList(audioList);
    }

    protected Episode(Parcel in) {
        // Each restored string is interned, so equal values from many parcels share one instance.
        this.id = in.readString().intern();
        this.name = in.readString().intern();
        this.serialName = in.readString().intern();
        this.dashUrl = in.readString().intern();
        this.sizes = (LinkedHashMap<Integer, Long>) in.readSerializable();
        this.originSizes = (LinkedHashMap<Integer, Long>) in.readSerializable();
        this.endOffset = in.readLong();
        this.duration = in.readLong();
        this.offset = in.readLong();
        this.releaseYear = in.readInt();
        this.isComplete = in.readByte() != 0;
        this.updateAt = in.readLong();
        this.still = in.readString().intern();
        this.contentProvider = in.readString().intern();
        this.contentAgent = in.readString().intern();
        this.offlineMode = in.readByte() != 0;
        this.playZone = in.readByte() != 0;
        this.securePlayback = in.readByte() != 0;
        this.progress = in.readInt();
        this.expiredAt = in.readLong();
        this.defaultSubtitle = in.readString().intern();
        this.embeddedSubtitle = in.readString().intern();
        this.thumbnailUrl = in.readString().intern();
        this.thumbnailSmallUrl = in.readString().intern();
        this.subtitleUrls = (LinkedHashMap<String, String>) in.readSerializable();
        int tmpDashProfile = in.readInt();
        // The ordinal indexes Profile.values(), so a value outside the current enum would throw
        // here.
        this.dashProfile = tmpDashProfile == -1 ? null : Profile.values()[tmpDashProfile];
        this.isAvod = in.readByte() != 0;
        this.licenseStart = in.readLong();
        this.licenseEnd = in.readLong();
        this.publishTime = in.readLong();
        this.allowFreeTrialWatch = in.readByte() != 0;
        // readList appends into the already-created empty list instead of replacing it.
        in.readList(this.audioList, String.class.getClassLoader());
    }

    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
