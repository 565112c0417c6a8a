/*
 * Builds a ReaderPageFragment whose state travels in its arguments Bundle: the Builder writes the
 * pages, view size, overlay flag, render flag and two dynamic-content arrays under fixed string
 * keys, and readArguments reads the same keys back into the parent's fields during onCreate. The
 * key strings must match in both places or the field silently keeps its default. onCreateView
 * inflates the page layout into rootView, which findViewById searches. bindViews fills the four
 * view fields through any ViewFinder it is given. onDestroyView drops those references again.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.moped.R;

/**
 * ReaderPageFragment with its arguments and views bound: the pages, their aspect, the overlay
 * state, whether to render at once and the pages' dynamic content come from the builder; the
 * hotspots from the parent.
 */
public final class ReaderPageFragment_ extends ReaderPageFragment implements ViewFinder, Injectable {
    public final LifecycleHelper lifecycleHelper = new LifecycleHelper();
    public View rootView;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Answers null before onCreateView and after onDestroyView, since rootView is only set in
        // between; the cast is unchecked, so a wrong T fails where the caller assigns the result.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // An id missing from the layout leaves its field null, and a view of another type throws
        // ClassCastException here.
        pageView = (PageView) finder.findViewById(R.id.page_view);
        overlayView = (OverlayView) finder.findViewById(R.id.overlay_view);
        topStub = (ViewStub) finder.findViewById(R.id.stub_top_content);
        bottomStub = (ViewStub) finder.findViewById(R.id.stub_bottom_content);
        // configureViews runs only after all four fields have been assigned.
        configureViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's helper is made current while it registers, reads its arguments and runs
        // super.onCreate; the helper that was current before is then put back.
        LifecycleHelper previous = LifecycleHelper.replaceCurrent(lifecycleHelper);
        LifecycleHelper.register(this);
        // Arguments are read before super.onCreate, so the parent's onCreate already sees the
        // pages and flags.
        readArguments();
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(previous);
        // Runs after the previous helper has been restored, outside that span.
        loadOverlayLinks();
    }

    public final void readArguments() {
        Bundle args = getArguments();
        // With no arguments every field keeps its default.
        if (args == null) return;
        firstPage = args.getParcelable("firstPage");
        secondPage = args.getParcelable("secondPage");
        // getInt and getBoolean answer 0 and false for keys the builder never set.
        viewWidth = args.getInt("viewWidth");
        viewHeight = args.getInt("viewHeight");
        overlayVisible = args.getBoolean("overlayVisible");
        scheduleRender = args.getBoolean("scheduleRender");
        topContents = contents(args, "topContents");
        bottomContents = contents(args, "bottomContents");
    }

    /**
     * The Bundle returns a Parcelable[], which cannot be cast to DynamicContent[], so it is copied
     * element by element; an element of another type makes arraycopy throw ArrayStoreException. A
     * missing key or a stored null gives null.
     */
    private static DynamicContent[] contents(Bundle args, String key) {
        android.os.Parcelable[] parcels = args.getParcelableArray(key);
        if (parcels == null) return null;
        DynamicContent[] contents = new DynamicContent[parcels.length];
        System.arraycopy(parcels, 0, contents, 0, parcels.length);
        return contents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_reader_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewsChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, findViewById answers null until the next onCreateView.
        rootView = null;
        topStub = null;
        bottomStub = null;
    }

    public static class Builder extends FragmentBuilder<Builder, ReaderPageFragment> {
        public ReaderPageFragment build() {
            ReaderPageFragment_ fragment = new ReaderPageFragment_();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * Either page may be null; the pager adapter passes null as the second page in portrait.
         */
        public Builder withPages(Page firstPage, Page secondPage) {
            arguments.putParcelable("firstPage", firstPage);
            arguments.putParcelable("secondPage", secondPage);
            return this;
        }

        public Builder withPageSize(int width, int height) {
            arguments.putInt("viewWidth", width);
            arguments.putInt("viewHeight", height);
            return this;
        }

        public Builder withOverlayVisible(boolean visible) {
            arguments.putBoolean("overlayVisible", visible);
            return this;
        }

        public Builder withScheduleRender(boolean schedule) {
            arguments.putBoolean("scheduleRender", schedule);
            return this;
        }

        public Builder withContents(DynamicContent[] top, DynamicContent[] bottom) {
            arguments.putParcelableArray("topContents", top);
            arguments.putParcelableArray("bottomContents", bottom);
            return this;
        }
    }
}
