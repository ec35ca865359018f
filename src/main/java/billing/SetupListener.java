package billing;

import androidx.annotation.NonNull;

/** A listener to be notified when the billing client is set up or disconnected. */
public interface SetupListener {

  /**
   * Callback to be executed when the billing client is finished setting up.
   *
   * @param result The BillingResult of setup request.
   */
  void onSetupFinished(@NonNull com.android.billingclient.api.BillingResult result);

  /** Callback executed when the billing service is disconnected. */
  void onBillingServiceDisconnected();
}
