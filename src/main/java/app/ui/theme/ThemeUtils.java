/*
 * Applies the user's saved colour choice as an activity theme. Both methods read the saved colour
 * from AppSettings and compare it, in order, with the entries of the theme_colors resource array,
 * choosing the style at the first index that matches; a colour that matches none leaves the theme
 * unchanged. applyThemeWithBars does the same and, on API 21 and above, also paints the status and
 * navigation bars in the matching colour. Index 10 selects the black style and also sets
 * MainActivity.amoledTheme.
 */
package app.ui.theme;

import android.content.Context;
import android.os.Build;

import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.chat.emoticon.AppSettings;
import androidx.appcompat.app.AppCompatActivity;

public class ThemeUtils
{
    /**
     * Calls Context.setTheme, which only takes effect if it runs before the context inflates its
     * views, typically before setContentView.
     */
    public static void applyTheme(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        int selectedColor = settings.getThemeColor();
        // The array must hold at least 11 entries, since an unmatched colour is compared all the
        // way to colors[10].
        int[] colors = context.getResources().getIntArray(R.array.theme_colors);
        // Comparison is by exact int value; if two entries were equal, the lower index would win.
        if (selectedColor == colors[0])
            context.setTheme(R.style.Red);
        else if (selectedColor == colors[1])
            context.setTheme(R.style.Pink);
        else if (selectedColor == colors[2])
            context.setTheme(R.style.Purple);
        else if (selectedColor == colors[3])
            context.setTheme(R.style.Indigo);
        else if (selectedColor == colors[4])
            context.setTheme(R.style.Blue);
        else if (selectedColor == colors[5])
            context.setTheme(R.style.Teal);
        else if (selectedColor == colors[6])
            context.setTheme(R.style.Green);
        else if (selectedColor == colors[7])
            context.setTheme(R.style.Orange);
        else if (selectedColor == colors[8])
            context.setTheme(R.style.Grey);
        else if (selectedColor == colors[9])
            context.setTheme(R.style.Blue_Grey);
        else if (selectedColor == colors[10]) {
            // A static flag on MainActivity, shared by every caller; only the black choice touches
            // it here.
            MainActivity.amoledTheme = true;
            context.setTheme(R.style.Black);
        }
    }

    /**
     * Needs an AppCompatActivity because the bar colours are set on its window.
     */
    public static void applyThemeWithBars(AppCompatActivity context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        int selectedColor = settings.getThemeColor();
        // Same array, same 11-entry requirement and same index-to-style mapping as applyTheme.
        int[] colors = context.getResources().getIntArray(R.array.theme_colors);
        if (selectedColor == colors[0])
        {
            context.setTheme(R.style.Red);
            // setNavigationBarColor and setStatusBarColor exist from API 21, so older devices get
            // the theme only.
            if (Build.VERSION.SDK_INT >= 21) {
                // Navigation and status bars take the same colour resource, here the one for the
                // red choice.
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_red));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_red));
            }
        }
        else if (selectedColor == colors[1])
        {
            context.setTheme(R.style.Pink);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_pink));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_pink));
            }
        }
        else if (selectedColor == colors[2])
        {
            context.setTheme(R.style.Purple);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_purple));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_purple));
            }
        }
        else if (selectedColor == colors[3])
        {
            context.setTheme(R.style.Indigo);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_indigo));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_indigo));
            }
        }
        else if (selectedColor == colors[4])
        {
            context.setTheme(R.style.Blue);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_blue));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_blue));
            }
        }
        else if (selectedColor == colors[5])
        {
            context.setTheme(R.style.Teal);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_teal));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_teal));
            }
        }
        else if (selectedColor == colors[6])
        {
            context.setTheme(R.style.Green);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_green));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_green));
            }
        }
        else if (selectedColor == colors[7])
        {
            context.setTheme(R.style.Orange);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_orange));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_orange));
            }
        }
        else if (selectedColor == colors[8])
        {
            context.setTheme(R.style.Grey);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_grey));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_grey));
            }
        }
        else if (selectedColor == colors[9])
        {
            context.setTheme(R.style.Blue_Grey);
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_blue_grey));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_blue_grey));
            }
        }
        else if (selectedColor == colors[10]) {
            // Black is the last entry checked; a colour that matches none of the eleven leaves the
            // theme and bars as they were.
            MainActivity.amoledTheme = true;
            context.setTheme(R.style.Black);
            // The black choice also gets black bars, matching its style.
            if (Build.VERSION.SDK_INT >= 21) {
                context.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.mchat_black));
                context.getWindow().setStatusBarColor(context.getResources().getColor(R.color.mchat_black));
            }
        }
    }
}
