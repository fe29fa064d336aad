/*
 * Receives the placeholder loaded when the lookup's logo is the text "null". It bounds the image
 * to the given square, stores it as the channel's icon so later binds take the complete path, and
 * shows it on the row with the switch made visible.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

class DefaultLogoTarget extends com.bumptech.glide.request.target.SimpleTarget<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    DefaultLogoTarget(LogoLoadRunnable runnable, int size) {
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
