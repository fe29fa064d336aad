/*
 * Linear layout manager, vertical by default or built with a given orientation and reverse flag.
 * It lays out extra space beyond the viewport, disables predictive item animations and swallows
 * exceptions from layout.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.content.res.Resources;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixedLinearLayoutManager extends LinearLayoutManager
{

    public FixedLinearLayoutManager(Context context)
    {
        super(context);
    }

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Twice the screen height in pixels, for example 4680 on a display 2340 pixels tall. A value
     * of 0 or less falls back to the default extra space.
     */
    public int extraLayoutPixels = Resources.getSystem().getDisplayMetrics().heightPixels * 2;


    /**
     * Returning false makes RecyclerView skip the pre-layout pass used for predictive add and
     * remove animations.
     */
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
     * Any exception from the layout pass is caught and dropped, so that pass ends without
     * finishing.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception ignored){

        }
    }

}
