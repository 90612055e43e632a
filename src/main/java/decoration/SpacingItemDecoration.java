/*
 * Gives list items pixel offsets from getItemOffsets: a leading gap on each item and a trailing
 * one only on the last.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Equal gaps along a list: before every item and after the last one. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Spacing 8 with three items: each gets 8 before it and position 2 also 8 after, so both
        // ends and every gap measure 8.
        boolean last = parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // A horizontal GridLayoutManager, being a LinearLayoutManager, also lands here.
        if (manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.left = spacing;
            outRect.right = last ? spacing : 0;
        } else {
            outRect.top = spacing;
            outRect.bottom = last ? spacing : 0;
        }
    }
}
