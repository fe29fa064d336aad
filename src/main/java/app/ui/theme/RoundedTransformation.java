/*
 * A Glide bitmap transformation that paints the source through a clamped BitmapShader into a
 * pooled ARGB bitmap of the same size, so only the rounded rectangle is opaque. Its cache identity
 * is a string of radius, margin and corner type, which serves the disk cache key, equals and
 * hashCode alike.
 */
package app.ui.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners of a bitmap by radius px, inset by margin px. TOP rounds the top corners only.
 */
public class RoundedTransformation extends BitmapTransformation
{
    public enum CornerType
    {
        ALL, TOP
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedTransformation(int radius, int margin, CornerType cornerType)
    {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The output keeps the source size, and outWidth and outHeight are not used; ARGB_8888
        // with alpha keeps the area outside the shape transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(bitmap);
        float right = width - margin;
        float bottom = height - margin;
        // The margin insets all four sides: a 100x80 source with margin 4 fills (4,4) to (96,76)
        // and leaves a transparent 4 px border.
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // For TOP, a plain rectangle over the last radius rows squares the bottom corners again:
        // with radius 10 it covers y 66 to 76, and Math.max keeps it inside the margin when the
        // radius exceeds the height.
        if (cornerType == CornerType.TOP)
        {
            // square off the bottom corners again
            canvas.drawRect(new RectF(margin, Math.max(margin, bottom - radius), right, bottom), paint);
        }
        return bitmap;
    }

    private String key()
    {
        // Every field that changes the output has to be in this key, or Glide would reuse a cached
        // bitmap made with other settings.
        return "app.ui.theme.RoundedTransformation(" + radius + "," + margin + "," + cornerType + ")";
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        messageDigest.update(key().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RoundedTransformation && ((RoundedTransformation) o).key().equals(key());
    }

    @Override
    public int hashCode()
    {
        return key().hashCode();
    }
}
