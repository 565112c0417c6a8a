package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/**
 * A hotspot on a page, as hotspot/findByMagazineId sends it. The type says what a tap opens
 * (1 and 7 an article, 2, 4 and 6 an external link, 3 a video, 5 a page); the geometry is in
 * percent of the page.
 */
public class ArticleLink {
    @Expose
    @SerializedName("id")
    private String mId;
    @Expose
    @SerializedName("type")
    private int mType;
    @Expose
    @SerializedName("page")
    private int mPage;
    @Expose
    @SerializedName("article_id")
    private String mArticleId;
    @Expose
    @SerializedName("target")
    private String mTarget;
    @Expose
    @SerializedName("left")
    private float mLeft;
    @Expose
    @SerializedName("top")
    private float mTop;
    @Expose
    @SerializedName("width")
    private float mWidth;
    @Expose
    @SerializedName("height")
    private float mHeight;

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getPage() {
        return mPage;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getTarget() {
        return mTarget;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getTop() {
        return mTop;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * Reading order on a page: top to bottom, then left to right.
     */
    public static class LinkComparator implements Comparator<ArticleLink> {
        @Override
        public int compare(ArticleLink a, ArticleLink b) {
            final int byTop = Float.compare(a.mTop, b.mTop);
            return byTop != 0 ? byTop : Float.compare(a.mLeft, b.mLeft);
        }
    }
}
