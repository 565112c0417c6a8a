/*
 * Immutable value holding a product id and start and end times as longs. AutoValue generates the
 * implementation and its builder, and builder() returns that builder.
 */
package unnamed;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Product {

	public static Builder builder() {
		return new AutoValue_Product.Builder();
	}

	public abstract String getProductId();
	public abstract long getStartTime();
	public abstract long getEndTime();

	@AutoValue.Builder
	public abstract static class Builder {

		public abstract Builder setProductId(String productId);
		public abstract Builder setStartTime(long startTime);
		public abstract Builder setEndTime(long endTime);

		public abstract Product build();
	}
}
