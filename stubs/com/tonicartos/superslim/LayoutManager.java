/*
 * Stand-in for the LayoutManager of the superslim library, which no registry serves. A small
 * vertical layout manager for sectioned lists: a header (isHeader) or an item with LinearSLM.ID takes
 * a full-width row; GridSLM.ID items of one section share rows of max(1, width / columnWidth)
 * equal cells. A row ends at a header or where firstPosition changes. Headers are inline (not
 * sticky); no item animations and no saved state.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = RecyclerView.NO_POSITION;
    /** Adapter position after the last row placed by fillRow. */
    private int rowEnd;

    /**
     * The context argument is ignored in this stub, whereas the library's constructor uses it to
     * set up its built-in section layouts.
     */
    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof GridSLM.LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        int anchor = 0;
        int offset = 0;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchor = pendingPosition;
            pendingPosition = RecyclerView.NO_POSITION;
        } else if (getChildCount() > 0) {
            anchor = getPosition(getChildAt(0));
            offset = top(getChildAt(0)) - getPaddingTop();
        }
        detachAndScrapAttachedViews(recycler);

        int position = rowStart(recycler, Math.min(anchor, getItemCount() - 1));
        int y = getPaddingTop() + offset;
        while (y < getHeight() - getPaddingBottom() && position < getItemCount()) {
            y = fillRow(recycler, position, y, false);
            position = rowEnd;
        }
        // Close a gap left below the last row (after a shrink), as far as the content allows.
        if (getChildCount() > 0 && y < getHeight() - getPaddingBottom())
            scrollVerticallyBy(y - (getHeight() - getPaddingBottom()), recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0)
            return 0;
        int consumed;
        if (dy > 0) {
            int limit = getHeight() - getPaddingBottom();
            View last = getChildAt(getChildCount() - 1);
            int bottom = bottom(last);
            int next = getPosition(last) + 1;
            while (bottom - dy < limit && next < getItemCount()) {
                bottom = fillRow(recycler, next, bottom, false);
                next = rowEnd;
            }
            consumed = Math.min(dy, Math.max(0, bottom - limit));
        } else {
            View first = getChildAt(0);
            int top = top(first);
            int previous = getPosition(first);
            while (top - dy > getPaddingTop() && previous > 0) {
                previous = rowStart(recycler, previous - 1);
                top = fillRow(recycler, previous, top, true);
            }
            consumed = Math.max(dy, Math.min(0, top - getPaddingTop()));
        }
        offsetChildrenVertical(-consumed);

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (bottom(child) <= getPaddingTop() || top(child) >= getHeight() - getPaddingBottom())
                removeAndRecycleView(child, recycler);
        }
        return consumed;
    }

    /**
     * Lays out the row starting at position, below edge (or above it), and returns the row's other
     * edge. Every cell of a row gets the row's full height, so rows can be recycled cell by cell.
     */
    private int fillRow(RecyclerView.Recycler recycler, int position, int edge, boolean above) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        View first = recycler.getViewForPosition(position);
        LayoutParams lp = (LayoutParams) first.getLayoutParams();
        int columns = columns(lp, width);

        List<View> row = new ArrayList<View>();
        row.add(first);
        rowEnd = position + 1;
        while (row.size() < columns && rowEnd < getItemCount()) {
            View view = recycler.getViewForPosition(rowEnd);
            LayoutParams next = (LayoutParams) view.getLayoutParams();
            if (next.isHeader || next.firstPosition != lp.firstPosition || next.slm != lp.slm) {
                recycler.recycleView(view);
                break;
            }
            row.add(view);
            rowEnd++;
        }

        int cellWidth = width / columns;
        int height = 0;
        for (View view : row) {
            measure(view, cellWidth, -1);
            height = Math.max(height, getDecoratedMeasuredHeight(view) + margins(view, false));
        }
        int top = above ? edge - height : edge;
        int left = getPaddingLeft();
        for (int i = 0; i < row.size(); i++) {
            View view = row.get(i);
            if (above)
                addView(view, i);
            else
                addView(view);
            measure(view, cellWidth, height);
            layoutDecoratedWithMargins(view, left, top, left + cellWidth, top + height);
            left += cellWidth;
        }
        return above ? top : top + height;
    }

    /** First position of the row that holds position (same packing as fillRow). */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        LayoutParams lp = peek(recycler, position);
        int columns = columns(lp, getWidth() - getPaddingLeft() - getPaddingRight());
        if (columns == 1)
            return position;
        int start = lp.firstPosition;
        if (peek(recycler, start).isHeader)
            start++;
        return start + (position - start) / columns * columns;
    }

    private LayoutParams peek(RecyclerView.Recycler recycler, int position) {
        View view = recycler.getViewForPosition(position);
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        recycler.recycleView(view);
        return lp;
    }

    private static int columns(LayoutParams lp, int width) {
        if (lp.isHeader || lp.slm != GridSLM.ID || !(lp instanceof GridSLM.LayoutParams))
            return 1;
        int columnWidth = ((GridSLM.LayoutParams) lp).columnWidth;
        return columnWidth <= 0 ? 1 : Math.max(1, width / columnWidth);
    }

    /** Measures a cell exactly cellWidth wide, and exactly height high when height >= 0. */
    private void measure(View view, int cellWidth, int height) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, cellWidth - margins(view, true)), View.MeasureSpec.EXACTLY);
        int heightSpec = height >= 0
                ? View.MeasureSpec.makeMeasureSpec(Math.max(0, height - margins(view, false)), View.MeasureSpec.EXACTLY)
                : getChildMeasureSpec(getHeight(), getHeightMode(), 0, lp.height, true);
        view.measure(widthSpec, heightSpec);
    }

    private static int margins(View view, boolean horizontal) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    private int top(View view) {
        return getDecoratedTop(view) - ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    private int bottom(View view) {
        return getDecoratedBottom(view) + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public static final int HEADER_INLINE = 0x01;

        public boolean isHeader;
        /**
         * This flag is stored but never read here, so every header lays out as an inline
         * full-width row whatever flags are set, while the library honours the display flags, such
         * as sticky or aligned headers.
         */
        public int headerDisplay = HEADER_INLINE;
        int firstPosition;
        int slm = LinearSLM.ID;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }
}
