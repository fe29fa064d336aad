/*
 * Preference row that keeps the platform's default layout and only shifts its title and summary
 * text to the right.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.ui.theme.DisplayUtils;

public class CustomPreference extends Preference {

    @RequiresApi(api = 21)
    public CustomPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }

    /**
     * Builds the default row through super, then gives both the title and the summary a left
     * padding of DisplayUtils.dpToPx(getContext(), 5). setPadding sets all four sides, so any top,
     * right or bottom padding these views had from the layout becomes zero.
     */
    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Indent the title and summary slightly
        TextView title = view.findViewById(android.R.id.title);
        TextView desc = view.findViewById(android.R.id.summary);
        int leftMargin = DisplayUtils.dpToPx(getContext(),5);
        title.setPadding(leftMargin,0,0,0);
        desc.setPadding(leftMargin,0,0,0);
        return view;
    }
}
