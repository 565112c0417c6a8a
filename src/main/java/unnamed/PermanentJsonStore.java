/*
 * Persists PermanentItem entries as one JSON string under a single SharedPreferences key. Each
 * save or remove reads and parses the whole string, changes one entry and commits it back
 * synchronously. A missing or unparseable string reads as null.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONException;

public class PermanentJsonStore
{
    public final SharedPreferences prefs;

    public PermanentJsonStore(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }

    public boolean clear()
    {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.remove("PERMANENT_JSON");
        return edit.commit();
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    public PermanentItem loadItem(PermanentItem.Type type)
    {
        PermanentJson json = this.readJson();
        if (json == null)
        {
            return null;
        }

        return json.get(type);
    }

    /**
     * Parse errors are printed and turned into null rather than thrown.
     */
    public final PermanentJson readJson()
    {
        String jsonString = this.prefs.getString("PERMANENT_JSON", null);
        if (jsonString == null)
        {
            return null;
        }
        try
        {
            return new PermanentJson(jsonString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null item is ignored; if the stored JSON is absent or unparseable, a new document is
     * started and replaces it.
     */
    public void save(PermanentItem item)
    {
        if (item == null) return;

        PermanentJson json = this.readJson();
        if (json == null)
        {
            json = new PermanentJson();
        }

        json.put(item);
        this.writeJson(json);
    }

    /**
     * Does nothing when there is no readable stored JSON.
     */
    public void remove(PermanentItem.Type type)
    {
        PermanentJson json = readJson();
        if (json == null)
        {
            return;
        }

        json.remove(type);
        this.writeJson(json);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; a null document returns
     * false without touching preferences.
     */
    public boolean writeJson(PermanentJson json)
    {
        if (json == null) return false;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("PERMANENT_JSON", json.toString());
        return edit.commit();
    }

}
