package billing;

import androidx.annotation.NonNull;

/** Params holding the purchase token of a purchase to acknowledge. */
public final class AcknowledgeParams {

  /**
   * Set only by Builder.build after its null check, so it is never null once an instance exists.
   */
  private String purchaseToken;

  // The constructor to avoid direct instantiation
  private AcknowledgeParams() {}

  /** Returns the builder to construct the params. */
  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  /** Returns a string that represents what purchase is intended to be acknowledged. */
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

    /** Creates the AcknowledgeParams. */
    @NonNull
    public AcknowledgeParams build() {
      // Only null is rejected; an empty token is accepted. Missing tokens surface here, not in
      // setPurchaseToken.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      AcknowledgeParams acknowledgePurchaseParams = new AcknowledgeParams();
      acknowledgePurchaseParams.purchaseToken = purchaseToken;
      return acknowledgePurchaseParams;
    }
  }
}
