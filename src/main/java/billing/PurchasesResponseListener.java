package billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Listener interface for the results of owned-item queries. */
public interface PurchasesResponseListener {

  /** Receives the result of the query and the returned purchase list. */
  void onQueryPurchasesResponse(
      @NonNull com.android.billingclient.api.BillingResult result, @NonNull List<Purchase> purchases);
}
