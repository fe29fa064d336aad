package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import b.b.h0;

/**
 * Used when the logo field is the text "null". Stores the placeholder as the icon and makes the
 * switch visible.
 */
class DefaultLogoTarget extends c.e.a.w.l.n<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    DefaultLogoTarget(LogoLoadRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void a(@h0 Drawable resource, c.e.a.w.m.f_2<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        runnable.lookup.channel.icon = resource;

        runnable.lookup.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
    }
}
