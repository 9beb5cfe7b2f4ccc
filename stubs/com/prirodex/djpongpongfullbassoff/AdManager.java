// Stand-in for the ad service: it shows no ad, so the screens run without one.
package com.prirodex.djpongpongfullbassoff;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad is ever loaded, so the ad container is collapsed and the
 * screen's content takes its room.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Shows no ad: collapses the container. A null container (a layout without one) is ignored;
     * calling it again changes nothing.
     */
    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes ads; the stand-in has none running, so there is nothing to resume.
     */
    public static void resume() {
    }
}
