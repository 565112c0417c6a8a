package unnamed;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ArticlePagerFragment;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ArticlePageFragment an article, and how far each article has been read. The context and
 * the pager fragment are not kept: the pages find the pager fragment by its tag.
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private final List<XFormArticle> articles;
    private final Map<String, ArticlePageState> states = new HashMap<>();

    public ArticlePagerAdapter(Context context, ArticlePagerFragment parent, FragmentManager fm, List<XFormArticle> articles) {
        super(fm);
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return ArticlePageFragment.newInstance(articles.get(position), getPageState(position));
    }

    public void saveProgress(String articleId, float yProgress) {
        states.put(articleId, new ArticlePageState(yProgress));
    }

    /**
     * Null until the article's page has reported its progress.
     */
    public ArticlePageState getPageState(int position) {
        return states.get(articles.get(position).getId());
    }
}
