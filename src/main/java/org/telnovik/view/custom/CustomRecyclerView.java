/*
 * RecyclerView whose requestLayout does nothing, so adapter updates, child resizes and
 * RecyclerView's own internal calls never schedule a layout pass by themselves.
 */
package org.telnovik.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Layout requests are ignored; use requestLayoutNow() to force one
    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout() {
    }

    /**
     * Calls RecyclerView's own requestLayout directly, going around the empty override.
     */
    public void requestLayoutNow() {
        super.requestLayout();
    }
}
