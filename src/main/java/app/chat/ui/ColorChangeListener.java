/*
 * Handles changes to the themeColor preference by asking for an app restart. Unless the
 * skipRestart flag is set, each change opens a non-cancelable dialog. Its buttons go to
 * ColorRestartCancelListener and ColorRestartConfirmListener, which read this object's public
 * fields.
 */
package app.chat.ui;

import androidx.preference.Preference;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.telnovik.R;

import androidx.appcompat.app.AlertDialog;

public class ColorChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    /**
     * One-element array shared with the cancel handler, so a flag set there is seen here on the
     * next change.
     */
    public final boolean[] skipRestart;
    public final ColorPreferenceCompat colorPreference;
    public final int themeColor;

    public ColorChangeListener(SettingsFragment fragment, boolean[] skipRestart, ColorPreferenceCompat colorPreference, int themeColor) {
        this.fragment = fragment;
        this.skipRestart = skipRestart;
        this.colorPreference = colorPreference;
        this.themeColor = themeColor;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A set flag is consumed once: it is cleared and no dialog is shown for that change.
        if(!skipRestart[0]) {
            new AlertDialog.Builder(this.fragment.getActivity()).setTitle(this.fragment.getActivity().getString(R.string.please_restart)).setMessage(this.fragment.getActivity().getString(R.string.requires_restart)).setCancelable(false).setNegativeButton(this.fragment.getActivity().getString(R.string.cancel), new ColorRestartCancelListener(this)).setPositiveButton(this.fragment.getActivity().getString(R.string.ok), new ColorRestartConfirmListener(this)).show();
        } else skipRestart[0] = false;

        // The change is always accepted, and a declined restart writes the old colour back
        // afterwards.
        return true;
    }
}
