/*
 * Flattens a store into two parallel lists, a view type and an item per row, and binds each row by
 * its type in a RecyclerView. init, setStore, setMagazines, setSpanCount, reload and showLoading
 * all end in refresh, which rebuilds both lists from the store, the span count and the extra pages
 * and then redraws every row. The activity field has to be set before rows are bound, since
 * headers and the subscription button read it. Binding the last cover runs the load-more runnable,
 * and setMagazines appends further covers for a single-category store.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Panel;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.moped.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The store front as a list: the header banner, the store buttons, the panels, then each non-empty
 * category with its title and one row of covers ("more" opens the rest). A store with a single
 * category shows all its covers, and the pages loaded later are added below them.
 */
public class BaseStoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row types; covers use MagazineAdapter.TYPE_COVER, and any type not listed here is built and
     * bound as a cover.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PANEL = 3;
    public static final int TYPE_CATEGORY = 4;

    /** The hosting activity; StoreAdapter sets it. */
    public Activity activity;
    public StoreObject store;
    public int spanCount;
    /**
     * Extra magazines shown after the single category's own covers; they are not shown when the
     * store has more than one category.
     */
    public List<Magazine> nextPages = new ArrayList<>();
    public Runnable onLoadMore;
    /**
     * refresh fills types and items together, so row i has view type types.get(i) and item
     * items.get(i).
     */
    public List<Integer> types = new ArrayList<>();
    public List<Object> items = new ArrayList<>();

    /**
     * The runnable runs in the background when the last cover is shown.
     */
    public BaseStoreAdapter setOnLoadMore(Runnable onLoadMore) {
        this.onLoadMore = onLoadMore;
        return this;
    }

    public void init(StoreObject store, int spanCount) {
        this.spanCount = spanCount;
        setStore(store);
    }

    public void setStore(StoreObject store) {
        this.store = store;
        // Extra pages belong to the previous store, so they are dropped before the rebuild.
        nextPages = new ArrayList<>();
        refresh();
    }

    /**
     * Adds a further page of the single category's magazines.
     */
    public void setMagazines(List<Magazine> magazines) {
        // Appended after the pages already added: two calls with 10 magazines each leave 20 extra
        // covers.
        List<Magazine> all = new ArrayList<>(nextPages);
        all.addAll(magazines);
        nextPages = all;
        refresh();
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        refresh();
    }

    /**
     * Shows the store the manager holds now (none after it was cleared).
     */
    public void reload() {
        setStore(StoreFetchManager.getInstance().getStore());
    }

    /**
     * The settings were loaded: the cells are drawn again.
     */
    public void showLoading() {
        refresh();
    }

    /**
     * For example, with spanCount 3 and two categories holding 5 and 2 magazines, the rows are:
     * category, 3 covers, category, 2 covers. With one category of 5 and 4 extra magazines, they
     * are the category and 9 covers.
     */
    public void refresh() {
        List<Integer> types = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        if (store != null) {
            if (store.getHeaders() != null) {
                add(types, items, TYPE_HEADER, store.getHeaders());
            }
            // Each external button gets its own row; the subscriptions share one row that carries
            // the whole Buttons object.
            if (store.hasButtons()) {
                for (ExternalButton button : store.getButtons().getExternalButtons()) {
                    add(types, items, TYPE_BUTTON, button);
                }
                if (!store.getButtons().getSubscriptions().isEmpty()) {
                    add(types, items, TYPE_BUTTON, store.getButtons());
                }
            }
            for (Panel panel : store.getPanels()) {
                add(types, items, TYPE_PANEL, panel);
            }
            List<Category> categories = store.getNonEmptyCategories();
            for (Category category : categories) {
                add(types, items, TYPE_CATEGORY, category);
                // Copied so that adding the extra pages or cutting to spanCount leaves the
                // category's own list unchanged.
                List<Magazine> magazines = new ArrayList<>(category.getMagazines());
                if (categories.size() == 1) {
                    magazines.addAll(nextPages);
                } else if (magazines.size() > spanCount) {
                    magazines = magazines.subList(0, spanCount);
                }
                for (Magazine magazine : magazines) {
                    add(types, items, MagazineAdapter.TYPE_COVER, magazine);
                }
            }
        }
        // Both lists are built in full before being swapped in, then every row is redrawn.
        this.types = types;
        this.items = items;
        notifyDataSetChanged();
    }

    private static void add(List<Integer> types, List<Object> items, int type, Object item) {
        types.add(type);
        items.add(item);
    }

    public void executeInBackground(Runnable req) {
        // Runs the runnable at once on the calling thread.
        req.run();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_store_header, parent, false)) {};
            case TYPE_BUTTON:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_store_button, parent, false)) {};
            case TYPE_PANEL:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_store_panel, parent, false)) {};
            case TYPE_CATEGORY:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_store_category, parent, false)) {};
            // Any other view type, covers included, gets a cover holder.
            default:
                return new MagazineAdapter.CoverHolder(inflater.inflate(R.layout.item_cover, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        View view = holder.itemView;
        switch (getItemViewType(position)) {
            case TYPE_HEADER: {
                // The banner's tag is its link, which MainActivity.onBannerClicked opens.
                Headers headers = (Headers) item;
                // activity must be set here, both for the orientation and for the header's image
                // choice.
                boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                ((WrapContentDraweeView) view).setImageURI(landscape ? headers.getLandscapeHeader(activity) : headers.getPortraitHeader(activity));
                view.setTag(headers.getLink());
                break;
            }
            case TYPE_BUTTON: {
                boolean external = item instanceof ExternalButton;
                ((TextView) view).setText(external ? ((ExternalButton) item).getButtonText() : activity.getString(R.string.store_subscribe));
                // The two tags let a click tell an external button from the subscription row and
                // reach its item.
                view.setTag(R.id.button_type, external ? "external" : "subscription");
                view.setTag(R.id.button_value, item);
                break;
            }
            case TYPE_PANEL: {
                // A known size sets the panel's shape before the image arrives.
                Panel panel = (Panel) item;
                // A ratio of 0 means none is known and the view keeps its own; otherwise the
                // inverse is set, so 2.0 becomes 0.5.
                if (panel.getAspectRatio() != 0.0f) {
                    ((WrapContentDraweeView) view).setAspectRatio(1.0f / panel.getAspectRatio());
                }
                ((WrapContentDraweeView) view).setImageURI(panel.getUrl());
                break;
            }
            case TYPE_CATEGORY: {
                Category category = (Category) item;
                ((TextView) view.findViewById(R.id.title)).setText(category.getName());
                View more = view.findViewById(R.id.category_more_button);
                more.setTag(category.getId());
                // With a single category all its covers are already listed, so the more button is
                // hidden.
                more.setVisibility(store.getNonEmptyCategories().size() == 1 ? View.GONE : View.VISIBLE);
                break;
            }
            default:
                ((MagazineAdapter.CoverHolder) holder).bind((Magazine) item);
                // Only the last row, when it is a cover, triggers loading more; each bind of that
                // row runs the runnable again.
                if (position == items.size() - 1 && onLoadMore != null) {
                    executeInBackground(onLoadMore);
                }
        }
    }
}
