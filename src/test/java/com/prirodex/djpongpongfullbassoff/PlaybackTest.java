/*
 * Exercises AudioService on Robolectric, both through the screens and directly. setUp makes an
 * AppHost and binds the service. Each screen test launches a screen, taps views or menu items, and
 * waits with waitFor until the service reports the expected PlaybackState. clock() advances the
 * main looper's clock to play tracks forward, so positions and track ends fall at known times. The
 * last tests check how Playlist moves its index in each repeat mode, and the state and position
 * broadcasts the service sends for play, seek, pause and stop.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.prirodex.djpongpongfullbassoff.AudioService.PlaybackState;
import static com.prirodex.djpongpongfullbassoff.AudioService.PlaybackState.*;
import com.prirodex.djpongpongfullbassoff.Playlist.AdvanceReason;
import com.prirodex.djpongpongfullbassoff.Playlist.RepeatMode;

/**
 * Playback as the screens drive AudioService, then the rules of Playlist and the service beneath.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.prirodex.djpongpongfullbassoff.";
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @Test
    public void playsFromTheScreen() throws Exception {
        ActivityController<Audio625736> screen = launch(Audio625736.class, new Intent());
        Activity a = screen.get();
        // A fresh launch plays the first track.
        waitFor(Playing);
        assertEquals("Tone A", text(a, R.id.track_title));
        // The first track lasts four seconds, which is why clock(4100) later carries playback past
        // its end.
        assertEquals("0:04", text(a, R.id.time_total));
        // While a track plays, the Play button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) layout(a.findViewById(R.id.recycler)).getChildAt(0)
                .findViewById(R.id.track_row_state)).getText().toString());
        // The foreground notification's content intent must reopen this screen with
        // fromNotification set to true.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio625736.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        clock(1500);
        // 1500 ms shows as "0:01", because the time is shown in whole seconds rounded down.
        assertEquals("0:01", text(a, R.id.time_current));
        SeekBar seek = a.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag to 3000 ms; the service must
        // then sit within 500 ms after that point.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        host.settle(20);
        assertNear(3000, service.getPosition());
        assertEquals("0:03", text(a, R.id.time_current));

        tap(a, R.id.pause, Paused);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        clock(500);
        // After 500 ms in the paused state the current time is hidden; once playback resumes it
        // must be visible again.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        // Rotated, the screen binds again and shows the paused track.
        a = screen.recreate().get();
        host.settle(200);
        assertEquals("Tone A", text(a, R.id.track_title));
        assertEquals("0:03", text(a, R.id.time_current));
        tap(a, R.id.play, Playing);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        // The position survives the recreate and the resume.
        assertNear(3000, service.getPosition());

        tap(a, R.id.next, Playing);
        assertEquals("Tone B", text(a, R.id.track_title));
        tap(a, R.id.prev, Playing);
        assertEquals("Tone A", text(a, R.id.track_title));
        // Rows 2 and 3 hold "Remote tone" and "Live radio", and only the latter is streamed.
        tapRow(a, 2);
        assertEquals("Remote tone", text(a, R.id.track_title));
        tapRow(a, 3);
        assertEquals("Live radio", text(a, R.id.track_title));
        assertTrue(service.isStreaming());

        // Stop from the options menu clears the title and resets the time to "0:00".
        shadowOf(a).clickMenuItem(R.id.stop);
        waitFor(Stopped);
        assertEquals("No track selected", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void trackEndAndNextFollowTheModes() throws Exception {
        Activity a = launch(Audio625736.class, new Intent()).get();
        waitFor(Playing);
        // The first tap on the repeat indicator sets ONE_TRACK and the second sets ALL_TRACKS;
        // each mode is saved to preferences and announced by a toast.
        tap(a, R.id.indicator_repeat, Playing);
        assertMode("REPEAT_MODE", "ONE_TRACK", "Repeating current song");
        // Passing the 4 s track end in ONE_TRACK restarts index 0, about 100 ms into the track.
        clock(4100);
        assertEquals(0, service.getCurrentPlaylist().getCurrentIndex());
        assertNear(100, service.getPosition());

        tap(a, R.id.indicator_repeat, Playing);
        assertMode("REPEAT_MODE", "ALL_TRACKS", "Repeating all songs");
        // In ALL_TRACKS, the end of the last row (3) wraps around to Tone A.
        tapRow(a, 3);
        clock(4100);
        assertEquals("Tone A", text(a, R.id.track_title));

        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        assertMode("REPEAT_MODE", "OFF", null);
        // With repeat off, the end of Tone A moves on to Tone B; the end of row 3 stops playback.
        clock(4100);
        assertEquals("Tone B", text(a, R.id.track_title));
        tapRow(a, 3);
        clock(4100);
        assertEquals(Stopped, service.getPlaybackState());

        // Shuffled, next visits every other track once, then the list ends.
        tapRow(a, 1);
        tap(a, R.id.indicator_shuffle, Playing);
        assertMode("PLAYLIST_MODE", "SHUFFLE", "Shuffle is on");
        Set<String> seen = new HashSet<>();
        // Starting from row 1 (Tone B), three nexts must reach the other three tracks once each. A
        // fourth next leaves the index unchanged, because the shuffled list has ended.
        for (int i = 0; i < 3; i++) {
            tap(a, R.id.next, Playing);
            seen.add(text(a, R.id.track_title));
        }
        assertEquals(Set.of("Tone A", "Remote tone", "Live radio"), seen);
        int last = service.getCurrentPlaylist().getCurrentIndex();
        tap(a, R.id.next, Playing);
        assertEquals(last, service.getCurrentPlaylist().getCurrentIndex());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", null);
    }

    @Test
    public void launchExtrasPlayButtonAndErrors() throws Exception {
        // The media player shadow throws on this data source, so the remote track fails to
        // prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18625/files/remote36.wav"),
                new IOException("unreachable"));
        // Opened with fromNotification set, the screen does not start playback.
        ActivityController<Audio625736> screen = launch(Audio625736.class, new Intent().putExtra("fromNotification", true));
        Activity a = screen.get();
        assertEquals(Stopped, service.getPlaybackState());
        assertEquals("No track selected", text(a, R.id.track_title));
        // Nothing is selected: the Play button sends index -1, which plays the first track.
        tap(a, R.id.play, Playing);
        assertEquals("Tone A", text(a, R.id.track_title));

        // A track that fails to prepare, and a bad index: the error text, nothing plays.
        layout(a.findViewById(R.id.recycler)).getChildAt(2).performClick();
        waitFor(Stopped);
        assertEquals("Unable to play Remote tone", text(a, R.id.track_title));
        // Index 99 is out of range: the title becomes "No track to play" and nothing plays.
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 99));
        host.settle(50);
        assertEquals("No track to play", text(a, R.id.track_title));
        assertEquals(Stopped, service.getPlaybackState());

        screen.pause().stop().destroy();
        // The AutoPlayTrack extra picks the track by index; 1 is Tone B.
        screen = launch(Audio625736.class, new Intent().putExtra("AutoPlayTrack", 1));
        waitFor(Playing);
        assertEquals("Tone B", text(screen.get(), R.id.track_title));

        // Opened again from the launcher while its list plays: the track goes on.
        clock(1000);
        screen.pause().stop().destroy();
        // A plain relaunch while the list plays neither restarts nor changes the track, so the
        // position stays near 1000.
        a = launch(Audio625736.class, new Intent()).get();
        assertEquals("Tone B", text(a, R.id.track_title));
        assertNear(1000, service.getPosition());
    }

    @Test
    public void tapPlaysOnTheRadioScreen() throws Exception {
        Activity a = launch(Audio625751.class, new Intent()).get();
        RecyclerView list = a.findViewById(R.id.recycler);
        // This screen fills its five rows later, so the test waits up to 10 s. Playback stays
        // stopped until a row is tapped, and the playlist id is the activity's class name.
        assertTrue(host.settleUntil(() -> layout(list).getChildCount() == 5, 10000));
        assertEquals(Stopped, service.getPlaybackState());
        list.getChildAt(0).performClick();
        waitFor(Playing);
        assertEquals("Tone D", service.getTrackTitle());
        assertEquals(Audio625751.class.getName(), service.getCurrentPlaylist().id);
    }

    @Test
    public void playlistMovesByItsModes() {
        Playlist p = tones();
        // A new list starts at -1, and a MANUAL advance moves it to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.advance(AdvanceReason.MANUAL));
        // In the default mode, previous from index 0 returns -1 and does not wrap.
        assertEquals(-1, p.previous());
        p.setCurrentIndex(3);
        // Completing the last index returns -1 but leaves the current index at 3.
        assertEquals(-1, p.advance(AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        assertEquals(2, p.previous());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on completion, but MANUAL still moves on to 3.
        assertEquals(2, p.advance(AdvanceReason.COMPLETED));
        assertEquals(3, p.advance(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: completion at 3 gives 0, and previous from 0 gives
        // 3.
        assertEquals(0, p.advance(AdvanceReason.COMPLETED));
        assertEquals(3, p.previous());
        // An out-of-range index resets the current index to -1, and getItem returns null for it.
        p.setCurrentIndex(9);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(9));
    }

    @Test
    public void serviceBroadcastsStatesAndSeeks() throws Exception {
        List<String> events = new ArrayList<>();
        // Each broadcast is recorded either as a state name or as "@" plus the position rounded
        // down to 0.1 s, for example 2512 becomes "@2500".
        AppHost.listen(i -> {
            String state = i.getStringExtra(P + "extra.STATE");
            // Positions to 0.1 s: each frame the views post moves the clock on by 15 ms.
            events.add(state != null ? state : "@" + i.getIntExtra(P + "extra.SEEK_POSITION", -1) / 100 * 100);
        }, P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED");
        Playlist p = tones();
        p.setCurrentIndex(1);
        service.setPlaylist(p);
        // A seek before playing leaves no "@1000" in the expected list: playback starts at 0.
        // Index -1 plays the current track, here 1.
        service.seekTo(1000);
        send(service.getPlayAction(), -1);
        service.seekTo(2500);
        host.settle(20);
        assertNear(2500, service.getPosition());
        send(service.getPauseAction(), 0);
        send(service.getStopAction(), 0);
        // The play action yields Preparing and Playing with a position report after each. Pause
        // and stop each report a state and then a position, and stop resets the position to 0.
        assertEquals(List.of("Preparing", "@0", "Playing", "@0", "@2500", "Paused", "@2500", "Stopped", "@0"), events);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(Stopped, p.playbackState);
        // Once stopped, the service reports position -1, while the current item is kept.
        assertEquals(-1, service.getPosition());
    }

    /** The first screen's four tracks, built as the screen builds them. */
    private static Playlist tones() {
        Context ctx = AppHost.application();
        // Builds the list from the same four resource arrays the screen uses, so the titles and
        // count match row for row.
        return new Playlist.PlaylistBuilder(ctx).withResources(ctx, R.array.Audio625736_track_files,
                R.array.Audio625736_track_titles, R.array.Audio625736_track_descriptions,
                R.array.Audio625736_track_types).build();
    }

    private void send(String action, int index) {
        // An explicit intent to AudioService carrying the index extra, followed by 20 ms for the
        // service to act.
        AppHost.application().startService(new Intent(action, null, AppHost.application(), AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        host.settle(20);
    }

    /** The mode as saved for the screens, and the toast an indicator shows (none from the menu). */
    private void assertMode(String key, String value, String toast) {
        // The modes live in the shared preferences file named with the package prefix plus
        // "AudioActivity".
        SharedPreferences prefs = AppHost.application().getSharedPreferences(
                P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals(value, prefs.getString(key, null));
        // Reports null when no toast was shown; the reset means the next call sees only toasts
        // shown after this one.
        assertEquals(toast, ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent extras) {
        // Copies the given extras into a new intent aimed at the screen class.
        return host.launch(cls, new Intent(extras).setClass(AppHost.application(), cls));
    }

    private void waitFor(PlaybackState state) {
        // Waits up to 3 s, and the failure message names both the expected and the actual state.
        assertTrue("waiting for " + state + ", is " + service.getPlaybackState(),
                host.settleUntil(() -> service.getPlaybackState() == state, 3000));
    }

    private void tap(Activity a, int id, PlaybackState state) {
        a.findViewById(id).performClick();
        host.settle(20);
        waitFor(state);
    }

    private void tapRow(Activity a, int row) {
        layout(a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle(20);
        waitFor(Playing);
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measures with zero specs and lays the list out at 480 by 2000, so RecyclerView creates
        // its row views before they are clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Lets the main looper's clock run, as the track plays. */
    private void clock(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due, then settles for 20
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle(20);
    }

    private static void assertNear(int expected, int actual) {
        // The tolerance is one-sided: for expected 3000 it accepts 3000 to 3499 and rejects
        // anything earlier.
        assertTrue("expected about " + expected + ": " + actual, actual >= expected && actual < expected + 500);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
