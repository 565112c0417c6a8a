/*
 * Turns an Issue into pager items and keeps the live fragments in a SparseArray keyed by position.
 * instantiateItem fills the array and destroyItem empties it, so refreshPage, refreshHotspots,
 * setHotspotsVisible and onPageSelected reach only fragments that currently exist. getItem builds
 * each fragment from the pages at firstIndex and secondIndex of its position. selected decides
 * which item starts rendering, both when a fragment is created and when the selection changes. It
 * only follows the pager once this adapter is registered as the pager's page change listener.
 */
package unnamed;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;

import java.util.List;

/**
 * The reader's pages: one page an item in portrait; in landscape two-page spreads, the cover alone
 * on the right (spread s shows the pages at indexes 2s - 1 and 2s). Only the selected item renders
 * PDF tiles; the others show their overlay image.
 */
public class ReaderPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private final Issue issue;
    private final boolean portrait;
    private final SparseArray<ReaderPageFragment> fragments = new SparseArray<>();
    private Callback2<Integer> onPageSelected;
    private boolean hotspotsVisible = true;
    private int selected;

    public ReaderPagerAdapter(Fragment parent, Issue issue, boolean portrait) {
        super(parent.getChildFragmentManager());
        this.issue = issue;
        this.portrait = portrait;
    }

    public void setOnPageSelectedListener(Callback2<Integer> listener) {
        onPageSelected = listener;
    }

    @Override
    public int getCount() {
        // Landscape example: with endPage 10 there are 10 / 2 + 1 = 6 spreads, spread 0 holding
        // indexes -1 and 0 and spread 5 holding 9 and 10.
        return portrait ? issue.getEndPage() : issue.getEndPage() / 2 + 1;
    }

    private int firstIndex(int position) {
        // In landscape, position 0 gives -1, the slot left of the cover.
        return portrait ? position : position * 2 - 1;
    }

    private int secondIndex(int position) {
        return portrait ? -1 : position * 2;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // In portrait the second index is always -1.
        Page first = issue.getPage(firstIndex(position));
        Page second = issue.getPage(secondIndex(position));
        return ReaderPageFragment_.builder()
                .withPages(first, second)
                .withPageSize(issue.getPageWidth(), issue.getPageHeight())
                .withOverlayVisible(hotspotsVisible)
                .withScheduleRender(position == selected)
                .withContents(contentsOf(first), contentsOf(second))
                .build();
    }

    private DynamicContent[] contentsOf(Page page) {
        // A null page or a null content list becomes a null array, which the fragment reads back
        // as null.
        List<DynamicContent> contents = page == null ? null : issue.getDynamicContentByPage(page.getPageNumber());
        return contents == null ? null : contents.toArray(new DynamicContent[0]);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super may hand back a fragment restored from saved state instead of calling getItem;
        // either way it is recorded under its position.
        ReaderPageFragment fragment = (ReaderPageFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The fragment is removed before super tears it down, so no refresh reaches it afterwards.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * A file of the page at this index arrived: the items showing it load it again. May be called
     * from any thread.
     */
    public void refreshPage(final int index) {
        // Posting to the main thread keeps the SparseArray and the fragment calls on one thread
        // whatever thread reported the file.
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < fragments.size(); i++) {
                    int position = fragments.keyAt(i);
                    // In landscape, index 4 matches spread 2, which holds indexes 3 and 4.
                    if (firstIndex(position) == index || secondIndex(position) == index) {
                        ReaderPageFragment fragment = fragments.valueAt(i);
                        // Both pages are looked up from the issue again before rendering restarts,
                        // scheduled only on the selected item.
                        fragment.firstPage = issue.getPage(firstIndex(position));
                        fragment.secondPage = issue.getPage(secondIndex(position));
                        fragment.renderPage(position == selected);
                    }
                }
            }
        }, 0);
    }

    /**
     * The hotspots of the page at this index changed: the items showing it read them again. May
     * be called from any thread.
     */
    public void refreshHotspots(final int index) {
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < fragments.size(); i++) {
                    int position = fragments.keyAt(i);
                    if (firstIndex(position) == index || secondIndex(position) == index) {
                        fragments.valueAt(i).reloadLinks();
                    }
                }
            }
        }, 0);
    }

    public void setHotspotsVisible(boolean visible) {
        // Stored so fragments created later by getItem get the same flag.
        hotspotsVisible = visible;
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).setOverlayVisible(visible);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Set before the loop so items built afterwards by getItem receive the right render flag.
        selected = position;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.keyAt(i) == position) {
                fragments.valueAt(i).scheduleRendering();
            } else {
                // Every other live item is paused.
                fragments.valueAt(i).pauseContent();
            }
        }
        if (onPageSelected != null) {
            onPageSelected.onResult(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
