package billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Listener interface for purchase updates. */
public interface PurchasesUpdatedListener {

  /**
   * Called with updated purchases. The purchases list may be null.
   *
   * @param result The BillingResult result of a purchase.
   * @param purchases The list of updated purchases.
   */
  void onPurchasesUpdated(
      @NonNull com.android.billingclient.api.BillingResult result, @Nullable List<Purchase> purchases);
}
