package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;

/**
 * Sent by PurchaseManager when something became readable: the magazine, or null for a
 * subscription or a set of products.
 */
public class UnlockEvent {
    public enum Type {
        FreeIssueUnlocked, IssueAlreadyUnlocked, PayedIssueUnlocked, PayedSubscriptionUnlocked,
        PendingIssueUnlocked, PendingProductsUnlocked, PendingSubscriptionUnlocked
    }

    private final Type type;
    private final Magazine magazine;

    public UnlockEvent(Type type, Magazine magazine) {
        this.type = type;
        this.magazine = magazine;
    }

    public Type getType() {
        return type;
    }

    public Magazine getMagazine() {
        return magazine;
    }
}
