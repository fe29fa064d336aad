/*
 * Queued after an autoEmotes change, it makes the settings fragment's host listener reload
 * autocomplete, as the autoAt runnable does.
 */
package app.chat.ui;

public class AutoEmotesReloadRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public AutoEmotesReloadRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).reloadAutocomplete();
    }
}
