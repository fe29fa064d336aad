/*
 * After a lookup network failure, joins the channel by its title with '#' removed and closes the
 * drawer; a null title leaves the tap inert.
 */
package app.adapter;

import android.view.View;

import app.ui.theme.ChannelKeys;

class ErrorClickListener implements View.OnClickListener {
    private final ErrorFallbackRunnable runnable;

    ErrorClickListener(ErrorFallbackRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        if (runnable.lookup.channel.title != null) {
            runnable.lookup.adapter.controller.joinChannel(ChannelKeys.keyOf(runnable.lookup.channel.title.replace("#", "")), true);
            runnable.lookup.adapter.controller.closeDrawer();
        }
    }
}
