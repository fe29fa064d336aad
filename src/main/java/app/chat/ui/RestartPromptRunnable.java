package app.chat.ui;

import b.c.a.d_2;

import org.telnovik.R;

/**
 * Asks for a restart after pauseChat changes. Cancel puts back the earlier value; OK stops the
 * service and relaunches the app.
 */
public class RestartPromptRunnable implements Runnable {
    public final SettingsChangeListener listener;

    public RestartPromptRunnable(SettingsChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        // Shows no dialog once the fragment is no longer attached to an activity.
        if (listener.fragment.getActivity() != null) {
            new d_2.a_2(listener.fragment.getActivity()).b((CharSequence) this.listener.fragment.getActivity().getString(R.string.please_restart)).a((CharSequence) this.listener.fragment.getActivity().getString(R.string.requires_restart)).a(false).a((CharSequence) this.listener.fragment.getActivity().getString(R.string.cancel), new RestartCancelListener(this)).c((CharSequence) this.listener.fragment.getActivity().getString(R.string.ok), new RestartConfirmListener(this)).c();
        }
    }
}
