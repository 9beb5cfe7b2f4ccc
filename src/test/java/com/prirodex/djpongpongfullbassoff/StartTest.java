/*
 * Launches each screen as the launcher does, waits until its list is laid out, then checks the
 * toolbar title and the row titles in order.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each launcher screen starts in its host and shows its toolbar title and its track titles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void eachScreenStartsAndListsItsTracks() throws Exception {
        // Audio625736's remote and live entries stay single rows.
        check(Audio625736.class, "Tones", "Tone A", "Tone B", "Remote tone", "Live radio");
        // The m3u entry of the other two is expanded into the two tracks of the remote list.
        check(Audio625744.class, "Mixes", "Tone C", "Remote mix", "Live radio", "list1", "list2");
        check(Audio625751.class, "Radio", "Tone D", "Remote tone", "Live radio", "list1", "list2");
    }

    private static void check(Class<? extends Activity> screen, String title, String... tracks) throws Exception {
        // A new host for each screen, so one launch cannot affect the next.
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.application(), screen);
        Activity activity = host.launch(screen, launch).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the laid-out row count equals the expected count, since expansion fetches
        // remote entries.
        host.settleUntil(() -> titles(list).size() == tracks.length, 10000);
        assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(tracks), titles(list));
    }

    private static List<String> titles(RecyclerView list) {
        // Measures and lays out a 480 by 2000 area so the rows exist as child views; only those
        // children are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        return titles;
    }
}
