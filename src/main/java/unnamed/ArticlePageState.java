package unnamed;

/**
 * How far an article page has been read: progress from 0 (top) to 1 (end). State 0 is at the top,
 * 1 scrolled into the text.
 */
public class ArticlePageState {
    public final float progress;

    public ArticlePageState(float progress) {
        this.progress = progress;
    }

    public int getState() {
        return progress > 0 ? 1 : 0;
    }
}
