/*
 * Answers network questions from the active NetworkInfo of the ConnectivityManager reached through
 * the stored application context. The three checks differ only in the test applied to that
 * network.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Static network checks for classes that get no Context. It keeps the application context,
 * given once by init() from the activities and services; until then every check answers true.
 * Needs the ACCESS_NETWORK_STATE permission.
 */
public class ConnectivityChecker
{
    private static volatile Context appContext;

    private ConnectivityChecker()
    {
    }

    /** Keeps context.getApplicationContext(); later calls replace it. */
    public static void init(Context context)
    {
        // The application context outlives any one activity, so the static field holds no screen.
        appContext = context.getApplicationContext();
    }

    /** The application context given to init(), or null before that. */
    public static Context getContext()
    {
        return appContext;
    }

    /** true while some network is connected. */
    public static boolean isAvailable()
    {
        ConnectivityManager manager = getManager();
        // No context yet, or no connectivity service, counts as connected, so callers are not
        // blocked before init.
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, answers false.
        return info != null && info.isConnected();
    }

    /** true while the active connected network is Wi-Fi. */
    public static boolean isWifiConnected()
    {
        ConnectivityManager manager = getManager();
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A connected mobile network answers false here even though isAvailable answers true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** true while a network is connected that is not metered (downloads cost the user nothing). */
    public static boolean isCacheAllowed()
    {
        ConnectivityManager manager = getManager();
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A connected Wi-Fi network that the system marks metered answers false.
        return info != null && info.isConnected() &&
                !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    private static ConnectivityManager getManager()
    {
        Context context = appContext;
        if (context == null)
            return null;
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
