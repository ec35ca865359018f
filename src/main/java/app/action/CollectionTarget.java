/*
 * Sends a collection page request to the home screen. launch builds the collection deep link from
 * collectionId and starts MainActivity with that link as data and the whole target, parcelled, as
 * an extra under its class name. The parcel carries the id, keyword, sort type, filter, referrer
 * and the two flags in a fixed order, and the Parcel constructor reads them back in that same
 * order. The setters return this, so a target is built in one chained expression before launch.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.CollectionViewedEvent;

import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.Filter;
import com.belvodex.kktv.ui.page.activity.MainActivity;

/**
 * Opens a collection page (a genre, cast member, tag, ...) through the home screen's collection
 * deep link https://<deep_link_host>/collection/<id>. CollectionFragment reads the same target.
 */
public class CollectionTarget extends LaunchAction {
    /**
     * The id becomes the last path segment of the deep link that launch builds.
     */
    private String collectionId = "";
    private String keyword = "";
    /**
     * May be null. It travels in the parcel as -1.
     */
    private CollectionViewedEvent.CollectionType sortType;
    private Filter filter;
    private String referrer = "";
    private boolean restricted = false;
    private boolean enabled = true;

    public static final Parcelable.Creator<CollectionTarget> CREATOR = new Parcelable.Creator<CollectionTarget>() {
        @Override
        public CollectionTarget createFromParcel(Parcel source) {
            return new CollectionTarget(source);
        }

        @Override
        public CollectionTarget[] newArray(int size) {
            return new CollectionTarget[size];
        }
    };

    public CollectionTarget() {
    }

    public String getCollectionId() {
        return collectionId;
    }

    public CollectionTarget setCollectionId(String collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    public String getKeyword() {
        return keyword;
    }

    public CollectionTarget setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public CollectionViewedEvent.CollectionType getSortType() {
        return sortType;
    }

    public CollectionTarget setSortType(CollectionViewedEvent.CollectionType sortType) {
        this.sortType = sortType;
        return this;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getReferrer() {
        return referrer;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void launch(Context context) {
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority(context.getString(R.string.deep_link_host))
                .appendPath("collection")
                .appendPath(collectionId)
                .build();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(uri);
        // The link holds only the id, so the keyword, sort type, filter and flags reach the
        // receiving screen only through this extra.
        intent.putExtra(CollectionTarget.class.getName(), this);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.collectionId);
        dest.writeString(this.keyword);
        // An enum is written as its ordinal, with -1 for null. The ordinal only has meaning
        // against the CollectionType constant order that reads it back.
        dest.writeInt(this.sortType == null ? -1 : this.sortType.ordinal());
        dest.writeParcelable(this.filter, flags);
        dest.writeString(this.referrer);
        // Each boolean is one byte, 1 for true and 0 for false. Reading treats any nonzero byte as
        // true.
        dest.writeByte(this.restricted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    protected CollectionTarget(Parcel in) {
        this.collectionId = in.readString();
        this.keyword = in.readString();
        int tmp = in.readInt();
        // For example, 2 reads back as values()[2], the third constant, and -1 gives null.
        this.sortType = tmp == -1 ? null : CollectionViewedEvent.CollectionType.values()[tmp];
        // Filter's class loader lets the parcel find the Filter type when it rebuilds the object.
        this.filter = in.readParcelable(Filter.class.getClassLoader());
        this.referrer = in.readString();
        this.restricted = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
    }
}
