/*
 * Runs after a lookup network failure. It routes the row's taps to ErrorClickListener and loads
 * the placeholder icon into ErrorLogoTarget, circle-cropped to 32dp and skipping the memory cache.
 * The load is skipped when the activity is null or destroyed, since Glide cannot start a request
 * for a destroyed activity.
 */
package app.adapter;

import org.telnovik.R;

import app.ui.theme.DisplayUtils;

class ErrorFallbackRunnable implements Runnable {
    final ChannelLookupCallback lookup;

    ErrorFallbackRunnable(ChannelLookupCallback lookup) {
        this.lookup = lookup;
    }

    @Override
    public void run() {
        lookup.holder.nameView.setOnClickListener(new ErrorClickListener(this));

        int size = DisplayUtils.dpToPx(lookup.adapter.activity, 32);

        if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
            com.bumptech.glide.Glide.with(lookup.adapter.activity)
                    .load(lookup.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                    .into(new ErrorLogoTarget(this, size));
        }
    }
}
