/*
 * Brings SplashActivity back with this action as an extra. The class has no state, so
 * writeToParcel writes nothing and the Parcel constructor reads nothing.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.ui.page.activity.SplashActivity;

public class SplashAction extends LaunchAction {

    public static final Parcelable.Creator<SplashAction> CREATOR = new Parcelable.Creator<SplashAction>() {
        @Override
        public SplashAction createFromParcel(Parcel source) {
            return new SplashAction(source);
        }

        @Override
        public SplashAction[] newArray(int size) {
            return new SplashAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(SplashAction.class.getName(), this);
        // If SplashActivity is already in the task, CLEAR_TOP finishes the activities above it
        // before it is shown, instead of stacking a second copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public SplashAction() {
    }

    private SplashAction(Parcel in) {
    }
}
