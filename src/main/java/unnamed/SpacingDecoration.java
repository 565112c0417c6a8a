/*
 * Gives each cover cell half the spacing on every side, so two neighbouring covers end up a full
 * spacing apart; for example, spacing 16 puts 8 on each side. Cells of any other view type keep
 * zero offsets.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts space around the cover cells of a grid; full-width rows get none.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final RecyclerView.Adapter<?> adapter;

    public SpacingDecoration(int spacing, RecyclerView.Adapter<?> adapter) {
        this.spacing = spacing;
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION occurs for views being removed, and the check keeps getItemViewType from
        // being asked about it; RecyclerView zeroes outRect before each call, so skipped cells get
        // no space. With odd spacing, integer division drops one pixel: 9 gives 4 per side.
        if (position != RecyclerView.NO_POSITION && adapter.getItemViewType(position) == MagazineAdapter.TYPE_COVER) {
            outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        }
    }
}
