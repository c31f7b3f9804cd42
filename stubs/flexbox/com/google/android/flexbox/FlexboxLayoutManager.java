package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the flexbox layout manager, which is not served for the support library: a
 * single-line flex layout on top of LinearLayoutManager. It takes the flex direction row (0) or
 * column (2) and spreads the free space of the main axis as justify-content does (0 flex start,
 * 1 flex end, 2 center, 3 space between, 4 space around). Only the members the app calls are here.
 */
public class FlexboxLayoutManager extends LinearLayoutManager {
    private int justifyContent = 0;

    public FlexboxLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    public void setFlexDirection(int flexDirection) {
        setOrientation(flexDirection == 2 ? VERTICAL : HORIZONTAL);
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        int n = getChildCount();
        if (n == 0 || n < state.getItemCount())
            return;
        boolean vertical = getOrientation() == VERTICAL;
        int used = 0;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            used += vertical ? getDecoratedMeasuredHeight(child) : getDecoratedMeasuredWidth(child);
        }
        int free = (vertical ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight()) - used;
        if (free <= 0)
            return;
        for (int i = 0; i < n; i++) {
            // Children are in layout order, so the i-th gets i gaps before it.
            int shift;
            switch (justifyContent) {
                case 1: shift = free; break;
                case 2: shift = free / 2; break;
                case 3: shift = n > 1 ? free * i / (n - 1) : 0; break;
                case 4: shift = free * (2 * i + 1) / (2 * n); break;
                default: shift = 0; break;
            }
            View child = getChildAt(i);
            if (vertical)
                child.offsetTopAndBottom(shift);
            else
                child.offsetLeftAndRight(shift);
        }
    }
}
