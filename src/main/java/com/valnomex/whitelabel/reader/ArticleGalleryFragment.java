/*
 * Supplies the layout, the view binding and the argument handling for ArticleGalleryBaseFragment.
 * The builder puts an issue id and an article id into the arguments Bundle. onCreate reads them
 * back through readArguments and passes them to setArticleIds before the base onCreate runs. The
 * root view kept from onCreateView backs findViewById. bindViews uses it to look up the pager and
 * the indicator, then calls initViews. onDestroyView drops the view and both widgets, so the
 * fragment holds nothing from a destroyed view.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;
import com.valnomex.wl.moped.R;

import unnamed.ArticleGalleryBaseFragment;
import unnamed.FragmentBuilder;
import unnamed.Injectable;
import unnamed.LifecycleHelper;
import unnamed.ViewFinder;

public final class ArticleGalleryFragment
    extends ArticleGalleryBaseFragment
        implements ViewFinder, Injectable
{

    /**
     * This helper is made current only while onCreate runs. It is notified after the view exists,
     * with this fragment passed as the ViewFinder.
     */
    public final LifecycleHelper viewInjector = new LifecycleHelper();
    /**
     * Null before onCreateView and again after onDestroyView. While it is null, findViewById
     * returns null.
     */
    public View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class gets the first chance to supply a view, and the layout is inflated only
        // when it returns null. attachToRoot is false because the fragment manager adds the
        // returned view to the container itself.
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.fragment_article_gallery, container, false);
        }
        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInjector.notifyViewsChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.view = null;
        galleryPager = null;
        pageIndicator = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper that was current before is kept and restored after super.onCreate. The swap
        // therefore covers only the argument reading and the base onCreate.
        LifecycleHelper viewInjectorBackup = LifecycleHelper.replaceCurrent(viewInjector);
        // Arguments are read before super.onCreate, so the ids are already set while the base
        // class creates.
        initArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(viewInjectorBackup);
    }

    public final void initArguments(Bundle savedInstanceState) {
        LifecycleHelper.register(this);
        readArguments();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if (this.view == null) {
            return null;
        }
        // The cast is unchecked. A wrong view type only fails at the caller's own cast, as in
        // bindViews.
        return ((T) this.view.findViewById(id));
    }

    @Override
    public void bindViews(ViewFinder finder) {
        this.galleryPager = ((ViewPager) finder.findViewById(R.id.gallery_pager));
        this.pageIndicator = ((CirclePageIndicator) finder.findViewById(R.id.gallery_indicator));
        this.initViews();
    }

    /**
     * A missing key leaves that id null. Without any arguments Bundle, setArticleIds is never
     * called.
     */
    public final void readArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            String issueId = null;
            if (args_.containsKey("issueId")) {
                issueId = args_.getString("issueId");
            }
            String articleId = null;
            if (args_.containsKey("articleId")) {
                articleId = args_.getString("articleId");
            }
            setArticleIds(issueId, articleId);
        }
    }

    public static ArticleGalleryBuilder builder() {
        return new ArticleGalleryBuilder();
    }

    public static class ArticleGalleryBuilder
        extends FragmentBuilder<ArticleGalleryBuilder, ArticleGalleryBaseFragment>
    {

        /**
         * Builds the concrete subclass but returns it as the base type. The Bundle given here is
         * what readArguments reads in onCreate.
         */
        public ArticleGalleryBaseFragment build() {
            ArticleGalleryFragment fragment_ = new ArticleGalleryFragment();
            fragment_.setArguments(arguments);
            return fragment_;
        }

        /**
         * Both keys are written even when the values are null. containsKey then finds them, and
         * the nulls are passed through to setArticleIds.
         */
        public ArticleGalleryBuilder withIds(String issueId, String articleId) {
            arguments.putString("issueId", issueId);
            arguments.putString("articleId", articleId);
            return this;
        }

    }

}
