package unnamed;

/**
 * What LicenseManager tells its observers: type 1 when the session (account) changed, type 2
 * when the licence state of the same account changed.
 */
public class LicenseEvent {
    private final int type;

    public LicenseEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
