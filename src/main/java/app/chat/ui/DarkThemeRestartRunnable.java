package app.chat.ui;

import b.c.a.d_2;

import org.telnovik.R;

/**
 * The same prompt as RestartPromptRunnable, but for useDarkTheme. Cancel restores the dark theme
 * checkbox instead of pauseChat.
 */
public class DarkThemeRestartRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public DarkThemeRestartRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        // Shows no dialog once the fragment has been detached from its activity.
        if (this.listener.fragment.getActivity() != null) {
            new d_2.a_2(this.listener.fragment.getActivity()).
                    b(listener.fragment.getActivity().getString(R.string.please_restart)).
                    a(listener.fragment.getActivity().getString(R.string.requires_restart)).
                    a(false).a(listener.fragment.getActivity().getString(R.string.cancel),
                    new DarkThemeRestartCancelListener(this)).
                    c(listener.fragment.getActivity().getString(R.string.ok), new DarkThemeRestartConfirmListener(this)).c();
        }
    }
}
