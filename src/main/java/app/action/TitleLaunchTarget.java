/*
 * launch sends up to two analytics events and then opens a title page through its deep link. The
 * click event is tracked when it is set, and the page-viewed source is tracked only when both
 * sourcePage and sourceListName are set. The ACTION_VIEW intent is limited to this app's package
 * and carries the target as an extra. When an image was given, it also carries a scale-up
 * animation from that view's bounds. If no activity in the app handles the link, the failure is
 * swallowed and nothing opens, but the events have already been sent.
 */
package app.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;

import analytics.ClickTrackable;
import app.analytics2.TitleDetailPageViewedEvent;

import com.belvodex.kktv.R;
import com.belvodex.kktv.sharelibrary.library.model.Title;

/**
 * Opens a title's page through its link https://<deep_link_host>/titles/<id>, after sending the
 * click event and the page-viewed source it was given. The page grows out of the clicked image.
 */
public class TitleLaunchTarget extends LaunchAction {
    private Title title;
    private TitleDetailPageViewedEvent.SourcePage sourcePage;
    private TitleDetailPageViewedEvent.SourceListName sourceListName;
    /**
     * The event and the image are not parcelled: an unparcelled copy only opens the page.
     */
    private ClickTrackable event;
    /**
     * A live view reference, used only for the launch animation.
     */
    private ImageView image;

    public static final Parcelable.Creator<TitleLaunchTarget> CREATOR = new Parcelable.Creator<TitleLaunchTarget>() {
        @Override
        public TitleLaunchTarget createFromParcel(Parcel source) {
            return new TitleLaunchTarget(source);
        }

        @Override
        public TitleLaunchTarget[] newArray(int size) {
            return new TitleLaunchTarget[size];
        }
    };

    public TitleLaunchTarget() {
    }

    public TitleLaunchTarget setTitle(Title title) {
        this.title = title;
        return this;
    }

    public TitleLaunchTarget setEvent(ClickTrackable event) {
        this.event = event;
        return this;
    }

    public TitleLaunchTarget setImage(ImageView image) {
        this.image = image;
        return this;
    }

    public TitleLaunchTarget setSourcePage(TitleDetailPageViewedEvent.SourcePage sourcePage) {
        this.sourcePage = sourcePage;
        return this;
    }

    public TitleLaunchTarget setSourceListName(TitleDetailPageViewedEvent.SourceListName sourceListName) {
        this.sourceListName = sourceListName;
        return this;
    }

    @Override
    public void launch(Context context) {
        if (event != null) {
            event.trackClick();
        }
        // Both values are needed. With either one null, no page-viewed event is sent.
        if (sourcePage != null && sourceListName != null) {
            new TitleDetailPageViewedEvent().setTitle(title).trackSource(sourcePage, sourceListName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder()
                .scheme("https")
                .authority(context.getString(R.string.deep_link_host))
                .appendPath("titles")
                .appendPath(title.getId())
                .build());
        // Only this app's pages are asked.
        intent.setPackage(context.getPackageName());
        intent.putExtra(TitleLaunchTarget.class.getName(), this);
        // The animation starts at the image's top-left corner (offset 0,0) and grows from its
        // current width and height. With no image, the options bundle is null and the activity
        // opens normally.
        Bundle options = image == null ? null : ActivityOptionsCompat.makeScaleUpAnimation(
                image, 0, 0, image.getWidth(), image.getHeight()).toBundle();
        // An ActivityNotFoundException is caught and ignored, so a link that no activity in this
        // package handles ends quietly.
        try {
            context.startActivity(intent, options);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.title, flags);
        dest.writeInt(this.sourcePage == null ? -1 : this.sourcePage.ordinal());
        // Only the ordinal is written. Any other state held by the enum constant is not part of
        // the parcel.
        dest.writeInt(this.sourceListName == null ? -1 : this.sourceListName.ordinal());
    }

    protected TitleLaunchTarget(Parcel in) {
        // Title's class loader is needed to rebuild the parcelled title.
        this.title = in.readParcelable(Title.class.getClassLoader());
        int tmp = in.readInt();
        this.sourcePage = tmp == -1 ? null : TitleDetailPageViewedEvent.SourcePage.values()[tmp];
        tmp = in.readInt();
        this.sourceListName = tmp == -1 ? null : TitleDetailPageViewedEvent.SourceListName.values()[tmp];
    }
}
