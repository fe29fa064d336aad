/*
 * Checks, on each WorkManager run, whether followed channels have gone live and posts one
 * notification per newly live channel. doWork makes sure the "LiveStatus" notification channel
 * exists. Then, for each followed name not yet in MainActivity.notifiedChannels, it looks up the
 * user record, takes its _id and asks for that id's stream. A live stream produces a notification
 * that opens MainActivity with the channel name, and the name is added to notifiedChannels so
 * later runs skip it. ResetLiveStatusWorker empties that shared set, which lets a channel be
 * announced again.
 */
package org.telnovik.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import okhttp3.Response;

import java.io.IOException;

import app.ui.theme.NetworkUtils;
import app.net.api.HttpRequests;
import app.chat.emoticon.AppSettings;

import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

public class LiveStatusWorker extends Worker {

    public LiveStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns success whatever the lookups return, so failed requests or parse errors produce no
     * notification and no WorkManager retry.
     */
    @NonNull
    @Override
    public Result doWork() {

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and the channel must be registered
        // before notify. Creating an existing id again on each run leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("LiveStatus", "LiveStatus", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        for (final String channel : AppSettings.getInstance(getApplicationContext()).getFollowedChannels()) {

            // Each channel is announced only once until the set is cleared again
            if (!MainActivity.notifiedChannels.contains(channel)) {

                // With no network the channel is skipped for this run and stays unmarked, so a
                // later run checks it again.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    // User lookups use the name without spaces and in lower case, so "My Channel"
                    // becomes "mychannel".
                    String channelName = channel.replace(" ", "").toLowerCase();

                    HttpRequests.requestUsers(channelName, new HttpRequests.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {

                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                // Only the first entry of "users" is used. An empty array throws,
                                // and the catch below ends this channel's check for the run.
                                JSONObject channelObj = obj.getJSONArray("users").getJSONObject(0);
                                String channelId = channelObj.getString("_id");
                                String channelName = channelObj.getString("name");
                                if (channelId != null) {

                                    HttpRequests.requestStream(channelId, new HttpRequests.ResponseCallback() {
                                        @Override
                                        public void onResponse(Response response) {

                                            try {
                                                JSONObject obj = new JSONObject(response.body().string());
                                                // getString turns a JSON null into the text "null",
                                                // so an offline channel is recognised by that string
                                                // rather than by a null reference.
                                                String stream = obj.getString("stream");
                                                if (stream != null) {
                                                    if (!stream.equalsIgnoreCase("null")) {
                                                        // The title uses the followed name as stored in
                                                        // settings, not the name the server returned.
                                                        String title = channel + " " + getApplicationContext().getResources().getString(R.string.live_status_notification);
                                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        if (channelName != null) {
                                                            // The extra carries the server's spelling of the
                                                            // name when present and falls back to the followed
                                                            // entry otherwise.
                                                            intent.putExtra("Live Status", channelName);
                                                        } else {
                                                            intent.putExtra("Live Status", channel);
                                                        }
                                                        // A per-channel request code keeps each channel's
                                                        // PendingIntent separate, and FLAG_UPDATE_CURRENT
                                                        // refreshes its extras if one already exists.
                                                        int requestCode = channel.hashCode();
                                                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder builder;

                                                        // The two builders differ only in that the silent
                                                        // one calls setSound(null).
                                                        if (MainActivity.silentNotifications) {
                                                            builder = new NotificationCompat.Builder(getApplicationContext(), "LiveStatus")
                                                                    .setOnlyAlertOnce(false)
                                                                    .setAutoCancel(true)
                                                                    .setSound(null)
                                                                    .setSmallIcon(R.drawable.ic_mchat_noti_logo)
                                                                    .setContentText(title)
                                                                    .setContentIntent(pendingIntent);

                                                        } else {
                                                            builder = new NotificationCompat.Builder(getApplicationContext(), "LiveStatus")
                                                                    .setOnlyAlertOnce(false)
                                                                    .setAutoCancel(true)
                                                                    .setSmallIcon(R.drawable.ic_mchat_noti_logo)
                                                                    .setContentText(title)
                                                                    .setContentIntent(pendingIntent);
                                                        }

                                                        // The notification id is the numeric _id, so a
                                                        // second post for the same channel replaces the
                                                        // first. An id that is not a decimal number within
                                                        // int range throws here, before the channel is
                                                        // marked, so it is checked again on the next run.
                                                        notificationManager.notify(Integer.parseInt(channelId), builder.build());
                                                        // Marking happens only after a notification was
                                                        // posted, so a failed lookup never blocks a later
                                                        // announcement.
                                                        MainActivity.notifiedChannels.add(channel);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                            response.close();
                                        }

                                        @Override
                                        public void onFailure(IOException e) {
                                        }
                                    }, getApplicationContext());
                                }

                            } catch (Exception e) {
                            }
                            // The user response is closed whether or not parsing succeeded; the
                            // stream request, if any, holds its own response.
                            response.close();
                        }

                        @Override
                        public void onFailure(IOException e) {
                        }
                    }, getApplicationContext());
                }
            }
        }
        return Result.success();
    }
}
