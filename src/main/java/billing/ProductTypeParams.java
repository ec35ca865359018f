package billing;

import androidx.annotation.NonNull;

/** Params holding a product type. */
public final class ProductTypeParams {

  private final String productType;

  /**
   * Copies the type once, so later builder changes do not affect this instance.
   */
  private ProductTypeParams(Builder builder) {
    productType = Builder.getProductType(builder);
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  @NonNull
  public final String getProductType() {
    return productType;
  }

  /** Builder for creating an instance of `ProductTypeParams`. */
  public static class Builder {

    private Builder() {}

    private String productType;

    @NonNull
    public Builder setProductType(@NonNull String productType) {
      this.productType = productType;
      return this;
    }

    /**
     * Package-private static accessor that lets the outer constructor read the builder's field.
     */
    static String getProductType(Builder builder) {
      return builder.productType;
    }

    /**
     * Returns an instance of {@link ProductTypeParams} as configured by the {@link
     * ProductTypeParams.Builder}.
     *
     * @throws IllegalArgumentException if the product type is not set.
     */
    @NonNull
    public ProductTypeParams build() {
      // Only null is rejected; any other string, even an empty one, is accepted.
      if (productType == null) {
        throw new IllegalArgumentException("Product type must be set");
      }
      return new ProductTypeParams(this);
    }
  }
}
