package billing;

import androidx.annotation.NonNull;

/** Params holding a product type. */
public final class ProductTypeSpec {

  private final String productType;

  private ProductTypeSpec(Builder builder) {
    // Reads the type once, so later builder changes do not affect this instance.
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

  /** Builder class to construct ProductTypeSpec. */
  public static class Builder {

    private Builder() {}

    private String productType;

    /** Sets the product type. */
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
     * Returns ProductTypeSpec object.
     *
     * @throws IllegalArgumentException if required parameters are not set.
     * @return ProductTypeSpec object.
     */
    @NonNull
    public ProductTypeSpec build() {
      // Only null is rejected; any other string, even an empty one, is accepted.
      if (productType == null) {
        throw new IllegalArgumentException("Product type must be set");
      }
      return new ProductTypeSpec(this);
    }
  }
}
