/*
 * Pairs a billing response code with an optional debug message, both fixed at construction.
 */
package billing;

import androidx.annotation.Nullable;

public final class BillingError {
  @Nullable private final String debugMessage;
  private final int responseCode;

  public BillingError(int responseCode, @Nullable String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }
}
