/*
 * Reads the title from the callback's channel, writes it into the callback holder's name view and
 * makes that view visible, so "#foo" appears as "foo"; it touches views, so it must run on the
 * main thread.
 */
package app.adapter;

import android.view.View;

/**
 * Parse failure. Shows the title without "#".
 */
class ShowTitleRunnable implements Runnable {
    private final ChannelNameCallback callback;

    ShowTitleRunnable(ChannelNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.holder.nameView.setText(callback.channel.title.replace("#", ""));
        callback.holder.nameView.setVisibility(View.VISIBLE);
    }
}
