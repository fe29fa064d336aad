/*
 * Cancel handler for the pauseChat restart dialog: it sets skipReload, then restores the box to
 * its value when the screen opened, without a second prompt.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class RestartCancelListener implements DialogInterface.OnClickListener {
    public final RestartPromptRunnable runnable;

    public RestartCancelListener(RestartPromptRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.runnable.listener.skipReload[0] = true;
        this.runnable.listener.pauseChatPreference.setChecked(this.runnable.listener.pauseChatEnabled);
    }
}
