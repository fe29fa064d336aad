/*
 * Queued after a clipsFirst change, it has the settings fragment's host listener apply the new
 * clips order.
 */
package app.chat.ui;

public class ClipsFirstRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public ClipsFirstRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).applyClipsOrder();
    }
}
