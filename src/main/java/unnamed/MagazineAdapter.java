/*
 * setMagazines and addMagazines each replace the magazine list with a new copy and then redraw
 * every cell through refresh, which a subclass can override. Each cell is a CoverHolder. When
 * onBindViewHolder binds the last position it runs onLoadMore, so the screen can append its next
 * page with addMagazines. Binding also reads the download state from IssueCache to draw a progress
 * bar.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of magazine covers (a category's gallery, search hits). When the last cover is shown the
 * load-more runnable runs, so the screen can fetch its next page.
 */
public class MagazineAdapter extends RecyclerView.Adapter<MagazineAdapter.CoverHolder> {
    /** The view type of a cover cell, here and in the store list. */
    public static final int TYPE_COVER = 5;

    /**
     * The setters replace this list with a new one instead of changing it in place.
     */
    public List<Magazine> magazines = new ArrayList<>();
    public Runnable onLoadMore;

    /**
     * Returns this so the call can be chained after construction.
     */
    public MagazineAdapter setOnLoadMore(Runnable onLoadMore) {
        this.onLoadMore = onLoadMore;
        return this;
    }

    public void setMagazines(List<Magazine> magazines) {
        // Copies the argument, so later changes to the caller's list do not reach the adapter.
        this.magazines = new ArrayList<>(magazines);
        refresh();
    }

    public void addMagazines(List<Magazine> magazines) {
        // Puts the old and new magazines into a fresh list, e.g. 20 shown plus 10 added gives 30,
        // then redraws every cell, not just the added range.
        List<Magazine> all = new ArrayList<>(this.magazines);
        all.addAll(magazines);
        this.magazines = all;
        refresh();
    }

    public Magazine findMagazine(String id) {
        for (Magazine magazine : magazines) {
            // Returns the first magazine whose id equals the given one, or null when none does.
            if (magazine.getId().equals(id)) {
                return magazine;
            }
        }
        return null;
    }

    public void notifyMagazineChanged(String id) {
        // Redraws one cell, at the index of the found magazine in the list.
        notifyItemChanged(magazines.indexOf(findMagazine(id)));
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return magazines.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell has the same type, so any recycled view fits any position.
        return TYPE_COVER;
    }

    @Override
    public CoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell itself.
        return new CoverHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover, parent, false));
    }

    @Override
    public void onBindViewHolder(CoverHolder holder, int position) {
        holder.bind(magazines.get(position));
        // Runs every time the last cell is bound, rebinds after a refresh included, so onLoadMore
        // can run more than once for the same end of list; with 30 magazines that is position 29.
        if (position == magazines.size() - 1 && onLoadMore != null) {
            onLoadMore.run();
        }
    }

    /**
     * A cover with its name and buttons. The cover and the buttons carry the magazine under
     * R.id.magazine_object; their clicks reach MainActivity through android:onClick.
     */
    public static class CoverHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView cover;
        public final TextView name;
        public final TextView description;
        public final TextView purchaseButton;
        public final View readButton;
        public final View moreButton;
        public final ProgressBar progress;

        public CoverHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.issue_cover);
            name = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            purchaseButton = view.findViewById(R.id.issue_purchase_button);
            readButton = view.findViewById(R.id.issue_read_button);
            moreButton = view.findViewById(R.id.issue_more_button);
            progress = view.findViewById(R.id.progress_bar);
            // The long click reaches onIssueLongClick only when the cell was inflated in a
            // MainActivity; otherwise it returns false and does not consume the press.
            final Context context = view.getContext();
            cover.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return context instanceof MainActivity && ((MainActivity) context).onIssueLongClick(v);
                }
            });
        }

        public void bind(Magazine magazine) {
            // getCoverUrl is given the Activity the cell was inflated in.
            Activity activity = (Activity) itemView.getContext();
            cover.setImageURI(magazine.getCoverUrl(activity));
            name.setText(magazine.getName());
            // Only search hits carry HTML text, so the description line shows for them alone.
            boolean hit = magazine instanceof SearchMagazine;
            description.setVisibility(hit ? View.VISIBLE : View.GONE);
            if (hit) {
                description.setText(Html.fromHtml(((SearchMagazine) magazine).getHtml()));
            }
            // Owned issues offer read and the download menu, others their price.
            boolean owned = magazine.isOwned();
            purchaseButton.setText(magazine.getPriceInfo());
            purchaseButton.setVisibility(owned ? View.GONE : View.VISIBLE);
            readButton.setVisibility(owned ? View.VISIBLE : View.GONE);
            moreButton.setVisibility(owned ? View.VISIBLE : View.GONE);
            // All four views carry the same magazine, so a click handler can read it from
            // whichever view was pressed.
            for (View view : new View[]{cover, purchaseButton, readButton, moreButton}) {
                view.setTag(R.id.magazine_object, magazine);
            }
            // A started download shows how far it got (3 files a page).
            Issue issue = IssueCache.getInstance().getIssue(magazine.getId());
            // Started but unfinished: progress 0 means not started, and endPage × 3 means
            // complete. With 10 pages, progress 12 shows a bar at 12 of 30, while 0 or 30 hides
            // it.
            boolean partial = issue != null && issue.getProgress() != 0 && issue.getProgress() != issue.getEndPage() * 3;
            progress.setVisibility(partial ? View.VISIBLE : View.GONE);
            if (partial) {
                progress.setMax(issue.getEndPage() * 3);
                progress.setProgress(issue.getProgress());
            }
        }
    }
}
