/*
 * Reads the active network's NetworkInfo afresh on every call and reports whether it is connected
 * or what type it is; the alias methods all fall through to these two checks.
 */
package app.ui.theme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network.
 */
public class NetworkUtils
{
    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        // An active network that is still connecting or has disconnected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context)
    {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context)
    {
        return isNetworkAvailable(context);
    }

    /**
     * The active network's type name, such as "WIFI" or "MOBILE", or "NONE" without one.
     */
    public static String getConnectionType(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static String getNetworkType(Context context)
    {
        return getConnectionType(context);
    }

    private static NetworkInfo activeNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, giving false and "NONE".
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
