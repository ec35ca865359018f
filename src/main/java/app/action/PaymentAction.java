/*
 * Sends a payment-plans-viewed analytics event for the stored page source, then opens
 * IABPaymentActivity with this action attached as an extra under the class name. The page source
 * is parceled as its ordinal, with -1 standing for null, and restored the same way.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.analytics2.AccountEvents;

import com.belvodex.kktv.ui.page.activity.IABPaymentActivity;

public class PaymentAction extends LaunchAction {
    private AccountEvents.PageSource paymentType;

    public static final Parcelable.Creator<PaymentAction> CREATOR = new Parcelable.Creator<PaymentAction>() {
        @Override
        public PaymentAction createFromParcel(Parcel source) {
            return new PaymentAction(source);
        }

        @Override
        public PaymentAction[] newArray(int size) {
            return new PaymentAction[size];
        }
    };

    @Override
    public void launch(Context context) {
        // The event is sent before startActivity with whatever paymentType holds, which is null if
        // setPaymentType was never called.
        new AccountEvents().paymentPlansViewed(paymentType);
        Intent intent = new Intent(context, IABPaymentActivity.class);
        intent.putExtra(PaymentAction.class.getName(), this);
        context.startActivity(intent);
    }

    public PaymentAction setPaymentType(AccountEvents.PageSource paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.paymentType == null ? -1 : this.paymentType.ordinal());
    }

    public PaymentAction() {
    }

    protected PaymentAction(Parcel in) {
        int tmpPaymentType = in.readInt();
        // -1 means null; any other value indexes PageSource.values(), mirroring writeToParcel.
        this.paymentType = tmpPaymentType == -1 ? null : AccountEvents.PageSource.values()[tmpPaymentType];
    }
}
