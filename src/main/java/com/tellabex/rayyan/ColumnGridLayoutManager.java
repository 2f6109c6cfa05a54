/*
 * Grid layout manager that picks its column count from the RecyclerView's width, treating the span
 * count it is given as a minimum. When attached, it searches for the count whose column width
 * comes closest to a desired width. If the width is not yet known, it searches again after the
 * first layout. The computed count is applied through the superclass setter, so the minimum stays
 * in spanCount.
 */
package com.tellabex.rayyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a view alive; cleared on detach, after which
     * calculateSpanCount returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The minimum span count, as given to the constructor or to setSpanCount. The span count
     * worked out from the width is applied without changing it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; removeOnGlobalLayoutListener exists only
            // from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return minSpanCount;
        // A width of 0 means no layout has happened yet. The listener recomputes after layout, and
        // the minimum is used until then.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return minSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Example: width 1080, base width 360 and minimum 2 give a desired width of 180.
            // Counts 2 to 6 give columns of 540, 360, 270, 216 and 180, with differences shrinking
            // to 0. Count 7 gives 154, a larger difference, so the loop stops and returns 6.
            final int desiredColumnWidth = DisplayUtils.getBaseWidth(context) / minSpanCount;
            int bestSpanCount = minSpanCount;
            int bestDifferenceFromDesiredWidth = Integer.MAX_VALUE;
            int extraSpans;
            // Tries at most nine counts, from the minimum up. Column width only falls as the count
            // rises, so once the difference grows it cannot shrink again and the loop stops. An
            // equal difference keeps the smaller count.
            for (extraSpans = 0; extraSpans < 9; extraSpans++) {
                int spanCountGuess = minSpanCount + extraSpans;
                final int columnWidthGuess = width / spanCountGuess;
                final int differenceFromDesiredWidth = Math.abs(columnWidthGuess - desiredColumnWidth);
                if (differenceFromDesiredWidth < bestDifferenceFromDesiredWidth) {
                    bestDifferenceFromDesiredWidth = differenceFromDesiredWidth;
                    bestSpanCount = spanCountGuess;
                } else if (differenceFromDesiredWidth > bestDifferenceFromDesiredWidth) {
                    break;
                }
            }
            return bestSpanCount;
        } else {
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        final int spanCountForWidth = calculateSpanCount(spanCount);
        super.setSpanCount(spanCountForWidth);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Records the new minimum; unlike the internal calls, this applies the count straight away
     * without checking the width.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
