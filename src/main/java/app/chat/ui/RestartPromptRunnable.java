/*
 * Queued when pauseChat changes, it shows a non-cancelable restart dialog if the fragment still
 * has an activity. RestartCancelListener reverts the box and RestartConfirmListener relaunches the
 * app.
 */
package app.chat.ui;

import androidx.appcompat.app.AlertDialog;

import org.telnovik.R;

public class RestartPromptRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public RestartPromptRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        // A detached fragment has no activity, so no dialog appears and the new value stays.
        if (listener.fragment.getActivity() != null) {
            new AlertDialog.Builder(listener.fragment.getActivity()).setTitle(this.listener.fragment.getActivity().getString(R.string.please_restart)).setMessage(this.listener.fragment.getActivity().getString(R.string.requires_restart)).setCancelable(false).setNegativeButton(this.listener.fragment.getActivity().getString(R.string.cancel), new RestartCancelListener(this)).setPositiveButton(this.listener.fragment.getActivity().getString(R.string.ok), new RestartConfirmListener(this)).show();
        }
    }
}
