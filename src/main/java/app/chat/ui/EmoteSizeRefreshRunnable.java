/*
 * Queued after an emoteSize change, it reloads emotes through the host listener, then refreshes
 * the chat view.
 */
package app.chat.ui;

public class EmoteSizeRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public EmoteSizeRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).reloadEmotes();
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshChatView();
    }
}
