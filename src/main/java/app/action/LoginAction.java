/*
 * Opens LoginActivity with this action attached as an extra, keyed by the class name, either as a
 * plain start or for a result. Before either start, it calls flush on each registered Flushable in
 * the order they were added. Only flag, sourceCode and message are written to the Parcel, so a
 * copy rebuilt from one starts with the empty callback list from the field initializer.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import analytics.Flushable;

import com.belvodex.kktv.ui.page.activity.LoginActivity;

import java.util.ArrayList;

public class LoginAction extends LaunchAction {
    public static int requestCodeA = 1007;
    public static int requestCodeB = 1008;
    public static int requestCodeC = 1009;
    //上一頁代稱
    private int sourceCode = -1;
    //是否直接持續
    private boolean flag = false;
    private String message = "";
    private ArrayList<Flushable> callbacks = new ArrayList<>();

    public static final Parcelable.Creator<LoginAction> CREATOR = new Parcelable.Creator<LoginAction>() {
        @Override
        public LoginAction createFromParcel(Parcel source) {
            return new LoginAction(source);
        }

        @Override
        public LoginAction[] newArray(int size) {
            return new LoginAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        for (Flushable callback : callbacks) {
            callback.flush();
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginAction.class.getName(), this);
        context.startActivity(intent);
    }

    /**
     * Returns this so calls can be chained: new LoginAction().addCallback(a).addCallback(b)
     * flushes a and then b at launch.
     */
    public LoginAction addCallback(Flushable callback) {
        callbacks.add(callback);
        return this;
    }

    /**
     * Works like launch, but it needs an Activity so that the result returns to that activity's
     * onActivityResult tagged with requestCode.
     */
    public void launchForResult(Activity activity, int requestCode) {
        for (Flushable callback : callbacks) {
            callback.flush();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginAction.class.getName(), this);
        activity.startActivityForResult(intent, requestCode);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor reads these fields back in this same order (flag byte, sourceCode int,
        // message string), so any change here must be made there too.
        dest.writeByte(this.flag ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sourceCode);
        dest.writeString(this.message);
    }

    public LoginAction() {
    }

    protected LoginAction(Parcel in) {
        this.flag = in.readByte() == 1;
        this.sourceCode = in.readInt();
        this.message = in.readString();
    }
}
