package billing;

import androidx.annotation.NonNull;

import java.util.List;

/** Listener interface for the results of product details queries. */
public interface ProductDetailsListener {

  /**
   * Callback that notifies when a product details response has been received.
   *
   * @param result Result of the product details request.
   * @param productDetailsList The list of product details.
   */
  void onProductDetailsResponse(
      @NonNull com.android.billingclient.api.BillingResult result,
      @NonNull List<com.android.billingclient.api.ProductDetails> productDetailsList);
}
