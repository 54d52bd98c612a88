/*
 * Stand-in for the GridSLM section layout of the superslim library, which no registry serves. Items
 * carrying its id share rows within their section; the column width is a minimum and the cells
 * stretch to fill the row (see LayoutManager).
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridSLM {
    public static final int ID = 1;

    public static class LayoutParams extends LayoutManager.LayoutParams {
        int columnWidth;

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

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source instanceof ViewGroup.MarginLayoutParams)
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            return new LayoutParams(source);
        }

        /** The minimum column width in pixels; headers ignore it. */
        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }
    }
}
