package billing;

import androidx.annotation.NonNull;

/** Listener interface for the results of consuming purchases. */
public interface ConsumeListener {

  /**
   * Callback to receive result of processing a purchase.
   *
   * @param result Result of consuming the purchase.
   * @param purchaseToken The string that represents a purchase that is being consumed.
   */
  void onConsumeResponse(
      @NonNull com.android.billingclient.api.BillingResult result, @NonNull String purchaseToken);
}
