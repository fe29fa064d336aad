/*
 * Confirm handler for the colour restart dialog. It stops TwitchIRCService, has AlarmManager start
 * MainActivity about 100 ms later, then ends the process so the app starts over with the new
 * colour.
 */
package app.chat.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;

public class ColorRestartConfirmListener implements DialogInterface.OnClickListener {
    public final ColorChangeListener listener;

    public ColorRestartConfirmListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int which) {
        //Stop the service:
        Intent startServiceIntent = new Intent(this.listener.fragment.getActivity(), TwitchIRCService.class);
        // The service is stopped before the process ends rather than left to the exit.
        this.listener.fragment.getActivity().stopService(startServiceIntent);

        //Restart the activity:
        Intent mStartActivity = new Intent(this.listener.fragment.getActivity(), MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so only this one is
        // delivered.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this.listener.fragment.getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) this.listener.fragment.getActivity().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // The alarm is set first because nothing after System.exit(0) runs; the relaunch relies on
        // the RTC alarm firing once the process is gone.
        System.exit(0);
    }
}
