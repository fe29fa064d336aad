/*
 * Queued after a chatLimit change, it has the settings fragment's host listener apply the chat
 * limit.
 */
package app.chat.ui;

public class ChatLimitRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public ChatLimitRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).applyChatLimit();
    }
}
