/*
 * Holds the full detail of a title: people, genres, years, ratings, serials of episodes, the
 * user's favourite flag and rating, the last played episode, a description and an OST. The JSON
 * constructor runs `parseDetail` first, which calls the base parse and then fills the serials.
 * After that come user actions, description, the last played episode and the OST.
 * `parseLastPlayed` needs the serials already in place so that it can swap the stored episode.
 * `writeToParcel` writes the base fields and then these fields in a fixed order, and the Parcel
 * constructor reads them back in that same order.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import app.media.EpisodeLocator;
import app.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class Title extends TitleCompact {
    @SerializedName("title_parent") public String parentTitleId = "";
    @SerializedName("title_aliases") public ArrayList<String> aliases = new ArrayList<>();
    /**
     * -1 marks a value that was not given; `parseDetail` reads each of these four numbers with -1
     * as the fallback.
     */
    @SerializedName("release_year") public int releaseYear = -1;
    @SerializedName("end_year") public int endYear = -1;
    @SerializedName("rating") public int rating = -1;
    @SerializedName("user_rating_count") public int userRatingCount = -1;

    @SerializedName("themes") public ArrayList<Collection> themes = new ArrayList<>();
    @SerializedName("casts") public ArrayList<Artist> casts = new ArrayList<>();
    @SerializedName("directors") public ArrayList<Artist> directors = new ArrayList<>();
    @SerializedName("writers") public ArrayList<Artist> writers = new ArrayList<>();
    @SerializedName("producers") public ArrayList<Artist> producers = new ArrayList<>();
    @SerializedName("genres") public ArrayList<Genre> genres = new ArrayList<>();
    @SerializedName("tags") public ArrayList<Collection> tags = new ArrayList<>();
    /**
     * Filled from the "live" array for LIVE titles and from "series" for all others. Each Serial
     * holds its own episode list, and the lookup helpers below walk these lists in order.
     */
    @SerializedName("series") public ArrayList<Serial> serials = new ArrayList<>();

    /**
     * Null unless the JSON has a "title_extra" object; when it does, only the id of this nested
     * Title is set.
     */
    @SerializedName("title_extra") public Title extra;

    @SerializedName("content_agents") public ArrayList<Collection> contentAgents = new ArrayList<>();
    @SerializedName("content_providers") public ArrayList<Collection> contentProviders = new ArrayList<>();
    @SerializedName("copyright") public String copyRight = "";
    @SerializedName("country") public Collection country = new Collection();

    // user_actions
    public boolean isFavorite = false;
    /**
     * Stays 0 when the JSON has no "user_actions" object or that object has no "rating" key.
     */
    public int currentUserRating = 0;

    /**
     * An empty Episode until a "last_played_episode" object is parsed, so callers get an object
     * rather than null after JSON parsing.
     */
    public Episode lastPlayed = new Episode();

    public String description = "";
    public OST ost = new OST();

    public ArrayList<Title> relatedTitles = new ArrayList<>();

    public boolean reverseDisplayOrder = false;

    public Title() { }

    // ================================================================================
    // utilities
    // ================================================================================
    public ArrayList<String> getAllEpisodeIds() {
        // Flattens the ids in serial order and then episode order, keeping duplicates; for
        // example, serials holding episodes [a, b] and [c] give [a, b, c]. The result is empty
        // when there are no serials.
        ArrayList<String> episodeIdList = new ArrayList<>();
        for (Serial serial : this.serials) {
            for (Episode episode : serial.episodes) {
                episodeIdList.add(episode.id);
            }
        }
        return episodeIdList;
    }

    /**
     * Linear search across all serials that returns the first episode whose id matches, or null
     * when none matches. `episodeId` must not be null, because `equals` is called on it.
     */
    public Episode getEpisodeById(String episodeId) {
        for (Serial serial : this.serials) {
            for (Episode episode : serial.episodes) {
                if (episodeId.equals(episode.id)) {
                    return episode;
                }
            }
        }
        return null;
    }

    public boolean hasFirstEpisode() {
        // Only the first serial is checked: the result is true when it has at least one episode,
        // even if later serials are empty, and false if it has none.
        if (this.serials.isEmpty()) { return false; }
        return !this.serials.get(0).episodes.isEmpty();
    }

    // ================================================================================
    // data parse
    // ================================================================================
    private void parseDescription(JSONObject jsonObject) {
        // The text shown as the description comes from the "subtitle" key; it is an empty string
        // when the key is missing.
        this.description = jsonObject.optString("subtitle", "");
    }

    private void parseLastPlayed(JSONObject jsonObject) {
        // Without this object, `lastPlayed` keeps its empty Episode and the serials are left
        // untouched.
        JSONObject lastPlayedJson = jsonObject.optJSONObject("last_played_episode");
        if (lastPlayedJson != null) {
            this.lastPlayed = new Episode(lastPlayedJson);
            // update episode info to match the last played episode
            if (this.serials != null && !this.serials.isEmpty()) {
                EpisodeLocator episodeLocator = new EpisodeLocator(this, this.lastPlayed);
                // An episode that is in none of the serials (indices -1) leaves the list as it is.
                if (episodeLocator.isFound()) {
                    Serial targetSerial = this.serials.get(episodeLocator.getSerialIndex());
                    Episode targetEpisode = targetSerial.episodes.get(episodeLocator.getEpisodeIndex());
                    // Swaps in the episode only when the ids match. After the swap, the serial
                    // list and `lastPlayed` refer to the same Episode object, so a change made
                    // through either one shows in both.
                    if (this.lastPlayed.id.equals(targetEpisode.id)) {
                        targetSerial.episodes.set(episodeLocator.getEpisodeIndex(), this.lastPlayed);
                    }
                }
            }
        }
    }

    private void parseUserAction(JSONObject jsonObject) {
        JSONObject userActionJson = jsonObject.optJSONObject("user_actions");
        if (userActionJson != null) {
            // `optBoolean` and `optInt` fall back to false and 0 when these keys are missing.
            this.isFavorite = userActionJson.optBoolean("is_favorite");
            this.currentUserRating = userActionJson.optInt("rating");
        }
    }

    private void parseRelatedMedia(JSONObject jsonObject) {
        JSONObject ostJson = jsonObject.optJSONObject("ost");
        // Without an "ost" object, `ost` keeps the empty OST from the field initialiser.
        if (ostJson != null) {
            this.ost = new OST(ostJson);
        }
    }

    @Override
    protected void parseDetail(JSONObject jsonObject) {
        // Runs the base class parse first; the rest of this method fills only the fields declared
        // here.
        super.parseDetail(jsonObject);

        JSONObject parentTitleJson = jsonObject.optJSONObject("title_parent");
        if (parentTitleJson != null) {
            // Only the parent's id is kept. The field stays at its empty default when there is no
            // "title_parent" object.
            this.parentTitleId = JsonUtils.getString(parentTitleJson, "id");
        }
        this.releaseYear = jsonObject.optInt("release_year", -1);
        this.endYear = jsonObject.optInt("end_year", -1);
        // Each `getList` call replaces the whole list rather than adding to the default empty one.
        this.aliases = JsonUtils.getList(jsonObject, "title_aliases", String.class);

        this.contentAgents = JsonUtils.getList(jsonObject, "content_agents", Collection.class);
        this.contentProviders = JsonUtils.getList(jsonObject, "content_providers", Collection.class);
        this.copyRight = JsonUtils.getString(jsonObject, "copyright");

        JSONObject countryJson = jsonObject.optJSONObject("country");
        if (countryJson != null) {
            // `country` keeps its empty Collection when the JSON has no "country" object.
            this.country = new Collection(countryJson);
        }

        this.rating = jsonObject.optInt("rating", -1);
        this.userRatingCount = jsonObject.optInt("user_rating_count", -1);

        this.casts = JsonUtils.getList(jsonObject, "casts", Artist.class);
        this.directors = JsonUtils.getList(jsonObject, "directors", Artist.class);
        this.writers = JsonUtils.getList(jsonObject, "writers", Artist.class);
        this.producers = JsonUtils.getList(jsonObject, "producers", Artist.class);

        this.themes = JsonUtils.getList(jsonObject, "themes", Collection.class);
        this.genres = JsonUtils.getList(jsonObject, "genres", Genre.class);
        this.tags = JsonUtils.getList(jsonObject, "tags", Collection.class);

        // LIVE titles keep their serials under the "live" key and all other types under "series".
        // Either way the result ends up in the same field, so the episode helpers work for both.
        if (this.getType() == Type.LIVE) {
            this.serials = JsonUtils.getList(jsonObject, "live", Serial.class);
        } else {
            this.serials = JsonUtils.getList(jsonObject, "series", Serial.class);
        }

        JSONObject extraJson = jsonObject.optJSONObject("title_extra");
        if (extraJson != null) {
            // A bare Title is made here, and only its id is set; its other fields keep their
            // defaults.
            this.extra = new Title();
            this.extra.setId(JsonUtils.getString(extraJson, "id"));
        }

        // False when the key is missing.
        this.reverseDisplayOrder = jsonObject.optBoolean("reverse_display_order");
    }

    // ================================================================================
    // Instance Creation
    // ================================================================================
    public Title(JSONObject jsonObject) {
        // `parseDetail` must run before `parseLastPlayed`, because the last-played step looks up
        // the episode in the serials this call fills.
        this.parseDetail(jsonObject);

        this.parseUserAction(jsonObject);
        this.parseDescription(jsonObject);
        this.parseLastPlayed(jsonObject);
        this.parseRelatedMedia(jsonObject);
    }

    // ================================================================================
    // Overrides from android.os.Parcelable
    // ================================================================================
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class fields go first; the Parcel constructor calls `super(in)` before reading,
        // so both sides must keep this order.
        super.writeToParcel(dest, flags);

        dest.writeString(this.parentTitleId);
        dest.writeInt(this.releaseYear);
        dest.writeInt(this.endYear);
        dest.writeInt(this.rating);
        dest.writeInt(this.userRatingCount);
        dest.writeStringList(this.aliases);

        // `writeList` stores each element with its type, which lets `readList` rebuild the
        // elements with the given class loader.
        dest.writeList(this.themes);
        dest.writeList(this.casts);
        dest.writeList(this.directors);
        dest.writeList(this.writers);
        dest.writeList(this.producers);
        dest.writeList(this.genres);
        dest.writeList(this.tags);
        dest.writeList(this.serials);
        // `extra` may be null; `writeParcelable` records the null, and `readParcelable` then gives
        // null back.
        dest.writeParcelable(this.extra, flags);

        dest.writeList(this.contentAgents);
        dest.writeList(this.contentProviders);
        dest.writeString(this.copyRight);
        dest.writeParcelable(this.country, flags);

        // The booleans are stored as one byte each, 1 or 0, and read back as true for any non-zero
        // byte.
        dest.writeByte((byte) (this.isFavorite ? 1 : 0));
        dest.writeInt(this.currentUserRating);

        dest.writeParcelable(this.lastPlayed, flags);
        dest.writeString(this.description);
        dest.writeParcelable(this.ost, flags);

        // Last value written; it must also be the last one read in the Parcel constructor.
        dest.writeByte((byte) (this.reverseDisplayOrder ? 1 : 0));
    }

    @Override
    public Title clone() throws CloneNotSupportedException {
        return (Title)super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Title(Parcel in) {
        super(in);

        String tmp;
        // A null string read back becomes an empty string; any other string is interned, so equal
        // values share one instance.
        tmp = in.readString();
        this.parentTitleId = tmp != null ? tmp.intern() : "";
        this.releaseYear = in.readInt();
        this.endYear = in.readInt();
        this.rating = in.readInt();
        this.userRatingCount = in.readInt();
        // By this point the field initialisers have already run after `super(in)`, so these lists
        // exist and start empty. `readStringList` and `readList` fill them in place.
        in.readStringList(this.aliases);

        in.readList(this.themes, Collection.class.getClassLoader());
        in.readList(this.casts, Artist.class.getClassLoader());
        in.readList(this.directors, Artist.class.getClassLoader());
        in.readList(this.writers, Artist.class.getClassLoader());
        in.readList(this.producers, Artist.class.getClassLoader());
        in.readList(this.genres, Genre.class.getClassLoader());
        in.readList(this.tags, Collection.class.getClassLoader());
        in.readList(this.serials, Serial.class.getClassLoader());
        // Gives null when `extra` was null at write time.
        this.extra = in.readParcelable(Title.class.getClassLoader());

        in.readList(this.contentAgents, Collection.class.getClassLoader());
        in.readList(this.contentProviders, Collection.class.getClassLoader());
        tmp = in.readString();
        this.copyRight = tmp != null ? tmp.intern() : "";
        this.country = in.readParcelable(Collection.class.getClassLoader());

        this.isFavorite = in.readByte() != 0;
        this.currentUserRating = in.readInt();

        // Restores the object written last in `writeToParcel`. It is not put back into the serial
        // lists, so after unparcelling it is a separate object from the matching episode there.
        this.lastPlayed = in.readParcelable(Episode.class.getClassLoader());
        tmp = in.readString();
        this.description = tmp != null ? tmp.intern() : "";
        this.ost = in.readParcelable(OST.class.getClassLoader());

        this.reverseDisplayOrder = in.readByte() != 0;
    }

    /**
     * Rebuilds Titles from a Parcel by calling the protected Parcel constructor.
     */
    public static final Creator<Title> CREATOR = new Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel source) {
            return new Title(source);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}
