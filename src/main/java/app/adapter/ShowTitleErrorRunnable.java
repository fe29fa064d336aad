/*
 * Rebuilds a channel row's label from shared callback state: it reads the channel title, deletes
 * every "#" anywhere in it (so "#a#b" shows as "ab"), and unhides the name view; as view work it
 * must run on the main thread.
 */
package app.adapter;

import android.view.View;

/**
 * Network failure. Shows the title without "#" and makes the name visible.
 */
class ShowTitleErrorRunnable implements Runnable {
    private final ChannelNameCallback callback;

    ShowTitleErrorRunnable(ChannelNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.holder.nameView.setText(callback.channel.title.replace("#", ""));
        callback.holder.nameView.setVisibility(View.VISIBLE);
    }
}
