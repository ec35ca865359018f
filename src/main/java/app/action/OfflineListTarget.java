/*
 * launch sends the click event it was given, if any, then starts OfflineListActivity with the
 * target as an extra. Nothing is written to the parcel and CREATOR builds a blank target, so the
 * receiving side learns only that this target type was sent.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.TopLevelPageClickEvent;

import com.belvodex.kktv.ui.page.activity.OfflineListActivity;

/**
 * Opens the download list, after sending the click event it was given.
 */
public class OfflineListTarget extends LaunchAction {
    /**
     * Not parcelled, so an unparcelled copy sends no event.
     */
    private TopLevelPageClickEvent clickEvent;

    public static final Parcelable.Creator<OfflineListTarget> CREATOR = new Parcelable.Creator<OfflineListTarget>() {
        @Override
        public OfflineListTarget createFromParcel(Parcel source) {
            // Reads nothing, which matches the empty writeToParcel. Adding a parcelled field means
            // changing both sides.
            return new OfflineListTarget();
        }

        @Override
        public OfflineListTarget[] newArray(int size) {
            return new OfflineListTarget[size];
        }
    };

    public OfflineListTarget() {
    }

    /**
     * Stores the click event that launch flushes.
     */
    public OfflineListTarget setOfflineStore(TopLevelPageClickEvent clickEvent) {
        this.clickEvent = clickEvent;
        return this;
    }

    @Override
    public void launch(Context context) {
        // The event is flushed before startActivity is called.
        if (clickEvent != null) {
            clickEvent.flush();
        }
        Intent intent = new Intent(context, OfflineListActivity.class);
        intent.putExtra(OfflineListTarget.class.getName(), this);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
