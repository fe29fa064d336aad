/*
 * Receives the first placeholder load from LogoLoadRunnable. It bounds the image to the given
 * square, stores it as the channel's icon and shows it with the switch visible; a later target
 * from the same runnable may overwrite both.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

class SizedLogoTarget extends com.bumptech.glide.request.target.SimpleTarget<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    SizedLogoTarget(LogoLoadRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        runnable.lookup.channel.icon = resource;

        runnable.lookup.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
    }
}
