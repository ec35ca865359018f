package billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/** Listener for purchase history queries. */
public interface PurchaseHistoryListener {

  /**
   * @param purchaseHistoryRecords the list of purchase history records.
   */
  void onPurchaseHistoryResponse(
      @NonNull com.android.billingclient.api.BillingResult result,
      @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
