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
     * The flag says whether the store is the same as before (or came from the kept copy); no
     * observer reads it.
     */
    public StoreUpdateEvent(int type, StoreObject store, boolean unchanged) {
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
