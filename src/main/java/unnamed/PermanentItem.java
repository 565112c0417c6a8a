package unnamed;

import org.json.JSONObject;

/**
 * A JSON value that PermanentJsonStore keeps under its type.
 */
public class PermanentItem {
    public final Type type;
    public final JSONObject value;

    public PermanentItem(Type type, JSONObject value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The kind of an item; its key names it in the stored document.
     */
    public static final class Type {
        public final String key;

        public Type(String key) {
            this.key = key;
        }
    }
}
