/*
 * Reserves room for divider strips between RecyclerView cells and paints them. getItemOffsets
 * gives each cell a right gap unless it ends its row, and a bottom gap unless it sits in the final
 * row. onDraw then paints rectangles into exactly those gaps using the same spanCount,
 * isLastColumn and isLastRow tests, so the space and the paint always agree. Both read the span
 * count from the layout manager on every call and treat any manager that is not a
 * GridLayoutManager as a single column.
 */
package com.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines of a fixed size and colour between the cells of a list or grid RecyclerView:
 * below every row but the last, and right of every column but the last.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {
    private final int size;
    private final Paint paint = new Paint();

    /**
     * @param sizePx   line thickness in pixels
     * @param colorRes colour resource id of the lines
     */
    public DividerGridItemDecoration(Context context, int sizePx, int colorRes) {
        this.size = sizePx;
        paint.setColor(context.getResources().getColor(colorRes));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Non-grid managers, e.g. a LinearLayoutManager, count as one span, so every item is its own
     * last column and only the bottom lines remain.
     */
    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).getSpanCount();
        }
        return 1;
    }

    private boolean isLastColumn(int position, int spanCount) {
        // With 3 spans, positions 2, 5 and 8 end a row: (2 + 1) % 3 == 0. Each item is taken to
        // fill one span; span sizes set by a SpanSizeLookup are not considered.
        return (position + 1) % spanCount == 0;
    }

    private boolean isLastRow(int position, int spanCount, int itemCount) {
        // Ceiling division: 7 items in 3 spans give (7 + 2) / 3 = 3 rows, so positions 6 and up (6
        // / 3 == 2) form the last row.
        int rows = (itemCount + spanCount - 1) / spanCount;
        return position / spanCount == rows - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed or not yet bound has no adapter position, so it gets no gap.
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int spanCount = spanCount(parent);
        int itemCount = parent.getAdapter().getItemCount();
        int right = isLastColumn(position, spanCount) ? 0 : size;
        int bottom = isLastRow(position, spanCount, itemCount) ? 0 : size;
        outRect.set(0, 0, right, bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getAdapter() == null) {
            return;
        }
        int spanCount = spanCount(parent);
        int itemCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (!isLastRow(position, spanCount, itemCount)) {
                int top = child.getBottom() + params.bottomMargin;
                // The horizontal strip runs size pixels past the cell's right edge, so it also
                // fills the corner where it meets this cell's vertical strip.
                c.drawRect(child.getLeft() - params.leftMargin, top,
                        child.getRight() + params.rightMargin + size, top + size, paint);
            }
            if (!isLastColumn(position, spanCount)) {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, child.getTop() - params.topMargin,
                        left + size, child.getBottom() + params.bottomMargin, paint);
            }
        }
    }
}
