/*
 * Receives the channel logo fetched from its address and bounds it to the square size. It stores
 * the logo on the channel unconditionally, so the next bind shows it even if this holder now
 * displays another row.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

class UrlLogoTarget extends com.bumptech.glide.request.target.SimpleTarget<Drawable> {
    private final LogoLoadRunnable runnable;
    private final int size;

    UrlLogoTarget(LogoLoadRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
        resource.setBounds(0, 0, size, size);

        runnable.lookup.channel.icon = resource;

        // Only show the logo if the holder still shows this channel
        if (runnable.lookup.holder.nameView.getText().toString()
                .replace(" ", "")
                .equalsIgnoreCase(runnable.lookup.channel.title.replace("#", ""))) {
            // The match removes spaces from the displayed text and '#' from the title, so a
            // display name "Music Live" on screen matches the title "#musiclive".
            runnable.lookup.holder.nameView.setCompoundDrawables(
                    resource,
                    null,
                    null,
                    null
            );
        }

        // The switch is revealed whether or not the logo was applied to the row.
        runnable.lookup.holder.switchView.setVisibility(View.VISIBLE);
    }
}
