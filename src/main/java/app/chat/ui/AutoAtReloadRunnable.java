/*
 * Queued after an autoAt change, it makes the settings fragment's host listener reload
 * autocomplete.
 */
package app.chat.ui;

public class AutoAtReloadRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public AutoAtReloadRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).reloadAutocomplete();
    }
}
