/*
 * Robolectric tests that drive MainActivity through its options menu, against a stub server that
 * must already be running. They cover logging in and out through the login dialog's WebView,
 * settings that ask for a restart, chat settings that apply while chat is open, live status work
 * in WorkManager, and stored settings read back elsewhere in the app. The helpers share one
 * pattern: click a menu item, idle the main looper, then find the new fragment by tag or container
 * id. Tests that need chat seed #alice into AppSettings before starting the activity, so it opens
 * that channel at launch.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Dialog;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telnovik.AppHost;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import app.chat.emoticon.ChatBuffer;
import app.net.api.HttpRequests;

/** The account and settings screens opened from MainActivity's menu (stubs/start.sh must be running). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

  /** Each test has a fresh application; the settings singleton must read its preferences. */
  @Before
  public void freshSettings() {
    // Replaces the static instance so that later settings reads in the test use one built on this
    // test's application, not one left over from an earlier test.
    AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());
  }

  /**
   * Polls for up to 20 seconds. It idles the main looper before each check so that posted
   * callbacks run first, and it sleeps 50 ms so background network threads can progress. On
   * timeout the AssertionError names what was awaited.
   */
  private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /**
   * Blocking GET through the app's shared OkHttp client, returning the body as text.
   * try-with-resources closes the response even when reading the body throws.
   */
  private static String get(String url) throws Exception {
    try (Response response = HttpRequests.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
      return response.body().string();
    }
  }

  /**
   * When logged in, the login menu item's title holds the user's name; otherwise it holds the
   * main_menu_login string. String.valueOf turns a null title into "null" rather than throwing.
   */
  private static String loginTitle(MainActivity activity) {
    Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
    return String.valueOf(bar.getMenu().findItem(R.id.menu_login).getTitle());
  }

  /** Opens the login dialog from the menu; returns its WebView. */
  private static LoginFragment openLogin(MainActivity activity) {
    shadowOf(activity).clickMenuItem(R.id.menu_login);
    ShadowLooper.idleMainLooper();
    // Returns the dialog fragment found under tag "login"; callers take the WebView from its view.
    return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
  }

  @Test
  public void logInTradesTheRedirectCodeThenLogOutGoesAnonymous() throws Exception {
    // Seeding the channel before the activity starts makes chat join #alice at launch.
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).addTwitchChannel("#alice");
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setOpenedChannels(Collections.singleton("#alice"));
    MainActivity activity = AppHost.start().get();
    String chatters = "https://tmi.twitch.tv/group/user/alice/chatters";
    ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
    // The service must be bound, the channel created and the connection active before the login
    // flow starts, so the later reconnect can be observed.
    waitFor("anonymous chat in #alice", () -> chat.getService() != null && chat.getService().getChannel("#alice") != null
        && chat.getService().getConnection().active.get());

    // The authorize page the WebView opens answers with a redirect carrying a code.
    LoginFragment login = openLogin(activity);
    WebView webView = login.getView().findViewById(R.id.mchatWebView);
    // A copy of the app client that does not follow redirects, so the Location header of the
    // authorize response can be read instead of followed.
    OkHttpClient noRedirects = HttpRequests.httpClient.newBuilder().followRedirects(false).build();
    String redirect;
    try (Response page = noRedirects.newCall(new Request.Builder().url(shadowOf(webView).getLastLoadedUrl()).build()).execute()) {
      redirect = page.header("Location");
    }
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Passing the redirect to the WebView's client stands in for the WebView navigating there.
    // Returning true means the app takes the URL and trades its code itself.
    assertTrue("the app handles its redirect itself", client.shouldOverrideUrlLoading(webView, redirect));
    waitFor("heidi's name in the menu", () -> "heidi".equals(loginTitle(activity)));
    // Any exception counts as not yet, so a failed fetch keeps polling until the deadline.
    waitFor("heidi in #alice on the IRC side", () -> { try { return get(chatters).contains("\"heidi\""); } catch (Exception e) { return false; } });

    // Log out from the same dialog: the name goes, chat reconnects anonymously.
    login = openLogin(activity);
    login.getView().findViewById(R.id.logOutView).performClick();
    waitFor("the menu back to Log in", () -> activity.getString(R.string.main_menu_login).equals(loginTitle(activity)));
    // The old connection ends when its next line arrives (IrcConnectionThread.stopReading); a new one starts now.
    waitFor("anonymous chat again", () -> chat.getService().getConnection().active.get());
    // The anonymous user name starts with "justinfan".
    assertTrue(AppSettings.getInstance(activity).getUserName().startsWith("justinfan"));

    // A code the server never issued: the user is told the login failed and stays anonymous.
    login = openLogin(activity);
    webView = login.getView().findViewById(R.id.mchatWebView);
    // A redirect in the app's own format, but carrying a code the stub never issued.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HttpRequests.Hosts.redirectUri + "?code=notacode&scope=user_read");
    waitFor("the login error toast", () -> activity.getString(R.string.error_with_login).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(activity.getString(R.string.main_menu_login), loginTitle(activity));
    // The static logged-in flag must stay false after the failed exchange.
    assertFalse(MainActivity.isLoggedIn);
  }

  /** Opens the settings screen from the menu. */
  private static SettingsFragment openSettings(MainActivity activity) {
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    ShadowLooper.idleMainLooper();
    return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
  }

  /** The restart prompt is up; Cancel is pressed. */
  private static void cancelRestartPrompt(MainActivity activity, int shownBefore) {
    ShadowLooper.idleMainLooper();
    // Exactly one new dialog since shownBefore, so this fails both when no prompt appears and when
    // two appear.
    assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size());
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.requires_restart), ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    // The negative button is Cancel, which the callers expect to revert the setting.
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void themeAndColourAskForARestartAndCancelPutsThemBack() {
    MainActivity activity = AppHost.start().get();
    AppSettings settings = AppSettings.getInstance(activity);
    SettingsFragment screen = openSettings(activity);

    CheckBoxPreference dark = screen.findPreference("useDarkTheme");
    // Dialog counts are taken relative to this baseline, since other dialogs may already be
    // recorded.
    int shown = ShadowDialog.getShownDialogs().size();
    dark.performClick();
    // The new value is stored at once, before the prompt is answered; Cancel must then undo both
    // the checkbox and the setting.
    assertTrue(settings.isUseDarkTheme());
    cancelRestartPrompt(activity, shown);
    assertFalse(dark.isChecked());
    assertFalse(settings.isUseDarkTheme());
    // Reverting the checkbox on Cancel must not trigger a second restart prompt.
    assertEquals("cancel asks no second time", shown + 1, ShadowDialog.getShownDialogs().size());

    // The colour picker hands its colour to the preference.
    int colour = settings.getThemeColor();
    ColorPreferenceCompat themeColor = screen.findPreference("themeColor");
    // saveValue stands in for the picker's result; the argument is an opaque ARGB colour.
    themeColor.saveValue(0xFF30A050);
    assertEquals(0xFF30A050, settings.getThemeColor());
    cancelRestartPrompt(activity, shown + 1);
    assertEquals(colour, settings.getThemeColor());
    // Two prompts in total since the baseline: one for the theme and one for the colour.
    assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void chatScreenSettingsApplyAtOnce() throws Exception {
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).addTwitchChannel("#alice");
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setOpenedChannels(Collections.singleton("#alice"));
    MainActivity activity = AppHost.start().get();
    ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
    waitFor("#alice open in chat", () -> chat.getService() != null && chat.getService().getChannel("#alice") != null);
    SettingsFragment screen = openSettings(activity);

    ((SeekBarPreference) screen.findPreference("fontSize")).setValue(22);
    ((SeekBarPreference) screen.findPreference("emoteSize")).setValue(30);
    ((ListPreference) screen.findPreference("emoteQuality")).setValue("3x");
    ((ListPreference) screen.findPreference("chatLimit")).setValue("Small (100)");
    ((CheckBoxPreference) screen.findPreference("gif")).performClick();
    ShadowLooper.idleMainLooper();
    // The "Small (100)" entry must become a history limit of 100 on the open channel. This is
    // polled rather than asserted directly.
    waitFor("the chat limit applied", () -> chat.getService().getChannel("#alice").historyLimit == 100);
    assertEquals(30, MainActivity.emoteSize);
    assertEquals("3x", AppSettings.getInstance(activity).getEmoteQuality());
    // Clicking "gif" turns animated emotes on.
    assertTrue(MainActivity.animateEmotes);

    // Live status checks start when turned on and stop when turned off. On a device the
    // manifest's WorkManagerInitializer has set WorkManager up at process start.
    WorkManager.initialize(activity.getApplicationContext(), new Configuration.Builder().build());
    CheckBoxPreference liveStatus = screen.findPreference("liveStatusNotifications");
    liveStatus.performClick();
    waitFor("live status checks enqueued", () -> liveStatusState(activity) == WorkInfo.State.ENQUEUED);
    liveStatus.performClick();
    // The unique work's latest entry moves from ENQUEUED to CANCELLED when the box is cleared
    // again.
    waitFor("live status checks cancelled", () -> liveStatusState(activity) == WorkInfo.State.CANCELLED);

    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    // The font size is 22 sp, converted to pixels with the device's display metrics because the
    // input field reports its text size in pixels.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, activity.getResources().getDisplayMetrics());
    assertEquals(px, ChatFragment.getInputField(chat).getTextSize(), 0.01f);
  }

  /**
   * Looks up the "LiveStatus" unique work and returns the state of its last entry. It returns null
   * when there is no entry or the query fails, so waitFor keeps polling.
   */
  private static WorkInfo.State liveStatusState(MainActivity activity) {
    try {
      List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("LiveStatus").get();
      return work.isEmpty() ? null : work.get(work.size() - 1).getState();
    } catch (Exception e) {
      return null;
    }
  }

  @Test
  public void storedSettingsAreReadBackWhereTheyAreUsed() {
    MainActivity activity = AppHost.start().get();
    SettingsFragment screen = openSettings(activity);
    // Only settings that change something are offered.
    assertNull(screen.findPreference("emoteRender"));
    assertNull(screen.findPreference("vibrateHighlight"));

    ((CheckBoxPreference) screen.findPreference("showTimestamp")).performClick();
    ((CheckBoxPreference) screen.findPreference("showDate")).performClick();
    // The keywords dialog hands its text to the preference as EditTextPreferenceDialogFragmentCompat does.
    EditTextPreference keywords = screen.findPreference("customKeywordsValues");
    // Mirrors the dialog: the change listener may veto, and the text is stored only if it accepts.
    if (keywords.callChangeListener("pasta , piano")) keywords.setText("pasta , piano");
    ((CheckBoxPreference) screen.findPreference("clipsFirst")).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(MainActivity.showTimestamps);
    assertTrue(MainActivity.showDates);
    assertTrue(MainActivity.hasCustomKeywords);
    // The text "pasta , piano" must come back as two keywords with no surrounding spaces.
    assertEquals(Arrays.asList("pasta", "piano"), MainActivity.customKeywordList);

    // The find-channels screen opens on its clips page.
    activity.onBackPressed();
    shadowOf(activity).clickMenuItem(R.id.menu_find_channels);
    ShadowLooper.idleMainLooper();
    FindChannelsFragment find = (FindChannelsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    // With clipsFirst set, page 0 of the pager is titled top_clips.
    assertEquals(activity.getString(R.string.top_clips), find.pager.getAdapter().getPageTitle(0).toString());
  }
}
