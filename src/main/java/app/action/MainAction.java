package app.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvodex.kktv.R;
import com.belvodex.kktv.ui.page.activity.MainActivity;

public class MainAction extends LaunchAction {
    /**
     * NEW_TASK combined with CLEAR_TASK makes MainActivity the root of a freshly emptied task. The
     * value is parceled, so a restored copy keeps the same flags.
     */
    private int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    public static final Parcelable.Creator<MainAction> CREATOR = new Parcelable.Creator<MainAction>() {
        @Override
        public MainAction createFromParcel(Parcel source) {
            return new MainAction(source);
        }

        @Override
        public MainAction[] newArray(int size) {
            return new MainAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        navigate(context, MainActivity.DeepLinkHost.UNKNOWN);
    }

    public void navigate(Context context, MainActivity.DeepLinkHost deepLinkHost) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainAction.class.getName(), this);
        intent.addFlags(flags);
        if (deepLinkHost == MainActivity.DeepLinkHost.FREEZONE) {
            intent.setData(Uri.parse(context.getString(R.string.scheme) + "://" + context.getString(R.string.freezone_host)));
        } else if (deepLinkHost == MainActivity.DeepLinkHost.FEATURED) {
            intent.setData(Uri.parse(context.getString(R.string.scheme) + "://" + context.getString(R.string.featured_host)));
        } else if (deepLinkHost == MainActivity.DeepLinkHost.SEARCH) {
            intent.setData(Uri.parse(context.getString(R.string.scheme) + "://" + context.getString(R.string.search_host)));
        } else if (deepLinkHost == MainActivity.DeepLinkHost.SETTING) {
            intent.setData(Uri.parse(context.getString(R.string.scheme) + "://" + context.getString(R.string.setting_host)));
        } else if (deepLinkHost == MainActivity.DeepLinkHost.MY) {
            intent.setData(Uri.parse(context.getString(R.string.scheme) + "://" + context.getString(R.string.my_host)));
        }
        // resolveActivity returns null when nothing can handle the intent; checking first keeps
        // startActivity from throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parameter named flags hides the field, so this.flags is needed to write the stored
        // intent flags rather than the parcel flags.
        dest.writeInt(this.flags);
    }

    public MainAction() {
    }

    private MainAction(Parcel in) {
        this.flags = in.readInt();
    }
}
