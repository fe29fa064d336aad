/*
 * Queued after a gif change, once settings are reloaded, it asks the host listener to refresh
 * messages.
 */
package app.chat.ui;

public class GifRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public GifRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshMessages();
    }
}
