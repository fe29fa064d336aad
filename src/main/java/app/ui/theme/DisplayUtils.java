/*
 * Turns dp and sp into whole pixels with TypedValue.applyDimension and the current display
 * metrics, and divides the display width in dp by a column width to size grids. Each alias calls
 * one of these three.
 */
package app.ui.theme;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Unit conversions and column counts from the display metrics.
 */
public class DisplayUtils
{
    public static int dpToPx(Context context, int dp)
    {
        // The float result is truncated, so 10 dp at density 2.625 (26.25 px) gives 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int toPx(Context context, int dp)
    {
        return dpToPx(context, dp);
    }

    public static int dpToPixels(Context context, int dp)
    {
        return dpToPx(context, dp);
    }

    /**
     * A font size in sp to pixels.
     */
    public static int toPixels(Context context, int sp)
    {
        // Follows the user's font scale as well as density, unlike dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * How many columns of the given width in dp fit across the display, at least one.
     */
    public static int getColumnCount(Context context, float columnWidthDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the current width, so rotation changes the count; e.g. 1080 px at density 2.625 is
        // about 411 dp, which fits 2 columns of 160 dp.
        return Math.max(1, (int) (metrics.widthPixels / metrics.density / columnWidthDp));
    }

    public static int getCellColumnCount(Context context, float columnWidthDp)
    {
        return getColumnCount(context, columnWidthDp);
    }

    public static int calculateStreamSpanCount(Context context, float columnWidthDp)
    {
        return getColumnCount(context, columnWidthDp);
    }

    public static int calculateGameSpanCount(Context context, float columnWidthDp)
    {
        return getColumnCount(context, columnWidthDp);
    }
}
