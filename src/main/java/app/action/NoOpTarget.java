package app.action;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An action that does nothing: the default of a dialog button, or the base of an action that only
 * overrides launch.
 */
public class NoOpTarget extends LaunchAction {

    public static final Parcelable.Creator<NoOpTarget> CREATOR = new Parcelable.Creator<NoOpTarget>() {
        @Override
        public NoOpTarget createFromParcel(Parcel source) {
            return new NoOpTarget();
        }

        @Override
        public NoOpTarget[] newArray(int size) {
            return new NoOpTarget[size];
        }
    };

    public NoOpTarget() {
    }

    @Override
    public void launch(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
