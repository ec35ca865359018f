/*
 * Parses a featured headline from JSON into display strings, an optional trailer and a content
 * target that is either a link URI or a title. The constructor fills the plain fields first, then
 * parseContent reads "type" to set uri and title, and getContent chooses which of them to return.
 * The object also round-trips through a Parcel, where the field order in writeToParcel and in the
 * Parcel constructor must match.
 */
package com.belvodex.kktv.sharelibrary.library.model.feature;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.model.Trailer;

import app.util.JsonUtils;

import org.json.JSONObject;

public class HeadLine implements Parcelable {
    public String titleId = "";
    public String topic = "";
    public String name = "";
    public String titleName = "";
    public String summary = "";
    public String description = "";
    public String image = "";
    public String uri = "";
    public Title title = new Title();
    public Trailer trailer = new Trailer();
    public String dominantColor = "";

    public HeadLine(JSONObject obj) {
        titleId = JsonUtils.getString(obj, "title_id");
        topic = JsonUtils.getString(obj, "topic");
        // The JSON "title" key fills name and "subtitle" fills description, while "title_name"
        // feeds the Title built in parseContent.
        name = JsonUtils.getString(obj, "title");
        titleName = JsonUtils.getString(obj, "title_name");
        summary = JsonUtils.getString(obj, "summary");
        description = JsonUtils.getString(obj, "subtitle");
        image = JsonUtils.getString(obj, "image");
        JSONObject trailerObj = obj.optJSONObject("trailer");
        dominantColor = JsonUtils.getString(obj, "dominant_color");
        // Without a trailer object the default Trailer is kept, so trailer is not null here.
        if (trailerObj != null) {
            trailer = new Trailer(trailerObj);
        }
        // Runs after titleName is set, because the Title it builds takes its name from that field.
        parseContent(obj);
    }

    private void parseContent(JSONObject obj) {
        String type = JsonUtils.getString(obj, "type");
        // A missing or unknown type matches no case, leaving uri and title at their defaults.
        switch (type) {
            case "link":
                uri = JsonUtils.getString(obj, "uri");
                // a link also carries its title
            case "title":
                Title headLineTitle = new Title();
                headLineTitle.setId(JsonUtils.getString(obj, "title_id"));
                headLineTitle.setName(titleName);
                title = headLineTitle;
        }
    }

    /**
     * uri is checked first, so a link headline returns its URI String even though it also carries
     * a Title; callers must check the result's type, and a new plain Object means neither is set.
     */
    public Object getContent() {
        if (!uri.isEmpty()) {
            return uri;
        } else if (!title.getId().isEmpty()) {
            return title;
        } else {
            return new Object();
        }
    }

    public boolean hasTrailer() {
        return !trailer.id.isEmpty();
    }

    // region :: Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.titleId);
        dest.writeString(this.topic);
        dest.writeString(this.name);
        dest.writeString(this.titleName);
        dest.writeString(this.summary);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.uri);
        dest.writeParcelable(this.title, flags);
        dest.writeParcelable(this.trailer, flags);
        dest.writeString(this.dominantColor);
    }

    protected HeadLine(Parcel in) {
        this.titleId = in.readString();
        this.topic = in.readString();
        this.name = in.readString();
        this.titleName = in.readString();
        this.summary = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.uri = in.readString();
        this.title = in.readParcelable(Title.class.getClassLoader());
        this.trailer = in.readParcelable(Trailer.class.getClassLoader());
        this.dominantColor = in.readString();
    }

    public static final Parcelable.Creator<HeadLine> CREATOR = new Parcelable.Creator<HeadLine>() {
        @Override
        public HeadLine createFromParcel(Parcel source) {
            return new HeadLine(source);
        }

        @Override
        public HeadLine[] newArray(int size) {
            return new HeadLine[size];
        }
    };
    // endregion
}
