package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import b.b.h0;

/**
 * Receives the logo loaded from the URL the server returned for this channel.
 */
class UrlLogoTarget extends c.e.a.w.l.n<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    UrlLogoTarget(LogoLoadRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void a(@h0 Drawable resource, c.e.a.w.m.f_2<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        // The icon is stored unconditionally, so the next bind takes the resolved path. The match
        // drops spaces from the shown text and "#" from the title.
        runnable.lookup.channel.icon = resource;

        // Only show the logo if the holder still shows this channel
        if (runnable.lookup.holder.nameView.getText().toString()
                .replace(" ", "")
                .equalsIgnoreCase(runnable.lookup.channel.title.replace("#", ""))) {
            runnable.lookup.holder.nameView.setCompoundDrawables(
                    resource,
                    null,
                    null,
                    null
            );
        }

        // The switch is shown whether or not the row still matches.
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
    }
}
