/*
 * Wraps one JSONObject: get and put move PermanentItems in and out by their type's key, and
 * toString gives the text that the String constructor parses back.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The document PermanentJsonStore saves: one JSON object holding each item under its type's key.
 */
public class PermanentJson {
    public final JSONObject items;

    public PermanentJson() {
        this.items = new JSONObject();
    }

    public PermanentJson(String json) throws JSONException {
        this.items = new JSONObject(json);
    }

    public PermanentItem get(PermanentItem.Type type) {
        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // so either case reads as no item.
        JSONObject value = items.optJSONObject(type.key);
        return value == null ? null : new PermanentItem(type, value);
    }

    public void put(PermanentItem item) {
        try {
            items.put(item.type.key, item.value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void remove(PermanentItem.Type type) {
        items.remove(type.key);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
