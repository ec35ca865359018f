package billing;

import androidx.annotation.NonNull;

/** Params holding the purchase token of a purchase to consume. */
public final class ConsumeParams {

  private String purchaseToken;

  /**
   * Private, so instances come only from Builder.build, which guarantees the token is not null.
   */
  private ConsumeParams() {}

  /** Returns the builder to construct the params. */
  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  /** Returns the purchase token. */
  @NonNull
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /** Builder to construct the params. */
  public static final class Builder {
    private Builder() {}

    private String purchaseToken;

    /** Sets the mandatory purchase token. */
    @NonNull
    public Builder setPurchaseToken(@NonNull String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /** Creates the ConsumeParams. */
    @NonNull
    public ConsumeParams build() {
      // Only null is rejected; an empty string passes. The check runs in build, so
      // setPurchaseToken itself never fails.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      ConsumeParams consumePurchaseParams = new ConsumeParams();
      consumePurchaseParams.purchaseToken = this.purchaseToken;
      return consumePurchaseParams;
    }
  }
}
