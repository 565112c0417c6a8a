/*
 * Carries the outcome of a purchase attempt as a PurchaseStatus. The only constructor leaves
 * products null, so getProducts returns null for every result built here.
 */
package unnamed;

import java.util.List;

/**
 * Simple feedback for purchase process
 */
public class PurchaseResult {
  public enum PurchaseStatus {
    ProductBought, PendingProductsUnlocked, ContactedGooglePlay, AboutToVerifyProduct, ErrorUnknown, ErrorAlreadyOwned, ErrorNetwork, ErrorCanceled, ErrorInvalidPurchase, ErrorVerification, ErrorSetup, ErrorInvalidNonce, ErrorGooglePlay
  }

  public final PurchaseStatus status;
  public final List<Product> products;

  public PurchaseResult(PurchaseStatus status) {
    this.status = status;
    this.products = null;
  }

  public PurchaseStatus getStatus() {
    return status;
  }

  public List<Product> getProducts() {
    return products;
  }
}
