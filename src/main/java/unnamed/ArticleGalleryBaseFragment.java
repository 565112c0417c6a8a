/*
 * Looks an article up in the issue cache and fills the gallery pager with one image view per
 * image, showing each image's service URL with its caption as the content description, then ties
 * the circle indicator to the pager. setArticleIds has to run before initViews, and galleryPager
 * and pageIndicator must be set by then. When the issue, the article id or the article is missing,
 * initViews returns early and the pager gets no adapter.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormTextImage;
import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;

import java.util.List;

/**
 * An article's images, one a page, with a circle per image.
 */
public class ArticleGalleryBaseFragment extends Fragment {
    public ViewPager galleryPager;
    public CirclePageIndicator pageIndicator;
    public String issueId;
    public String articleId;

    public void setArticleIds(String issueId, String articleId) {
        this.issueId = issueId;
        this.articleId = articleId;
    }

    public void initViews() {
        // Recorded before the lookup, so error reports carry the id even when the article turns
        // out to be missing.
        ErrorReporter.getInstance().setKey("CurrentArticleId", articleId);
        Issue issue = IssueCache.getInstance().getIssue(issueId);
        XFormArticle article = issue == null || articleId == null ? null : issue.getXFormArticle(articleId);
        if (article == null) {
            return;
        }
        final List<XFormTextImage> images = article.getImages();
        galleryPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the view itself as the page key, so identity is the
                // whole match.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page builds a fresh view and destroyItem removes it again, so no view is
                // reused.
                SimpleDraweeView image = new SimpleDraweeView(container.getContext());
                image.setContentDescription(images.get(position).getCaption());
                image.setImageURI(Uri.parse(images.get(position).getImageService()));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pageIndicator.setViewPager(galleryPager);
    }
}
