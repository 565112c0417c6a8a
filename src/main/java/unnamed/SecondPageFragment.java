package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.ArrayList;
import java.util.List;

/**
 * The search page of the home pager: the keyword goes to magazine/search and the hits show as
 * covers with the text found; a tap on a hit opens the issue at its page.
 */
public class SecondPageFragment extends BaseFragment {
    public static final int SEARCH_LIMIT = 20;

    public EditText searchField;
    public View searchButton;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public MagazineAdapter adapter;

    public void setupViews() {
        adapter = MagazineAdapterFactory.create(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.addItemDecoration(new SpacingDecoration((int) DeviceNameFormatter.dpToPx(getActivity(), 8.0f), adapter));
        recyclerView.setAdapter(adapter);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
    }

    public void search() {
        DeviceNameFormatter.hideKeyboard(getActivity(), searchField);
        ValnomexApi.searchMagazine(new Callback2<MagazineSearchResult>() {
            @Override
            public void onResult(MagazineSearchResult result) {
                showResults(result);
            }
        }, searchField.getText().toString(), SEARCH_LIMIT);
    }

    /**
     * No hits, and a search that failed, show the empty text.
     */
    public void showResults(MagazineSearchResult result) {
        List<Magazine> hits = new ArrayList<>();
        if (result != null && result.isSuccess() && result.getData() != null) {
            hits.addAll(result.getData());
        }
        adapter.setMagazines(hits);
        emptyView.setVisibility(hits.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageDeselected() {
        if (searchField != null) {
            DeviceNameFormatter.hideKeyboard(getActivity(), searchField);
        }
    }

    /**
     * Runs the shown search again, so ownership changes reach the hits.
     */
    @Override
    public void reloadStoreData() {
        if (searchField != null && searchField.length() != 0) {
            search();
        }
    }

    @Override
    public void onEmptyHook() {
    }
}
