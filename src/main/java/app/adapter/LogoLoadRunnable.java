/*
 * Applies a successful lookup to the row by installing ChannelClickListener, showing the display
 * name, and starting Glide loads that end in logo targets which store the icon on the channel. A
 * placeholder is first requested into SizedLogoTarget so the row gets an icon quickly. A second
 * load then depends on logoUrl: the text "null" sends the placeholder to DefaultLogoTarget, a null
 * value sends it to PlaceholderLogoTarget, and any other value is loaded as an address into
 * UrlLogoTarget. Each load is skipped when the activity is null or destroyed.
 */
package app.adapter;

import org.telnovik.R;

import app.ui.theme.DisplayUtils;

class LogoLoadRunnable implements Runnable {
    final ChannelLookupCallback lookup;
    final String logoUrl;

    LogoLoadRunnable(ChannelLookupCallback lookup, String logoUrl) {
        this.lookup = lookup;
        this.logoUrl = logoUrl;
    }

    @Override
    public void run() {
        lookup.holder.nameView.setOnClickListener(new ChannelClickListener(this));

        // The text "null" is treated as no display name, so the row keeps showing the title.
        if (lookup.channel.id != null
                && !lookup.channel.id.equalsIgnoreCase("null")) {
            lookup.holder.nameView.setText(lookup.channel.id);
        }

        // Every load in this method shares this 32dp size, which is also passed to the targets so
        // their setBounds matches the override.
        int size = DisplayUtils.dpToPx(lookup.adapter.activity, 32);

        if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
            com.bumptech.glide.Glide.with(lookup.adapter.activity)
                    .load(lookup.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                    .into(new SizedLogoTarget(this, size));
        }

        // A missing logo and the text "null" both fall back to the placeholder, each through its
        // own target; only other text is fetched remotely.
        if (logoUrl != null) {
            if (logoUrl.equalsIgnoreCase("null")) {
                if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
                    com.bumptech.glide.Glide.with(lookup.adapter.activity)
                            .load(lookup.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder))
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                            .into(new DefaultLogoTarget(this, size));
                }
            } else {
                if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
                    com.bumptech.glide.Glide.with(lookup.adapter.activity)
                            .load(logoUrl)
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                            .into(new UrlLogoTarget(this, size));
                }
            }
        } else {
            if (lookup.adapter.activity != null && !lookup.adapter.activity.isDestroyed()) {
                com.bumptech.glide.Glide.with(lookup.adapter.activity)
                        .load(lookup.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder))
                        .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().override(size, size).skipMemoryCache(true))
                        .into(new PlaceholderLogoTarget(this, size));
            }
        }
    }
}
