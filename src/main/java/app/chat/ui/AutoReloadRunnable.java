/*
 * Queued after the auto setting changes, it makes the settings fragment's host listener reload
 * autocomplete.
 */
package app.chat.ui;

public class AutoReloadRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public AutoReloadRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).reloadAutocomplete();
    }
}
