package com.velsafen.french.lessons;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its span count so that the columns
 * keep roughly the width they would have with the default span count at the
 * reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Initialized with a null reference to avoid null checks.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Holds the last value passed to setSpanCount. It has no initializer, so a value stored while
     * the superclass constructor runs is kept.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Recomputes the span count once the view has been laid out and has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Remove the listener that got us here.
            // Removes itself so it fires once per registration. If the width is still 0,
            // computeSpanCount registers a new listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
           ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

    /*
     * Find the span count whose column width in the current view is closest to the reference
     * width divided by *defaultSpanCount*.
     *
     * If the view has no width yet, the default is returned and the span count is computed
     * again once the view has been laid out.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        // The weak reference keeps the view from being held alive by this manager. After
        // detachment it is empty and the default is returned.
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;

        if (recyclerView.getWidth() == 0) {
          	ViewTreeObserver observer = recyclerView.getViewTreeObserver();
          	SpanCountUpdater layout_listener = new SpanCountUpdater(recyclerView);
          	observer.addOnGlobalLayoutListener(layout_listener);
          	return defaultSpanCount; // The listener computes the span count again after layout.
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isWideLayout(context)) {
            int viewWidth = recyclerView.getWidth();
            // defaultSpanCount must be positive. Widths use integer division.
            int optimal_column_width = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
            int alternate_column_width;
            int optimal_column_span = defaultSpanCount;

            int smallestDifference = Integer.MAX_VALUE;
            int previous_difference = Integer.MAX_VALUE;
            int alternate_column_span;
            // Try span counts from the default upwards.
            for (int extraColumns = 0; extraColumns < 9; extraColumns ++) {
                // Tries up to eight extra columns. Example: reference width 1200 and default 3
                // give a target of 400. At a view width of 1700, 3 columns give 566 (off by 166),
                // 4 give 425 (off by 25), and 5 give 340 (off by 60). So 4 is returned.
                alternate_column_span = defaultSpanCount + extraColumns;
                alternate_column_width = viewWidth / alternate_column_span;

                int difference = Math.abs(alternate_column_width - optimal_column_width);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    optimal_column_span = alternate_column_span;
                } else if (difference > previous_difference) {
                    // Ties do not stop the search; only a larger difference than the previous step
                    // does.
                    return optimal_column_span;  // The difference is growing again, so the best span count has been passed.
                }

                previous_difference = difference;
            }

            return optimal_column_span;
        } else {
            return defaultSpanCount;  // Just keep the default span count.
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int span_count) {
        super.setSpanCount(span_count);
        // Computed counts bypass this method, so recomputations keep starting from the value
        // given here or to the constructor.
        this.spanCount = span_count;
    }

}
