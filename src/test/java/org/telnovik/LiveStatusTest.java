package org.telnovik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import app.chat.ui.SettingsFragment;
import app.net.api.HttpRequests;

@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {

  @After
  public void forgetChannels() {
    MainActivity.followedChannels.clear();
    MainActivity.notifiedChannels.clear();
  }

  @Test
  public void notifiesForALiveFollowedChannelOnlyAndOpensIt() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Each test has a new application: the settings must be read from this one's files.
    AppSettings.instance = null;
    // WorkManager runs its work on the calling thread; the test starts the scheduled work when
    // its period is met, as work-testing's driver would (work-testing 2.3.4 can't be had here).
    Executor synchronous = Runnable::run;
    Configuration configuration = new Configuration.Builder().setExecutor(synchronous).setTaskExecutor(synchronous).build();
    WorkManagerImpl workManager = new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(synchronous), true);
    WorkManagerImpl.setDelegate(workManager);

    // Channels the user follows in this session: alice is live on the server, carol is not.
    MainActivity.followedChannels.addAll(Arrays.asList("alice", "carol"));
    ActivityController<MainActivity> controller = AppHost.start();
    MainActivity activity = controller.get();
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    ShadowLooper.idleMainLooper();
    SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);

    // The channel list's dialog offers the followed channels: both are ticked.
    settings.findPreference("followedChannelsStatusList").performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = dialog.getListView();
    assertEquals(2, list.getCount());
    for (int i = 0; i < list.getCount(); i++) {
      list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    CheckBoxPreference liveStatus = settings.findPreference("liveStatusNotifications");
    liveStatus.performClick();
    ShadowLooper.idleMainLooper();

    List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LiveStatus").get();
    assertEquals(1, scheduled.size());
    workManager.startWork(scheduled.get(0).getId().toString());

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notifications = shadowOf(manager);
    // Both lookups are done once OkHttp has no call left (a callback ends before its call does).
    Dispatcher http = HttpRequests.httpClient.dispatcher();
    long deadline = System.currentTimeMillis() + 10000;
    while ((notifications.size() == 0 || http.runningCallsCount() + http.queuedCallsCount() > 0)
        && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    assertEquals(1, notifications.size());
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("alice " + app.getString(R.string.live_status_notification),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    notification.contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    controller.newIntent(opened);
    TextView title = (TextView) activity.getSupportActionBar().getCustomView();
    deadline = System.currentTimeMillis() + 10000;
    while (!"alice".equals(title.getText().toString()) && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    assertEquals("alice", title.getText().toString());
  }
}
