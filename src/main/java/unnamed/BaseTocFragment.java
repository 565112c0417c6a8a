/*
 * Builds the table of contents for one issue from the cache: sections sorted by their natural
 * order, each followed by its text-mode articles found in the issue, shown as a sticky-header list
 * whose rows are titles and whose headers are section names. setupViews registers as an observer
 * of the issue and draws the list once; later article or category notifications build a new
 * adapter, and onDestroyView unregisters. A tap asks the reader activity to show the article's
 * page.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The issue's table of contents: its text-mode articles under their categories, in the
 * categories' order. A tap closes it and turns to the article's page. The list is built again
 * when the issue's articles or categories arrive.
 */
public class BaseTocFragment extends Fragment implements Observer {
    /**
     * Must be set, together with listView, before setupViews runs.
     */
    public String issueId;
    public StickyListHeadersListView listView;
    /**
     * Kept so onDestroyView removes the same observer that setupViews added.
     */
    private Issue issue;

    public void setupViews() {
        issue = IssueCache.getInstance().getIssue(issueId);
        if (issue != null) {
            issue.addObserver(this);
        }
        showEntries(issue);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ArticlesUpdatedEvent || data instanceof CategoriesUpdatedEvent) {
            // The notifying issue is the one this fragment registered with.
            showEntries((Issue) observable);
        }
    }

    @Override
    public void onDestroyView() {
        if (issue != null) {
            issue.deleteObserver(this);
        }
        super.onDestroyView();
    }

    public void showEntries(Issue issue) {
        // Without categories the list is left as it was; a later CategoriesUpdatedEvent fills it.
        if (issue == null || listView == null || issue.getXFormCategories() == null) {
            return;
        }
        final List<XFormArticle> articles = new ArrayList<>();
        // Parallel to articles: sectionOf.get(i) is the section of row i, which the header methods
        // read.
        final List<Section> sectionOf = new ArrayList<>();
        List<Section> sections = new ArrayList<>(issue.getXFormCategories());
        Collections.sort(sections);
        for (Section section : sections) {
            for (String id : section.getTextmodeArticleIds()) {
                XFormArticle article = issue.getXFormArticle(id);
                // Ids with no loaded article are skipped in both lists together, keeping them
                // aligned.
                if (article != null) {
                    articles.add(article);
                    sectionOf.add(section);
                }
            }
        }
        listView.setAdapter(new TocAdapter(articles, sectionOf));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A page of 0 or below is passed on as null.
                int page = articles.get(position).getPage();
                if (getActivity() instanceof ReaderActivity) {
                    ((ReaderActivity) getActivity()).showPageNumber(page > 0 ? page : null);
                }
            }
        });
    }

    private static class TocAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private final List<XFormArticle> articles;
        private final List<Section> sectionOf;

        TocAdapter(List<XFormArticle> articles, List<Section> sectionOf) {
            this.articles = articles;
            this.sectionOf = sectionOf;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return row(convertView, parent, articles.get(position).getTitle());
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return row(convertView, parent, sectionOf.get(position).getName());
        }

        @Override
        public long getHeaderId(int position) {
            // Rows of one section share a header id, so consecutive rows of the same section sit
            // under one sticky header.
            return sectionOf.get(position).getId().hashCode();
        }

        private static View row(View convertView, ViewGroup parent, String text) {
            // A recycled row is reused as it is, so it must be a TextView built by this method.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(text);
            return view;
        }
    }
}
