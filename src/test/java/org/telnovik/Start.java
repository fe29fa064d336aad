/*
 * Opens the main activity under Robolectric's native graphics, draws its whole window into a
 * bitmap and saves that bitmap as a PNG.
 */
package org.telnovik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telnovik.view.activity.MainActivity;

/** The start: Robolectric hosts MainActivity and a picture of its window goes to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    MainActivity activity = AppHost.start().get();
    View window = activity.getWindow().getDecorView();
    // createBitmap throws when the decor view's width or height is zero, so the window must be
    // laid out before this.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      // PNG is lossless, so the quality argument 100 has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
