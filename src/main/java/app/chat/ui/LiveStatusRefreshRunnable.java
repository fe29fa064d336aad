/*
 * Queued after liveStatusNotifications changes, it restarts live status updates through the host
 * listener.
 */
package app.chat.ui;

import app.chat.emoticon.AppSettings;
import app.scroll.FragmentListener;

public class LiveStatusRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public LiveStatusRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        FragmentListener fragmentListener = SettingsFragment.getFragmentListener(this.listener.fragment);
        // Stopping first avoids running two update loops. On to off leaves them stopped, off to on
        // starts them, and isLiveStatus is read only when this runs.
        fragmentListener.stopLiveStatusUpdates();
        if (AppSettings.getInstance(this.listener.fragment.getActivity()).isLiveStatus()) {
            SettingsFragment.getFragmentListener(this.listener.fragment).startLiveStatusUpdates();
        }
    }
}
