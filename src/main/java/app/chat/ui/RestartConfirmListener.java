/*
 * Confirm handler for the pauseChat restart dialog. It stops TwitchIRCService, has AlarmManager
 * start MainActivity about 100 ms later, then ends the process so the app restarts with the new
 * setting.
 */
package app.chat.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;

public class RestartConfirmListener implements DialogInterface.OnClickListener {
    public final RestartPromptRunnable runnable;

    public RestartConfirmListener(RestartPromptRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        //Stop the service:
        Intent startServiceIntent = new Intent(this.runnable.listener.fragment.getActivity(), TwitchIRCService.class);
        // The service is stopped before the process ends rather than left to the exit.
        this.runnable.listener.fragment.getActivity().stopService(startServiceIntent);

        //Restart the activity:
        Intent mStartActivity = new Intent(this.runnable.listener.fragment.getActivity(), MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so only this one is
        // delivered.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this.runnable.listener.fragment.getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) this.runnable.listener.fragment.getActivity().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // The alarm must be set before this call, as nothing after System.exit(0) runs; the
        // relaunch depends on the RTC alarm.
        System.exit(0);
    }
}
