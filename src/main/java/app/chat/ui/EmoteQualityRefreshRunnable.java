/*
 * Queued after an emoteQuality change, it has the host listener reload emotes and then refresh the
 * chat view, in that order.
 */
package app.chat.ui;

public class EmoteQualityRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public EmoteQualityRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).reloadEmotes();
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshChatView();
    }
}
