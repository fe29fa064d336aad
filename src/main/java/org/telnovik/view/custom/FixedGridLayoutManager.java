/*
 * Grid layout manager with a fixed column count that lays out extra off-screen rows, turns off
 * predictive item animations and swallows any exception thrown during layout.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.Resources;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixedGridLayoutManager extends GridLayoutManager
{

    public FixedGridLayoutManager(Context context, int columns)
    {
        super(context, columns);
}
    /**
     * Twice the device screen height in pixels, read from the system display metrics. A value of 0
     * or less falls back to the superclass's extra space.
     */
    public int extraLayoutPixels = Resources.getSystem().getDisplayMetrics().heightPixels * 2;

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
     * An exception from the layout pass ends that pass silently instead of reaching the caller.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch (Exception ignored){

        }
    }

}
