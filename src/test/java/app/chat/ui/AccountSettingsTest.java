package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telnovik.AppHost;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;

/** The account and settings screens opened from MainActivity's menu (stubs/start.sh must be running). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

  private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  private static String get(String url) throws Exception {
    try (Response response = HttpRequests.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
      return response.body().string();
    }
  }

  private static String loginTitle(MainActivity activity) {
    Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
    return String.valueOf(bar.getMenu().findItem(R.id.menu_login).getTitle());
  }

  /** Opens the login dialog from the menu; returns its WebView. */
  private static LoginFragment openLogin(MainActivity activity) {
    shadowOf(activity).clickMenuItem(R.id.menu_login);
    ShadowLooper.idleMainLooper();
    return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
  }

  @Test
  public void logInTradesTheRedirectCodeThenLogOutGoesAnonymous() throws Exception {
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).addTwitchChannel("#alice");
    AppSettings.getInstance(RuntimeEnvironment.getApplication()).setOpenedChannels(Collections.singleton("#alice"));
    MainActivity activity = AppHost.start().get();
    String chatters = "https://tmi.twitch.tv/group/user/alice/chatters";

    // The authorize page the WebView opens answers with a redirect carrying a code.
    LoginFragment login = openLogin(activity);
    WebView webView = login.getView().findViewById(R.id.mchatWebView);
    OkHttpClient noRedirects = HttpRequests.httpClient.newBuilder().followRedirects(false).build();
    String redirect;
    try (Response page = noRedirects.newCall(new Request.Builder().url(shadowOf(webView).getLastLoadedUrl()).build()).execute()) {
      redirect = page.header("Location");
    }
    WebViewClient client = shadowOf(webView).getWebViewClient();
    assertTrue("the app handles its redirect itself", client.shouldOverrideUrlLoading(webView, redirect));
    waitFor("heidi's name in the menu", () -> "heidi".equals(loginTitle(activity)));
    waitFor("heidi in #alice on the IRC side", () -> { try { return get(chatters).contains("\"heidi\""); } catch (Exception e) { return false; } });

    // Log out from the same dialog: the name goes, chat reconnects anonymously.
    login = openLogin(activity);
    login.getView().findViewById(R.id.logOutView).performClick();
    waitFor("the menu back to Log in", () -> activity.getString(R.string.main_menu_login).equals(loginTitle(activity)));
    waitFor("heidi gone from #alice", () -> { try { return !get(chatters).contains("\"heidi\""); } catch (Exception e) { return false; } });
    assertTrue(AppSettings.getInstance(activity).getUserName().startsWith("justinfan"));

    // A code the server never issued: the user is told the login failed and stays anonymous.
    login = openLogin(activity);
    webView = login.getView().findViewById(R.id.mchatWebView);
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HttpRequests.Hosts.redirectUri + "?code=notacode&scope=user_read");
    waitFor("the login error toast", () -> activity.getString(R.string.error_with_login).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(activity.getString(R.string.main_menu_login), loginTitle(activity));
    assertFalse(MainActivity.isLoggedIn);
  }
}
