/*
 * Launches each of the three launcher activities in turn through one shared AppHost, lets the host
 * settle for 3000 ms, then prints where the picture of each window's decor view was saved. Because
 * the host is made once, all three screens run in the same application.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -Pstart test): each of the three launcher screens opened as the
 * launcher would, in its host, and a picture of each saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends Activity> screen : new Class[] {Audio625736.class, Audio625744.class, Audio625751.class}) {
            // The action and category match what the home screen sends, and setClass makes the
            // intent explicit for this screen.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(AppHost.application(), screen);
            Activity activity = host.launch(screen, launch).get();
            host.settle(3000);
            System.out.println("started " + screen.getSimpleName() + ": "
                    + AppHost.picture(activity.getWindow().getDecorView(), screen.getSimpleName()));
        }
    }
}
