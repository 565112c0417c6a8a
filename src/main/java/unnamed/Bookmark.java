package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The page a reader last read in an issue, one-based. Stored as JSON with the issue and sent by
 * the server with the issue.
 */
public class Bookmark {
    @Expose
    @SerializedName("page")
    private int mPage = 1;

    public Bookmark() {
    }

    public Bookmark(int page) {
        mPage = page;
    }

    /**
     * From the JSON the issue table keeps; text that does not parse leaves page 1.
     */
    public Bookmark(String json) {
        final Bookmark stored = DeviceNameFormatter.fromJson(json, Bookmark.class);
        if (stored != null)
            mPage = stored.mPage;
    }

    public int getPage() {
        return mPage;
    }
}
