/*
 * Grid layout manager that works out its column count from a target item width on every layout
 * pass. Otherwise it behaves like the fixed managers: it lays out extra space off screen, disables
 * predictive animations and swallows exceptions during layout. It starts with one span until the
 * first layout computes the real count.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.Resources;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixedGridLayoutManagerEmote extends GridLayoutManager
{

    /**
     * Twice the screen height in pixels; 0 or less uses the superclass's extra space.
     */
    public int extraLayoutPixels = Resources.getSystem().getDisplayMetrics().heightPixels * 2;
    public boolean needsSpanUpdate = true;
    public int itemWidth;
    public FixedGridLayoutManagerEmote(Context context, int itemWidth)
    {
        super(context, 1);
        setItemWidth(itemWidth);
    }


    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return false;
    }

    @Override
    public int getExtraLayoutSpace(RecyclerView.State state)
    {
        return extraLayoutPixels > 0 ? extraLayoutPixels : super.getExtraLayoutSpace(state);
    }

    /**
     * Only positive widths that differ from the current one are stored. Any other value is ignored
     * and the previous width is kept.
     */
    public void setItemWidth(int itemWidth) {
        if (itemWidth > 0 && itemWidth != this.itemWidth) {
            this.itemWidth = itemWidth;
            needsSpanUpdate = true;
        }

    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Fit as many columns of itemWidth as the available space allows
            int width, padding;
            if (getOrientation() == VERTICAL) {
                width = getWidth() - getPaddingRight();
                padding = getPaddingLeft();
            } else {
                width = getHeight() - getPaddingTop();
                padding = getPaddingBottom();
            }
            int totalSpace = width - padding;
            int spanCount = Math.max(1, totalSpace / itemWidth);
            setSpanCount(spanCount);
            needsSpanUpdate = false;
            super.onLayoutChildren(recycler, state);
        }catch (Exception ignored){

        }
    }

}
