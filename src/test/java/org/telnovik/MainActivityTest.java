/*
 * Checks that MainActivity starts with its action bar, chat screen and channel drawer, and that
 * every menu entry opens its screen or dialog. Full screens replace the fragment in the main
 * container and are left with back. Dialog screens are found by their fragment tag, checked as
 * showing, then dismissed, so each next entry starts from the chat screen.
 */
package org.telnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.ChatFragment;
import app.chat.ui.FindChannelsFragment;
import app.chat.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telnovik.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithItsActionBarTheChatScreenAndTheDrawer() {
    MainActivity activity = AppHost.start().get();
    assertTrue(activity.getSupportActionBar().isShowing());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChatFragment);
    assertNotNull(activity.findViewById(R.id.drawer_layout));
    assertTrue(activity.findViewById(R.id.channel_list) instanceof RecyclerView);
  }

  @Test
  public void eachScreenOpensFromTheMenu() {
    MainActivity activity = AppHost.start().get();

    assertTrue(screenAfter(activity, R.id.menu_find_channels) instanceof FindChannelsFragment);
    // Back pops the find-channels screen, so the chat screen is in the container again.
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChatFragment);
    assertTrue(screenAfter(activity, R.id.menu_settings) instanceof SettingsFragment);
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();

    assertDialogShown(activity, R.id.menu_search, "search");
    assertDialogShown(activity, R.id.menu_notifications, "notifications");
    assertDialogShown(activity, R.id.menu_followers, "followers");
    assertDialogShown(activity, R.id.menu_login, "login");

    // A channel open in the chat screen has its info screen; a game card opens the games screen.
    activity.joinChannel("#alice", true);
    ShadowLooper.idleMainLooper();
    assertDialogShown(activity, R.id.menu_channel_info, "channel_info");
    // The game-selected interaction must open the games dialog and store the chosen category in
    // the static selectedCategory.
    activity.onFragmentInteraction("on_game_selected", "Just Chatting");
    ShadowLooper.idleMainLooper();
    assertShown(activity, "games");
    assertEquals("Just Chatting", MainActivity.selectedCategory);
  }

  /**
   * Clicks the menu entry, failing if the activity did not handle it, drains the posted fragment
   * transaction, and returns whatever fragment now holds the main container.
   */
  private static Fragment screenAfter(MainActivity activity, int menuItem) {
    assertTrue(shadowOf(activity).clickMenuItem(menuItem));
    ShadowLooper.idleMainLooper();
    return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
  }

  /**
   * Opens the dialog through its menu entry and checks that it shows under its tag. It then
   * dismisses the dialog and drains the looper, so the dismissal completes before the next entry
   * is tried.
   */
  private static void assertDialogShown(MainActivity activity, int menuItem, String tag) {
    assertTrue(shadowOf(activity).clickMenuItem(menuItem));
    ShadowLooper.idleMainLooper();
    assertShown(activity, tag);
    ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
    ShadowLooper.idleMainLooper();
  }

  /**
   * The tag is the assertion message, so a failure names the screen that was missing or not
   * showing; a fragment whose dialog is still null counts as not shown.
   */
  private static void assertShown(MainActivity activity, String tag) {
    DialogFragment screen = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    assertNotNull(tag, screen);
    Dialog dialog = screen.getDialog();
    assertTrue(tag, dialog != null && dialog.isShowing());
  }
}
