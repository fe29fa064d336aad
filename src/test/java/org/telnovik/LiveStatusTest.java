/*
 * Checks live-status notifications end to end for a logged-in user whose follows load as the app
 * starts. The test ticks every followed channel in the settings dialog, turns notifications on,
 * runs the scheduled unique work at once, and expects one notification per live channel. It then
 * opens alice's notification and checks that the activity switches to her channel. WorkManager is
 * built over a calling-thread executor so the work runs inside the test, and the static channel
 * collections are emptied after each test.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

  /**
   * The followed and notified channel collections are static on MainActivity and so outlive the
   * test; emptying them keeps the next test from seeing this one's channels.
   */
  @After
  public void forgetChannels() {
    MainActivity.followedChannels.clear();
    MainActivity.notifiedChannels.clear();
  }

  @Test
  public void notifiesForTheLiveOnesOfTheUsersFollowsAndOpensOne() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Each test has a new application: the settings must be read from this one's files.
    AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());
    // WorkManager runs its work on the calling thread; the test starts the scheduled work when
    // its period is met, as work-testing's driver would (work-testing 2.3.4 can't be had here).
    Executor synchronous = Runnable::run;
    // Both the general executor and the task executor run inline, so enqueued work and its
    // bookkeeping finish before each call returns.
    Configuration configuration = new Configuration.Builder().setExecutor(synchronous).setTaskExecutor(synchronous).build();
    WorkManagerImpl workManager = new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(synchronous), true);
    // Installed as the delegate, this instance is what WorkManager.getInstance returns to the app
    // and to the lookup further down.
    WorkManagerImpl.setDelegate(workManager);

    // heidi follows alice, bob and frank (live on the server) and carol (offline).
    AppSettings.getInstance(app).setToken("heiditoken000000000000000000000");
    AppSettings.getInstance(app).setUserName("heidi");
    ActivityController<MainActivity> controller = AppHost.start();
    MainActivity activity = controller.get();
    // Waits up to 10 s for all four follows, draining the main looper every 50 ms. The loop ends
    // at the deadline without failing, which leaves the dialog assertion to report any shortfall.
    long deadline = System.currentTimeMillis() + 10000;
    while (MainActivity.followedChannels.size() < 4 && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();   // the app loads the follows as it starts
      Thread.sleep(50);
    }
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    ShadowLooper.idleMainLooper();
    SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);

    // The channel list's dialog offers the followed channels: all are ticked.
    settings.findPreference("followedChannelsStatusList").performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = dialog.getListView();
    List<String> offered = new ArrayList<>();
    // Each row is clicked as a user would tick it, and its label is collected for the check below.
    for (int i = 0; i < list.getCount(); i++) {
      offered.add(list.getItemAtPosition(i).toString());
      list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }
    // Sorted because the check is about the dialog's contents, not its order.
    Collections.sort(offered);
    assertEquals(Arrays.asList("alice", "bob", "carol", "frank"), offered);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    CheckBoxPreference liveStatus = settings.findPreference("liveStatusNotifications");
    // Toggling this checkbox is what schedules the unique work named LiveStatus, which is counted
    // just below.
    liveStatus.performClick();
    ShadowLooper.idleMainLooper();

    List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LiveStatus").get();
    assertEquals(1, scheduled.size());
    // With the inline executors, starting the work by its id runs it now rather than after its
    // period.
    workManager.startWork(scheduled.get(0).getId().toString());

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notifications = shadowOf(manager);
    // Both lookups are done once OkHttp has no call left (a callback ends before its call does).
    Dispatcher http = HttpRequests.httpClient.dispatcher();
    deadline = System.currentTimeMillis() + 10000;
    // A notification count alone could be met early, so both conditions must hold: three
    // notifications and no running or queued OkHttp call. After 10 s the loop gives up and lets
    // the assertions report.
    while ((notifications.size() < 3 || http.runningCallsCount() + http.queuedCallsCount() > 0)
        && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    List<String> texts = new ArrayList<>();
    Notification notification = null;
    for (Notification n : notifications.getAllNotifications()) {
      texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      // Keeps alice's notification, matched by the name and space that lead its text, so it can be
      // opened below.
      if (texts.get(texts.size() - 1).startsWith("alice ")) notification = n;
    }
    Collections.sort(texts);
    // Each expected text is the channel name, a space, and then the app's live-status string.
    String live = " " + app.getString(R.string.live_status_notification);
    assertEquals(Arrays.asList("alice" + live, "bob" + live, "frank" + live), texts);

    notification.contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // The started intent is handed to the running activity as a new intent rather than starting
    // another one.
    controller.newIntent(opened);
    TextView title = (TextView) activity.getSupportActionBar().getCustomView();
    deadline = System.currentTimeMillis() + 10000;
    // The action bar's custom title changes to the channel later, so it is polled for up to 10 s.
    while (!"alice".equals(title.getText().toString()) && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    assertEquals("alice", title.getText().toString());
  }
}
