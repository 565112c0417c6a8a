package unnamed;

/**
 * Dynamic content of an issue as the old valnomex.db stored it, turned into DynamicContent when
 * a LegacyIssue becomes an Issue.
 */
public class DynamicContentData {
    public String id;
    public String name;
    public String type;
    public String url;
    public String link;
    public String clickCallback;
    public Boolean allowClickThrough;
    public Integer page;
    public float x;
    public float y;
    public float width;
    public float height;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getUrl() { return url; }

    public String getLink() { return link; }

    public String getClickCallback() { return clickCallback; }

    public Boolean getAllowClickThrough() { return allowClickThrough; }

    public Integer getPage() { return page; }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
