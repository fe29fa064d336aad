/*
 * Shows a toast whose view is swapped for a padded TextView with white text on a background picked
 * by the type code. Codes other than 1 to 3 fall to the default color, so 4 and unknown codes look
 * the same.
 */
package lib.ui.toast;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast styled by type: 1 success, 2 warning, 3 error, 4 info (callers' codes).
 */
public class MessageToast {

    public static void show(Context context, String message, int duration, int type) {
        Toast toast = Toast.makeText(context, message, duration);
        int color;
        switch (type) {
            case 1: color = Color.rgb(56, 142, 60); break;
            case 2: color = Color.rgb(245, 124, 0); break;
            case 3: color = Color.rgb(211, 47, 47); break;
            default: color = Color.rgb(25, 118, 210); break;
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(color);
        // Converts 12 density-independent pixels to screen pixels: at density 2.0, pad is 24,
        // giving 24 on the sides and 12 above and below.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        toast.setView(text);
        toast.show();
    }
}
