package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import b.b.h0;

/**
 * Used when the lookup gave no logo value. Stores the placeholder and makes the switch visible.
 */
class PlaceholderLogoTarget extends c.e.a.w.l.n<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    PlaceholderLogoTarget(LogoLoadRunnable runnable, int size) {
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
