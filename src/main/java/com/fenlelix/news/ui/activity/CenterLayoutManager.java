/*
 * Changes the layout manager of the tab bar so that a smooth scroll to a tab finishes with that
 * tab centred rather than just brought into view. Instant jumps such as scrollToPosition keep the
 * normal LinearLayoutManager behaviour.
 */
package com.fenlelix.news.ui.activity;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Smooth scrolls end with the target row in the middle of the bar.
 */
class CenterLayoutManager extends LinearLayoutManager {

    CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is made for each call. Only the end position it aims for is changed.
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // The distance that moves the row's centre onto the bar's centre.
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // For a 360-pixel bar (box 0 to 360) and a row at 400 to 500, the result is 180 -
                // 450 = -270. That moves the row left until its centre sits at 180. Integer
                // division can leave the result one pixel off for odd widths.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
