package billing;

import androidx.annotation.Nullable;

import java.util.List;

/** Holds a billing result together with a possibly null list of purchases. */
public final class PurchasesResult {

  /**
   * Keeps the list reference as given, without copying it; a null list stays null, so callers of
   * getPurchases must check it.
   */
  @Nullable private final List purchases;
  private final com.android.billingclient.api.BillingResult billingResult;

  public PurchasesResult(
      com.android.billingclient.api.BillingResult billingResult, @Nullable List purchases) {
    this.purchases = purchases;
    this.billingResult = billingResult;
  }

  /** Returns the billing result. */
  public final com.android.billingclient.api.BillingResult getBillingResult() {
    return billingResult;
  }

  /** Returns the list of purchases, which may be null. */
  @Nullable
  public final List getPurchases() {
    return purchases;
  }
}
