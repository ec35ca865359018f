/*
 * Hands a title to DisallowPlayActivity. launch starts that activity with the whole target as an
 * extra under its class name, and the title is the only field that goes into the parcel.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.ui.page.activity.DisallowPlayActivity;

/**
 * Opens the page that asks a guest to sign in before playing an episode of the title.
 */
public class DisallowPlayTarget extends LaunchAction {
    /**
     * May be null. writeParcelable then writes a null marker and the Parcel constructor reads back
     * null.
     */
    private Title title;

    public static final Parcelable.Creator<DisallowPlayTarget> CREATOR = new Parcelable.Creator<DisallowPlayTarget>() {
        @Override
        public DisallowPlayTarget createFromParcel(Parcel source) {
            return new DisallowPlayTarget(source);
        }

        @Override
        public DisallowPlayTarget[] newArray(int size) {
            return new DisallowPlayTarget[size];
        }
    };

    public DisallowPlayTarget() {
    }

    public Title getTitle() {
        return title;
    }

    public DisallowPlayTarget setTitle(Title title) {
        this.title = title;
        return this;
    }

    @Override
    public void launch(Context context) {
        Intent intent = new Intent(context, DisallowPlayActivity.class);
        // The receiving activity finds the target by this class-name key, so both sides must use
        // the same key.
        intent.putExtra(DisallowPlayTarget.class.getName(), this);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.title, flags);
    }

    protected DisallowPlayTarget(Parcel in) {
        // Title's class loader is needed to rebuild the parcelled title.
        this.title = in.readParcelable(Title.class.getClassLoader());
    }
}
