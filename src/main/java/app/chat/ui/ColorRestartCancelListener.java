/*
 * Cancel handler for the colour restart dialog: it sets skipRestart before writing back the colour
 * read when the screen opened, so any change that write raises does not prompt again.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class ColorRestartCancelListener implements DialogInterface.OnClickListener {
    public final ColorChangeListener listener;

    public ColorRestartCancelListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.listener.skipRestart[0] = true;
        this.listener.colorPreference.setDefaultValue(Integer.valueOf(this.listener.themeColor));
        this.listener.colorPreference.saveValue(this.listener.themeColor);

    }
}
