package org.telnovik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telnovik.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithItsActionBar() {
    MainActivity activity = AppHost.start().get();
    assertNotNull(activity.getSupportActionBar());
    assertTrue(activity.getSupportActionBar().isShowing());
  }
}
