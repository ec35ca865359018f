package billing;

import androidx.annotation.NonNull;

/** Listener interface for the results of acknowledging purchases. */
public interface AcknowledgeListener {
  /**
   * Callback to receive result of processing an acknowledgement.
   *
   * @param result BillingResult of the response of acknowledging the purchase.
   */
  void onResult(@NonNull com.android.billingclient.api.BillingResult result);
}
