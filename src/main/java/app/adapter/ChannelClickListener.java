/*
 * Joins the looked-up channel and closes the drawer when its name is tapped after a successful
 * lookup, keyed by url when set and by title otherwise; when both are null the tap does nothing.
 */
package app.adapter;

import android.view.View;

import app.ui.theme.ChannelKeys;

class ChannelClickListener implements View.OnClickListener {
    private final LogoLoadRunnable runnable;

    ChannelClickListener(LogoLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        if (runnable.lookup.channel.url != null) {
            runnable.lookup.adapter.controller.joinChannel(ChannelKeys.keyOf(runnable.lookup.channel.url), true);
            runnable.lookup.adapter.controller.closeDrawer();
        } else if (runnable.lookup.channel.title != null) {
            runnable.lookup.adapter.controller.joinChannel(ChannelKeys.keyOf(runnable.lookup.channel.title), true);
            runnable.lookup.adapter.controller.closeDrawer();
        }
    }
}
