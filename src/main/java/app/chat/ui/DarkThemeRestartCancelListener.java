/*
 * Cancel handler for the dark theme dialog: it raises skipReload, then sets the box back to its
 * state when the screen opened, so that write does not prompt again.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DarkThemeRestartCancelListener implements DialogInterface.OnClickListener {
    public final DarkThemeRestartRunnable runnable;

    public DarkThemeRestartCancelListener(DarkThemeRestartRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.runnable.listener.skipReload[0] = true;
        this.runnable.listener.darkThemePreference.setChecked(this.runnable.listener.darkThemeEnabled);
    }
}
