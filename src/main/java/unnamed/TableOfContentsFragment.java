/*
 * Lists the search hits of one issue in a RecyclerView. showIssue splits searchData into valid
 * text-mode articles and all pages, and a new HitAdapter shows the articles first and the pages
 * after them. Both afterViews and showSearchResult fetch the issue from IssueCache and rebuild the
 * list, and showIssue does nothing while recyclerView is null, so the list appears at whichever of
 * the two calls runs once the view exists. Taps are handed to the hosting ReaderActivity. Closing
 * pops the back stack through this fragment's own entry.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.whitelabel.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a search inside the issue: its text-mode articles first, then its pages (with the
 * page's thumbnail when it is on disk). A tap opens the article or turns to the page.
 */
public class TableOfContentsFragment extends Fragment {
    public String issueId;
    public SearchInMagazineModel searchData;
    public RecyclerView recyclerView;

    public void afterViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        showIssue(IssueCache.getInstance().getIssue(issueId));
    }

    public void showSearchResult(String issueId, SearchInMagazineModel searchResult) {
        this.issueId = issueId;
        this.searchData = searchResult;
        showIssue(IssueCache.getInstance().getIssue(issueId));
    }

    public void showIssue(Issue issue) {
        // Before the views are bound there is nothing to fill; afterViews calls again once they
        // are.
        if (recyclerView == null) {
            return;
        }
        List<SearchInMagazineResult> articles = new ArrayList<>();
        List<SearchInMagazineResult> pages = new ArrayList<>();
        if (searchData != null && searchData.getTextModeArticles() != null) {
            for (SearchInMagazineResult hit : searchData.getTextModeArticles()) {
                // Article hits that fail isValid are dropped, while page hits are all kept.
                if (hit.isValid()) articles.add(hit);
            }
        }
        if (searchData != null && searchData.getPages() != null) {
            pages.addAll(searchData.getPages());
        }
        // A new adapter replaces the old one on every call.
        recyclerView.setAdapter(new HitAdapter(issue, articles, pages));
    }

    public void onCloseClicked() {
        // Inclusive pops the entry named after this class and every entry above it.
        getParentFragmentManager().popBackStack(TableOfContentsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private class HitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Issue issue;
        private final List<SearchInMagazineResult> articles;
        private final List<SearchInMagazineResult> pages;

        HitAdapter(Issue issue, List<SearchInMagazineResult> articles, List<SearchInMagazineResult> pages) {
            this.issue = issue;
            this.articles = articles;
            this.pages = pages;
        }

        @Override
        public int getItemCount() {
            // Articles take positions 0 to articles.size() - 1 and pages follow: with 2 articles
            // and 3 pages there are 5 rows, and row 3 shows pages.get(1).
            return articles.size() + pages.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same platform layout, whose root is a TextView; the cast in
            // onBindViewHolder relies on that.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final boolean isArticle = position < articles.size();
            final SearchInMagazineResult hit = isArticle ? articles.get(position) : pages.get(position - articles.size());
            TextView view = (TextView) holder.itemView;
            view.setText(hit.getTitle());
            // Setting null clears any icon left on a recycled row; articles never get one, and
            // pages get none when no thumbnail is found.
            view.setCompoundDrawablesWithIntrinsicBounds(isArticle ? null : thumbnail(hit.getPage()), null, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside a ReaderActivity a tap does nothing.
                    if (!(getActivity() instanceof ReaderActivity)) return;
                    ReaderActivity activity = (ReaderActivity) getActivity();
                    if (isArticle) {
                        activity.goToArticle(hit.getId());
                        return;
                    }
                    // The page comes as a string; one that is not a number is logged and the tap
                    // ignored.
                    try {
                        activity.goToPage(Integer.parseInt(hit.getPage()));
                    } catch (NumberFormatException e) {
                        Logger.warning(e);
                    }
                }
            });
        }

        private BitmapDrawable thumbnail(String pageNumber) {
            try {
                // The page number minus one is used as the index, so "12" looks up index 11; a
                // missing issue, page or thumbnail path gives no icon.
                Page page = issue == null ? null : issue.getPage(Integer.parseInt(pageNumber) - 1);
                if (page == null || page.getThumbnailPath() == null) return null;
                // The file is decoded on the main thread each time a row is bound.
                return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(page.getThumbnailPath()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
