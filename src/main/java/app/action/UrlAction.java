/*
 * Opens a URL with an ACTION_VIEW intent. If one of this app's own activities can handle the link,
 * the intent is sent there; otherwise the system picks the handler. A null or empty url does
 * nothing, and an ActivityNotFoundException is swallowed. The url is the only field that is
 * parceled.
 */
package app.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class UrlAction extends LaunchAction {
    private String url;

    public static final Creator<UrlAction> CREATOR = new Creator<UrlAction>() {

        @Override
        public UrlAction createFromParcel(Parcel source) {
            return new UrlAction(source);
        }

        @Override
        public UrlAction[] newArray(int size) {
            return new UrlAction[size];
        }
    };

    protected UrlAction(Parcel in) {
        this.url = in.readString();
    }

    @Override
    public void launch(Context context) {
        // TextUtils.isEmpty treats null and the empty string alike, so an unset url launches
        // nothing.
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                List<ResolveInfo> resolveInfos =
                        context.getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
                // Prefer this app when it can handle the link itself
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // queryIntentActivities lists every matching activity. When one belongs to
                    // this package, setPackage limits the intent to this app, so a link the app
                    // declares opens in-app rather than in another handler.
                    if (resolveInfo.activityInfo.packageName
                            .equals(context.getApplicationContext().getPackageName())) {
                        intent.setPackage(context.getApplicationContext().getPackageName());
                        break;
                    }
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
    }

    public UrlAction() {
    }

    /**
     * Returns this for chaining, as in new UrlAction().setUrl(link).launch(context).
     */
    public UrlAction setUrl(String url) {
        this.url = url;
        return this;
    }
}
