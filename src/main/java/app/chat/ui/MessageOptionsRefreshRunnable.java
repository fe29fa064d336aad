/*
 * Queued after a messageOptions change, it asks the settings fragment's host listener to refresh
 * messages.
 */
package app.chat.ui;

public class MessageOptionsRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public MessageOptionsRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshMessages();
    }
}
