package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import b.b.h0;

/**
 * Sets the placeholder icon, shows the switch, then writes the title without "#". The title must
 * be non-null here.
 */
class NameLogoTarget extends c.e.a.w.l.n<Drawable> {
    private final NameFallbackRunnable runnable;
    private final int size;

    NameLogoTarget(NameFallbackRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void a(@h0 Drawable resource, c.e.a.w.m.f_2<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        runnable.lookup.channel.icon = resource;

        runnable.lookup.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
        runnable.lookup.holder.nameView.setText(runnable.lookup.channel.title.replace("#", ""));
    }
}
