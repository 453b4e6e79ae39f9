/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the span count so each
 * column's width stays close to the width of one column when the screen width is split into the
 * requested number of spans. The requested count is kept in the spanCount field, and only the
 * computed count is handed to GridLayoutManager, so every recomputation starts from the request.
 * When the view has no width yet, a one-shot global-layout listener repeats the computation after
 * layout.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager adjusts the span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The requested span count from setSpanCount; both callers of computeSpanCount start from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The computed count goes to the base class only, so spanCount keeps the requested count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes computeSpanCount return the requested count until the next
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Picks the span count, from the given one up to eight more, whose column
     * width comes closest to the screen width divided by the given span count.
     */
    protected final int computeSpanCount(final int originalSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        }

        // A RecyclerView that is not yet laid out reports width 0. Meanwhile the base count stays
        // as requested, and the listener recomputes it after layout.
        if (recyclerView.getWidth() == 0) {
            // Delay setSpanCount until RecyclerView has width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return originalSpanCount;
        }

        int actualSpanCount = originalSpanCount;
        Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdjustColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Tries at most nine counts: the requested one and up to eight more.
            int maxSpanCountIncrement = 9;

            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / originalSpanCount;
            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            // Worked example: screen width 1080 and a requested count of 3 give a target of 360.
            // With a 1440-pixel RecyclerView, 3 spans give 480 (delta 120) and 4 give 360 (delta
            // 0, best). 5 give 288, whose delta 72 exceeds the previous delta, so the loop stops
            // and 4 is returned.
            for (int i = 0; i < maxSpanCountIncrement; i++) {
                int currentSpanCount = originalSpanCount + i;
                int delta = Math.abs(recyclerViewWidth / currentSpanCount - targetColumnWidth);
                if (delta < bestDelta) {
                    actualSpanCount = currentSpanCount;
                    bestDelta = delta;
                } else if (delta > previousDelta) {
                    break;
                }
                previousDelta = delta;
            }
        }

        return actualSpanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once; if the width is still 0,
            // computeSpanCount registers a new one. Before Jelly Bean the removal method is named
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the base setter directly so the requested spanCount field is not overwritten
            // by the computed count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
