/*
 * Queued when useDarkTheme changes, it shows a non-cancelable restart dialog. The cancel and
 * confirm handlers reach the shared skipReload flag and the checkbox through this runnable's
 * listener field.
 */
package app.chat.ui;

import androidx.appcompat.app.AlertDialog;

import org.telnovik.R;

public class DarkThemeRestartRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public DarkThemeRestartRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        // The fragment may be detached by the time this runs; then getActivity() is null, no
        // dialog is shown and the new value stays.
        if (this.listener.fragment.getActivity() != null) {
            new AlertDialog.Builder(this.listener.fragment.getActivity()).
                    setTitle(listener.fragment.getActivity().getString(R.string.please_restart)).
                    setMessage(listener.fragment.getActivity().getString(R.string.requires_restart)).
                    setCancelable(false).setNegativeButton(listener.fragment.getActivity().getString(R.string.cancel),
                    new DarkThemeRestartCancelListener(this)).
                    setPositiveButton(listener.fragment.getActivity().getString(R.string.ok), new DarkThemeRestartConfirmListener(this)).show();
        }
    }
}
