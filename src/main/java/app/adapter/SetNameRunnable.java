/*
 * Shows the display name from ChannelNameCallback on the row and stores it as the channel's id so
 * later binds show it directly; a null value or the text "null" changes nothing.
 */
package app.adapter;

import android.view.View;

class SetNameRunnable implements Runnable {
    private final ChannelNameCallback callback;
    private final String displayName;

    SetNameRunnable(ChannelNameCallback callback, String displayName) {
        this.callback = callback;
        this.displayName = displayName;
    }

    @Override
    public void run() {
        if (displayName != null
                && !displayName.equalsIgnoreCase("null")) {
            callback.holder.nameView.setText(displayName);
            callback.channel.id = displayName;
            callback.holder.nameView.setVisibility(View.VISIBLE);
        }
    }
}
