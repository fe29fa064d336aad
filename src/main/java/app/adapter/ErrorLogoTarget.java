/*
 * Completes the network-failure path. The placeholder is bounded to a square, stored as the
 * channel's icon and shown left of the name with the switch visible. The name becomes the title
 * without '#', so "#music" shows as "music"; the title must be non-null here, since replace is
 * called on it directly.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

class ErrorLogoTarget extends com.bumptech.glide.request.target.SimpleTarget<Drawable> {
    private final ErrorFallbackRunnable runnable;
    private final int size;

    ErrorLogoTarget(ErrorFallbackRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        runnable.lookup.channel.icon = resource;

        runnable.lookup.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
        runnable.lookup.holder.nameView.setText(runnable.lookup.channel.title.replace("#", ""));
    }
}
