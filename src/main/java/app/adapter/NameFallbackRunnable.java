/*
 * Runs when a lookup response fails to parse. It routes taps to NameClickListener and loads the
 * 32dp circle-cropped placeholder into NameLogoTarget, skipping the load when the activity is null
 * or destroyed. The computed size also goes to the target so its bounds match the override.
 */
package app.adapter;

import org.telnovik.R;

import app.ui.theme.DisplayUtils;

class NameFallbackRunnable implements Runnable {
    final ChannelLookupCallback lookup;

    NameFallbackRunnable(ChannelLookupCallback lookup) {
        this.lookup = lookup;
    }

    @Override
    public void run() {
        int size = DisplayUtils.dpToPx(lookup.adapter.activity, 32);
        lookup.holder.nameView.setOnClickListener(new NameClickListener(this));

        if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
            com.bumptech.glide.Glide.with(lookup.adapter.activity)
                    .load(lookup.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                    .into(new NameLogoTarget(this, size));
        }
    }
}
