/*
 * Adapts a GridLayoutManager's column count to the RecyclerView's width. On attach it keeps a weak
 * reference to the view and sets the span count from computeSpanCount. If the view has no width
 * yet, computeSpanCount returns the default span count and adds a one-shot layout listener that
 * recomputes it after layout. Detaching clears the reference, so later calls fall back to the
 * default.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager holds no strong link to the view; it starts empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    private final int defaultSpanCount;

   public ColumnGridLayoutManager(final Context context, final int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    // Picks the span count (from defaultSpanCount up to defaultSpanCount + 8) whose column width
    // comes closest to the reference width divided by defaultSpanCount
    protected final int computeSpanCount(final int defaultSpanCount) {
       RecyclerView recyclerView = recyclerViewRef.get();
       if (recyclerView == null) {
           return defaultSpanCount;
       } else {
           final int recyclerViewWidth = recyclerView.getWidth();

           if (recyclerViewWidth == 0) {
               // A width of 0 means the view has not been laid out yet. The listener recomputes
               // the span count once layout gives it a real width.
               recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalculatingListener(recyclerView));
               return defaultSpanCount;
           } else {
               final Context context = recyclerView.getContext();
               if (DisplayUtils.useAdaptiveColumns(context)) {
                   int spanCountOffset = 0;
                   int offset = Integer.MAX_VALUE;

                   int bestSpanCount = defaultSpanCount;

                   // Example: reference width 1080 with default 2 gives a target width of 540. For
                   // a 1600 view, 2 spans gives offset 260, 3 spans gives 7 and becomes best, and
                   // 4 spans gives 140, which is worse, so 3 is returned.
                   final int columnWidth = (DisplayUtils.getReferenceWidth(context) / defaultSpanCount);
                   // previousOffset starts at MAX_VALUE, so the first attempt always becomes best.
                   // The loop stops at the first worse offset; an equal offset keeps searching
                   // without changing best. At most 9 counts are tried, up to default + 8.
                   for (int previousOffset = Integer.MAX_VALUE; spanCountOffset < 9; ++spanCountOffset, previousOffset = offset) {
                       final int attemptSpanCount = defaultSpanCount + spanCountOffset;
                       offset = Math.abs((recyclerViewWidth / attemptSpanCount) - columnWidth);
                       if (offset < previousOffset) {
                           bestSpanCount = attemptSpanCount;
                       } else {
                           if (offset > previousOffset) {
                               return bestSpanCount;
                           }
                       }
                   }
                   return bestSpanCount;
               } else {
                   return defaultSpanCount;
               }
           }
       }
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the span count the manager was made with, not from an adapted one.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRecalculatingListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalculatingListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires only once. removeGlobalOnLayoutListener is the
            // name of this method before JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }


}
