/*
 * Opens the membership upgrade page, either plainly or for a result. Both ways go through
 * createIntent, which records a payment-plans-viewed event with the stored position before it
 * builds the intent. The target parcels only position, as an ordinal with -1 for null.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.AccountEvents;

import com.belvodex.kktv.ui.page.activity.MembershipUpgradeActivity;

/**
 * Opens the membership upgrade plans; position is where the upgrade was asked for.
 */
public class MembershipUpgradeTarget extends LaunchAction {
    private AccountEvents.PageSource position;

    public static final Parcelable.Creator<MembershipUpgradeTarget> CREATOR = new Parcelable.Creator<MembershipUpgradeTarget>() {
        @Override
        public MembershipUpgradeTarget createFromParcel(Parcel source) {
            return new MembershipUpgradeTarget(source);
        }

        @Override
        public MembershipUpgradeTarget[] newArray(int size) {
            return new MembershipUpgradeTarget[size];
        }
    };

    public MembershipUpgradeTarget() {
    }

    public MembershipUpgradeTarget setPosition(AccountEvents.PageSource position) {
        this.position = position;
        return this;
    }

    @Override
    public void launch(Context context) {
        // Builds the same intent as launchForResult, but no outcome comes back.
        context.startActivity(createIntent(context));
    }

    /**
     * The upgrade page's outcome comes back to the activity under requestCode.
     */
    public void launchForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(activity), requestCode);
    }

    /**
     * The event is recorded on each call to launch or launchForResult, before startActivity runs,
     * so it is sent even if the page does not open.
     */
    private Intent createIntent(Context context) {
        // The event is recorded before the page starts, as PaymentAction does.
        new AccountEvents().paymentPlansViewed(position);
        Intent intent = new Intent(context, MembershipUpgradeActivity.class);
        intent.putExtra(MembershipUpgradeTarget.class.getName(), this);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, a position with ordinal 3 is written as 3 and read back as values()[3]. An
        // unset position writes -1 and reads back as null.
        dest.writeInt(this.position == null ? -1 : this.position.ordinal());
    }

    protected MembershipUpgradeTarget(Parcel in) {
        int tmpPosition = in.readInt();
        this.position = tmpPosition == -1 ? null : AccountEvents.PageSource.values()[tmpPosition];
    }
}
