/*
 * Sets up a customer-report or feedback page. The setters collect the report location, category,
 * title, url and info text. launch records a report event for the title at that location, then
 * opens WebViewActivity with the url under the web view's uri key and the whole target under its
 * class name. The page reads the category, title and info back through the getters. location and
 * category are parcelled as ordinals with -1 for null, then title, url and info follow in that
 * order.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.CustomerReportEvent;
import app.feedback.FeedbackCategory;

import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.ui.page.activity.WebViewActivity;

/**
 * Opens a customer-report or feedback page in the web view, carrying what the report is about:
 * where it was asked from, its category, the title and the player's info text.
 */
public class SharedLink extends LaunchAction {
    private CustomerReportEvent.ReportLocation location;
    private FeedbackCategory category;
    private Title title;
    private String url;
    /**
     * The player's info text ("full title name:..." lines) given as the extra.
     */
    private String info;

    public static final Parcelable.Creator<SharedLink> CREATOR = new Parcelable.Creator<SharedLink>() {
        @Override
        public SharedLink createFromParcel(Parcel source) {
            return new SharedLink(source);
        }

        @Override
        public SharedLink[] newArray(int size) {
            return new SharedLink[size];
        }
    };

    public SharedLink() {
    }

    public SharedLink setLocation(CustomerReportEvent.ReportLocation location) {
        this.location = location;
        return this;
    }

    public SharedLink setCategory(FeedbackCategory category) {
        this.category = category;
        return this;
    }

    /**
     * The given string is stored as info, which getInfo returns.
     */
    public SharedLink setExtra(String extra) {
        this.info = extra;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public FeedbackCategory getCategory() {
        return category;
    }

    public Title getTitle() {
        return title;
    }

    public SharedLink setTitle(Title title) {
        this.title = title;
        return this;
    }

    public SharedLink setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void launch(Context context) {
        // The event goes out before startActivity, using whatever location and title are set at
        // that moment, nulls included.
        new CustomerReportEvent().trackReportForTitle(location, title);
        Intent intent = new Intent(context, WebViewActivity.class);
        // The url travels twice: as a plain string under the web view's uri key, and inside the
        // parcelled target.
        intent.putExtra(WebViewActivity.Companion.getUriKey(), url);
        intent.putExtra(SharedLink.class.getName(), this);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.location == null ? -1 : this.location.ordinal());
        // For example, a category with ordinal 1 is written as 1 and read back as
        // FeedbackCategory.values()[1]. An unset category writes -1.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeParcelable(this.title, flags);
        // url and info are strings that may be null. writeString and readString carry null through
        // unchanged.
        dest.writeString(this.url);
        dest.writeString(this.info);
    }

    protected SharedLink(Parcel in) {
        int tmp = in.readInt();
        this.location = tmp == -1 ? null : CustomerReportEvent.ReportLocation.values()[tmp];
        tmp = in.readInt();
        this.category = tmp == -1 ? null : FeedbackCategory.values()[tmp];
        this.title = in.readParcelable(Title.class.getClassLoader());
        this.url = in.readString();
        this.info = in.readString();
    }
}
