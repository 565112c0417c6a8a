/*
 * Gson-mapped section record with a name, an id, a display order, text-mode article ids and an
 * update timestamp. Sections sort by order, and equality covers all five fields.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Section implements Comparable<Section> {

	@SerializedName("name")
	@Expose
	private String mName;
    @SerializedName("id")
    @Expose
    private String mId;
    @SerializedName("order")
    @Expose
    private int mOrder;
    @SerializedName("textmode_article_ids")
    @Expose
    private ArrayList<String> mTextmodeArticleIds;
    @SerializedName("update_timestamp")
    @Expose
    private String mUpdateTimestamp;

	public String getName() {

        // Null is replaced with an empty string and stored, so this getter never returns null;
        // because equals compares the raw fields, calling it turns a null name into a value that
        // no longer matches a copy still holding null.
        if (mName == null)
            mName = "";

		return mName;
	}

	public void setName(String name) {

		mName = name;
	}

	public String getId() {

        if (mId == null)
            mId = "";

		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public int getOrder() {

		return mOrder;
	}

	public void setOrder(int order) {

		mOrder = order;
	}

    public ArrayList<String> getTextmodeArticleIds() {

        // The returned list is the live field, so callers who add ids change this section
        // directly.
        if (mTextmodeArticleIds == null)
            mTextmodeArticleIds = new ArrayList<String>();

        return mTextmodeArticleIds;
    }
	

	@Override
	public int hashCode() {
		// A hash with multiplier 31 over the same fields that equals compares, so equal sections
		// get equal hashes.
		int result = mId != null ? mId.hashCode() : 0;
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + mOrder;
        result = 31 * result + (mTextmodeArticleIds != null ? mTextmodeArticleIds.hashCode() : 0);
        result = 31 * result + (mUpdateTimestamp != null ? mUpdateTimestamp.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Section that = (Section) o;

		if (mOrder != that.mOrder) return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mTextmodeArticleIds != null ? !mTextmodeArticleIds.equals(that.mTextmodeArticleIds) : that.mTextmodeArticleIds != null)
            return false;
        return mUpdateTimestamp != null ? mUpdateTimestamp.equals(that.mUpdateTimestamp) : that.mUpdateTimestamp == null;
    }

	@Override
	public int compareTo(Section another) {

		// Sorts ascending by order: order 2 against order 5 gives -3, so the first section sorts
		// ahead.
		return mOrder - another.mOrder;
	}
}
