package net.jalrotra.nandaiuy.omno;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Use this instead of GridLayoutManager when you want to decide the number of columns based on
 * your design (number of columns offered) but you want the column width to be equal to the one
 * you would have when using normal a LinearLayoutManager as a row of equal-sized heights.
 *
 * Call constructor constructor(context, your desired number of columns) and the number of columns
 * will be changed every time the Window sizes are modified so that the layout is the closest one to
 * the column width you aim to have in your layout, eg. if your list items have this width when you show
 * them in a linear layout, call constructor(context, minimum number of columns) and the view will behave
 * in such a way that the column width is the closest to the linear-layout one (up to a number of columns).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Changes on setSpanCount() calls. The newly-assigned spancount is saved here.
     * It will be used at onAttachedToWindow as the original spancount value in following
     * iterations. At the first iteration, it is the value used when creating the object.
     */
    protected int spanCount;
    /**
     * To assign and get the recyclerView we are attached to. The reference is created each time we
     * get attached. Possible to call at onAttachedToWindow and onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * You might want to pass there a higher value than your normal desired column-width-based span
     * count, and then use computeSpanCount value to fit to the ideal value.
     *
     * @param context
     * @param spanCount
     */
    public ColumnGridLayoutManager (Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count whose column width is the closest to the aimed one. If the device is
     * not a phone, the return is just the span count passed in.
     *
     * @param initialSpanCount
     */
    @SuppressWarnings("deprecation")
    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of zero means the view has not been laid out yet. The count is then computed
            // again after the first global layout.
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet: compute again once the layout is done
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            } else {
                // The whole width of the RecyclerView is used, with padding and item decorations
                // ignored.
                int columnWidth = recyclerView.getWidth();
                // Consider our desired value just for phones. On tablets, we are going to leave standard values unchanged
                Context recyclerViewContext = recyclerView.getContext();
                if (ScreenUtils.isPhone(recyclerViewContext)) {
                    // The aim is the column width the initial span count would give on the full
                    // screen. For example, 1080 px / 2 = 540 px.
                    int columnWidthAimPx = ScreenUtils.getScreenWidthPx(recyclerViewContext) / initialSpanCount;

                    // At most nine counts are tried, from initialSpanCount to initialSpanCount +
                    // 8.
                    final int maximumOptimalScope = 9;
                    int i  = 0, spanCountAux = initialSpanCount, bestDiff = Integer.MAX_VALUE, bestDiffAux = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestValue = initialSpanCount;
                    // If this algorythm seems pretty inefficient, it is
                    for (; i < maximumOptimalScope; i++, spanCountAux ++) {
                        // the "divide in pixels" will return an exact value here, although the actual layout
                        // will (probably) be rounding one pixel there or there. But again, we want to obtain
                        // the best theoretical approximation, feeling free that the real one will be close enough
                        bestDiffAux = Math.abs(columnWidth / spanCountAux - columnWidthAimPx);
                        if (bestDiffAux < bestDiff) {
                            bestValue = spanCountAux;
                            bestDiff = bestDiffAux;
                        } else if (bestDiffAux > previousDiff) {
                            // The difference is growing again, so the best value was already found
                            break;
                        }
                        previousDiff = bestDiffAux;
                    }

                    return bestValue;
                }
            }
        }

        // With no RecyclerView attached, on tablets, or while waiting for layout, the span count
        // passed in is kept.
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The last span count that was set is the starting point, so each attach (for example
        // after a rotation) searches from the same base.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared on detach, so computeSpanCount does nothing until the view is
        // attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);

    }

    /**
     * We will save the last set spanCount value in order to pass it again through computeSpanCount
     * each time the view is required to be redrawn (eg. post rotation).
     * @param spanCount
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every span count that is set, including computed ones, is recorded here and becomes the
        // base for the next computation.
        this.spanCount = spanCount;
    }

    // INNER CLASSES --------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before updating, so it runs only once per
                // registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }

    }
}
