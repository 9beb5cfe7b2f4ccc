/*
 * Reads a station id and display name from the application's label. The id is the label's string
 * resource, and the name comes from that resource, or, for id 0, from the package manager.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;

/**
 * The station a screen plays for: its id is the string resource of the app's label, and its name
 * is that label.
 */
final class AccentColorProvider {

    private AccentColorProvider() {
    }

    /**
     * The station id: the app label's string resource, 0 when the label is not a resource.
     */
    static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The station's display name; for id 0, the app label as the package manager gives it.
     */
    static String getStationName(Context context, int stationId) {
        // A zero id names no resource, so it takes the package manager path below instead of
        // getString.
        if (stationId != 0) {
            return context.getString(stationId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
