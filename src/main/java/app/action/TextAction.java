/*
 * Opens MainActivity with this action as an extra, and the receiver can read its text through
 * getText. The class has no setter, so the text is the empty string unless the instance was
 * rebuilt from a Parcel.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.ui.page.activity.MainActivity;

public class TextAction extends LaunchAction {
    private String text = "";

    public static final Parcelable.Creator<TextAction> CREATOR = new Parcelable.Creator<TextAction>() {
        @Override
        public TextAction createFromParcel(Parcel source) {
            return new TextAction(source);
        }

        @Override
        public TextAction[] newArray(int size) {
            return new TextAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(TextAction.class.getName(), this);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
    }

    private TextAction(Parcel in) {
        // The string is interned when read, so equal texts from separate parcels share one String
        // instance.
        this.text = in.readString().intern();
    }

    public TextAction() {
    }
}
