/*
 * Sets up a fresh app for a test. The settings singleton is rebuilt on the current application,
 * and any chat service from an earlier test is shut down. A new real TwitchIRCService then answers
 * the activity's bind before MainActivity is set up, made visible and its main-thread work
 * drained.
 */
package org.telnovik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import app.chat.emoticon.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telnovik.services.TwitchIRCService;
import org.telnovik.view.activity.MainActivity;

/**
 * The host's part that Robolectric leaves to the caller: a bound service gets its binder from
 * the real TwitchIRCService, as a device would hand it over.
 */
public final class AppHost {

  /**
   * Kept static across tests so that the next start can shut this one down.
   */
  public static TwitchIRCService ircService;

  public static ActivityController<MainActivity> start() {
    android.app.Application app = RuntimeEnvironment.getApplication();
    // The settings singleton would keep an earlier test's application; it is replaced, never
    // left null, where an earlier test's thread could make it again on that application.
    AppSettings.instance = new AppSettings(app);
    // An earlier test's chat connection would go on reading lines into the shared state.
    if (ircService != null) {
      ircService.shutDownService();
    }
    ircService = Robolectric.buildService(TwitchIRCService.class).create().get();
    // Registered before the activity is built, so a bind made during its setup gets this service's
    // binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, TwitchIRCService.class), ircService.onBind(null));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    // Drains the work the activity posted while it was set up, so callers see it finished.
    ShadowLooper.idleMainLooper();
    return controller;
  }
}
