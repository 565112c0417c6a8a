package unnamed;

import com.valnomex.whitelabel.managers.store.model.StoreObject;

/**
 * What StoreFetchManager tells its observers: type 1 a fetched store, 2 none to be had, 3 the store
 * cleared, 4 the store kept after a failed fetch.
 */
public class StoreUpdateEvent {
    private final int type;
    private final StoreObject store;

    /**
     * The flag says whether the store changed (a fetched store that differs, the kept copy loaded,
     * or the store cleared); no observer reads it.
     */
    public StoreUpdateEvent(int type, StoreObject store, boolean changed) {
        this.type = type;
        this.store = store;
    }

    public int getType() {
        return type;
    }

    public StoreObject getStore() {
        return store;
    }
}
