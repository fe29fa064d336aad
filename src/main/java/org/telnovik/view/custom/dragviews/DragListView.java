/*
 * Hosts one RecyclerView, built in the constructor and sized to fill this FrameLayout, and gates
 * all of its touch handling on the public scrollingEnabled flag, which setScrollingEnabled can
 * change at any time. Callers set the layout manager and a ReorderableAdapter through this view.
 * setAdapter keeps its own reference, so getAdapter returns that field rather than asking the
 * RecyclerView.
 */
package org.telnovik.view.custom.dragviews;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.reorder.ReorderableAdapter;

/**
 * A list of reorderable rows: a RecyclerView built in the constructor, fed by a ReorderableAdapter.
 */
public class DragListView extends FrameLayout
{
    public RecyclerView recyclerView;
    public ReorderableAdapter adapter;
    public boolean scrollingEnabled = true;

    public DragListView(Context context)
    {
        super(context);
        recyclerView = new RecyclerView(context)
        {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent e)
            {
                // With scrolling off, the && returns false before the superclass runs, so the list
                // never takes a gesture away from its rows and its own scroll handling never sees
                // the event.
                return scrollingEnabled && super.onInterceptTouchEvent(e);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e)
            {
                // The same gate applies to events the list handles itself: while scrollingEnabled
                // is false, no touch scrolls or flings it.
                return scrollingEnabled && super.onTouchEvent(e);
            }
        };
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrollingEnabled = enabled;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(ReorderableAdapter adapter, boolean hasFixedItemSize)
    {
        this.adapter = adapter;
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }

    public ReorderableAdapter getAdapter()
    {
        return adapter;
    }
}
