/*
 * Queued after a fontSize change, through the host listener it updates the font size, refreshes
 * the layout, then refreshes the chat view, in that order.
 */
package app.chat.ui;

public class FontSizeRefreshRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public FontSizeRefreshRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        SettingsFragment.getFragmentListener(this.listener.fragment).updateFontSize();
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshLayout();
        SettingsFragment.getFragmentListener(this.listener.fragment).refreshChatView();
    }
}
