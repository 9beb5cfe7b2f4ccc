/*
 * Drives the download cache on Robolectric. A shared AppHost launches Audio625736 and binds
 * AudioCacheService, and a receiver registered in setUp records every status and error broadcast
 * into heard. Tests act through the screen's row menu or call the service directly, wait with
 * settleUntil, and then check the broadcast order, the row text, the files under the app's files
 * directory, the saved map file and the download notification. The last two tests work on the
 * service and on AudioCacheMap without a screen, covering when saves happen, the file round trip
 * and merge rules.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prirodex.djpongpongfullbassoff.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache: the download job from a screen's track menu through AudioCacheService,
 * FileDownloader, the saver and the player, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the app's action and extra names; the intents and broadcasts are built from
     * strings, so these tests break if those names change.
     */
    private static final String P = "com.prirodex.djpongpongfullbassoff.";
    /**
     * Every remote URI points at this local address; REMOTE is the track the screen shows in row
     * 2.
     */
    private static final String BASE = "http://localhost:18625/";
    private static final String REMOTE = BASE + "files/remote36.wav";

    private AppHost host;
    private AudioCacheService cache;
    /** The STATUS_CHANGE broadcasts heard, as "STATE uri", and the ERROR broadcasts, as "ERROR message". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // A STATUS extra marks a state change, recorded with its FILE extra. Without it the intent
        // is taken as an ERROR broadcast and its message is recorded. Both actions feed one list,
        // so their relative order is kept.
        AppHost.listen(intent -> {
            String status = intent.getStringExtra(P + "extra.STATUS");
            heard.add(status != null ? status + " " + intent.getStringExtra(P + "extra.FILE")
                    : "ERROR " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }, P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.ERROR");
    }

    /** Launches the screen and waits until it has bound the cache service and chosen its file. */
    private Audio625736 launch() {
        // The intent has no launcher category. The screen's choice of file shows only as the
        // service holding a map under "audio_cache.dat", so the test waits up to 5 s for that and
        // fails if it never appears.
        Audio625736 screen = host.launch(Audio625736.class, new Intent(Intent.ACTION_MAIN).setClass(AppHost.application(), Audio625736.class)).get();
        assertTrue(host.settleUntil(() -> AudioCacheService.getCache("audio_cache.dat") != null, 5000));
        return screen;
    }

    private static View row(Audio625736 screen, int index) {
        // The index is a child position, so it matches the adapter position only while the list is
        // scrolled to the top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String rowState(Audio625736 screen, int index) {
        TextView state = row(screen, index).findViewById(R.id.track_row_state);
        // A hidden state label reads as "", so exact checks such as equals("Downloaded") fail
        // instead of matching stale text.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private void pick(Audio625736 screen, int index, String entry) {
        host.pick(row(screen, index), entry);
    }

    private CacheState state(String uri) {
        return cache.getItem(uri).state;
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) AppHost.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the id the service uses for downloads; null means nothing
        // is posted under that id.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadFromTheTrackMenuThenPlayTheCachedCopy() throws IOException {
        Audio625736 screen = launch();
        AudioService player = host.service(AudioService.class);
        pick(screen, 2, "Download");
        assertTrue(host.settleUntil(() -> rowState(screen, 2).equals("Downloaded"), 5000));
        // Other URIs may broadcast as well. Dropping their entries lets the order QUEUED,
        // DOWNLOADING, DOWNLOADED for REMOTE be compared exactly.
        heard.removeIf(change -> !change.endsWith(REMOTE));
        assertEquals(Arrays.asList("QUEUED " + REMOTE, "DOWNLOADING " + REMOTE, "DOWNLOADED " + REMOTE), heard);
        // The copy must sit in files/audio_cache and be longer than 44 bytes.
        File copy = new File(cache.getItemPath(REMOTE));
        assertEquals(new File(screen.getFilesDir(), "audio_cache"), copy.getParentFile());
        assertTrue(copy.length() > 44);
        // The map is written later than the download ends, so the test first waits for the file
        // and then reads it back to confirm it records the copy's path.
        File saved = screen.getFileStreamPath("audio_cache.dat");
        assertTrue(host.settleUntil(saved::exists, 3000));
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(copy.getPath(), AudioCacheMap.readFrom(in).getPath(REMOTE));
        }
        // Once the only running download has finished, its notification must be gone.
        assertFalse(downloadNotificationShown());

        // Tapping the row plays the track. isStreaming being false shows the player used the
        // cached file and not the remote URI.
        row(screen, 2).performClick();
        assertTrue(host.settleUntil(() -> player.isPlaying() && player.getCurrentItem().uri.equals(REMOTE), 3000));
        assertFalse(player.isStreaming());

        // Restart: back to the start of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time must move the position to at least 1000 ms, so the later check
        // below 500 proves Restart went back and does not just show that playback never advanced.
        assertTrue(player.getPosition() >= 1000);
        pick(screen, 2, "Restart");
        host.settle(100);
        assertTrue(player.getPosition() < 500);

        pick(screen, 2, "Stop");
        pick(screen, 2, "Delete downloaded copy");
        // The delete unpins the item and removes the file. The row text is passed as the failure
        // message, and endsWith accepts any prefix in front of "Not downloaded".
        assertTrue(rowState(screen, 2), host.settleUntil(() -> rowState(screen, 2).endsWith("Not downloaded"), 3000));
        assertFalse(copy.exists());
        assertFalse(cache.getItem(REMOTE).pinned);

        // Play after download: the PLAY intent handed to the cache service starts the track.
        assertFalse(player.isPlaying());
        // The copy was deleted, so this entry must download again before playing; copy.exists at
        // the end shows the same path is used again.
        pick(screen, 2, "Download and play");
        assertTrue(host.settleUntil(() -> player.isPlaying(), 5000));
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(copy.exists());
    }

    @Test
    public void nextLaunchLoadsTheCacheAndMergesTheScreensOldFile() throws IOException {
        // Before the screen starts, two map files are written: audio_cache.dat with REMOTE
        // downloaded to a real file, and the screen's own Audio625736_cache.dat with REMOTE in
        // ERROR plus a CANCELLED entry found only there.
        File copy = new File(AppHost.application().getFilesDir(), "remote36.wav");
        assertTrue(copy.createNewFile());
        AudioCacheMap current = new AudioCacheMap(1024, null);
        current.setDownloaded(REMOTE, true);
        current.setStatus(REMOTE, CacheState.DOWNLOADED);
        current.setPath(REMOTE, copy.getPath());
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus(REMOTE, CacheState.ERROR);
        old.setStatus(BASE + "files/old.wav", CacheState.CANCELLED);
        try (FileOutputStream out = AppHost.application().openFileOutput("audio_cache.dat", Context.MODE_PRIVATE);
             FileOutputStream oldOut = AppHost.application().openFileOutput("Audio625736_cache.dat", Context.MODE_PRIVATE)) {
            current.writeTo(out);
            old.writeTo(oldOut);
        }

        Audio625736 screen = launch();
        File oldFile = screen.getFileStreamPath("Audio625736_cache.dat");
        // The merge shows as old.wav, which only the old file holds, appearing in the service, and
        // the old file then being deleted.
        assertTrue(host.settleUntil(() -> cache.hasItem(BASE + "files/old.wav") && !oldFile.exists(), 3000));
        // The current file's record wins over the old file's.
        assertEquals(CacheState.DOWNLOADED, state(REMOTE));
        assertEquals(copy.getPath(), cache.getItemPath(REMOTE));
        // The merged state also reaches the screen's row.
        assertEquals("Downloaded", rowState(screen, 2));
    }

    @Test
    public void failedDownloadsEndInErrorAndReleaseTheNotification() {
        launch();
        // A 404, and an HTML page where audio was asked for.
        String[][] failures = {{BASE + "files/missing.wav", "HTTP 404"}, {BASE + "page.html", "text/html"}};
        for (String[] failure : failures) {
            String uri = failure[0];
            // The expected text is the download_failed resource formatted with the cause, "HTTP
            // 404" or "text/html", so a change to that string changes what is matched here.
            String message = "ERROR " + AppHost.application().getString(R.string.download_failed, failure[1]);
            assertTrue(cache.download(uri));
            assertTrue(uri, host.settleUntil(() -> heard.contains(message), 5000));
            // Both the QUEUED broadcast and the ERROR status for the uri are required, and the
            // failure leaves neither the final file nor its ".part" sibling behind.
            assertTrue(heard.containsAll(Arrays.asList("QUEUED " + uri, "ERROR " + uri)));
            assertEquals(CacheState.ERROR, state(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
            assertFalse(downloadNotificationShown());
        }

        // No connection: nothing is started, and the next download still leaves the foreground.
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the no-connection check.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, download returns false and no service start is requested.
        assertFalse(cache.download(REMOTE));
        assertNull(shadowOf(AppHost.application()).peekNextStartedService());
        assertFalse(downloadNotificationShown());
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // After a refused call, a normal download must still complete and take the notification
        // down again.
        assertTrue(cache.download(REMOTE));
        assertTrue(host.settleUntil(() -> state(REMOTE) == CacheState.DOWNLOADED, 5000));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() {
        launch();
        // live must stay in DOWNLOADING long enough to queue a second URI. That second URI is
        // expected to wait in QUEUED, so only one download runs at a time.
        String live = BASE + "live";
        String queued = BASE + "files/queued.wav";
        cache.download(live);
        assertTrue(host.settleUntil(() -> state(live) == CacheState.DOWNLOADING, 5000));
        cache.download(queued);
        host.settle(100);
        assertEquals(CacheState.QUEUED, state(queued));
        assertTrue(downloadNotificationShown());

        // The queued job is cancelled first, so its removal is checked while the running job
        // continues. Cancelling the running job must then also remove its ".part" file.
        cache.cancelDownload(queued);
        assertTrue(host.settleUntil(() -> state(queued) == CacheState.CANCELLED, 3000));
        cache.cancelDownload(live);
        assertTrue(host.settleUntil(() -> state(live) == CacheState.CANCELLED, 5000));
        // The extra 300 ms lets cleanup finish before the file checks.
        host.settle(300);
        assertFalse(new File(cache.getItemPath(queued)).exists());
        assertFalse(new File(cache.getItemPath(live)).exists());
        assertFalse(new File(cache.getItemPath(live) + ".part").exists());
        assertFalse(downloadNotificationShown());
    }

    /** Entries made before a file is chosen join that file's map; a change made during a save is saved next. */
    @Test
    public void earlyEntriesAndChangesDuringASaveAreKept() throws Exception {
        // "a" is set before any file is chosen and must still read QUEUED after
        // setCurrent("kept.dat").
        cache.setItemStatus("a", CacheState.QUEUED);
        cache.setCurrent("kept.dat");
        host.settle(100);
        assertEquals(CacheState.QUEUED, state("a"));

        // The saver writes the map; b changes before its result arrives.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // The 5 ms sleeps keep the save and the change to b apart in time; the test needs b's
        // change to count as coming after the first save.
        Thread.sleep(5);
        // The SAVE_CACHE command starts the saver. The test takes that started intent and runs
        // AudioCacheSaver.onHandleIntent on it directly, on this thread.
        cache.onStartCommand(save, 0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(AppHost.application()).getNextStartedService());
        Thread.sleep(5);
        cache.setItemStatus("b", CacheState.QUEUED);
        host.settle(100);
        // The second save also asks only for a change, yet b has changed, so it must write.
        // Reading kept.dat confirms that b's QUEUED was saved.
        cache.onStartCommand(save, 0, 2);
        host.settle(300);
        try (FileInputStream in = new FileInputStream(AppHost.application().getFileStreamPath("kept.dat"))) {
            assertEquals(CacheState.QUEUED, AudioCacheMap.readFrom(in).getStatus("b"));
        }
    }

    @Test
    public void mapRules() throws IOException {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        List<String> changes = new ArrayList<>();
        // Records every reported change as "STATE key".
        map.statusListener = (key, state) -> changes.add(state + " " + key);
        // Unknown keys read as empty records, never null.
        assertEquals(Arrays.asList(CacheState.NONE, "", false), Arrays.asList(map.getItem("a").state, map.getPath("a"), map.isDownloaded("a")));

        // setStatus adds the item; only a change is reported (the screens re-sync on each report).
        map.setStatus("a", CacheState.QUEUED);
        // The repeated QUEUED is not reported, so changes holds only QUEUED and DOWNLOADED.
        map.setStatus("a", CacheState.QUEUED);
        map.setStatus("a", CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("QUEUED a", "DOWNLOADED a"), changes);
        map.setDownloaded("a", true);
        map.setPath("a", "/x/a.wav");
        map.setPriority("a", 3);

        // Save and load round trip; a file in another form is refused.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The round trip must keep the key as fileName, the path, the state, the pinned flag set
        // by setDownloaded, and the priority.
        map.writeTo(out);
        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem("a");
        assertEquals(Arrays.asList("a", "/x/a.wav", CacheState.DOWNLOADED, true, 3),
                Arrays.asList(item.fileName, item.path, item.state, item.pinned, item.priority));
        try {
            // Bytes that are not in the map's format throw IOException instead of yielding an
            // empty map.
            AudioCacheMap.readFrom(new ByteArrayInputStream("<html></html>".getBytes()));
            fail("read a foreign file");
        } catch (IOException expected) {
        }

        // Merging: the other map's record wins, this map's own records stay.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setStatus("a", CacheState.ERROR);
        other.setStatus("b", CacheState.CANCELLED);
        read.setStatus("c", CacheState.QUEUED);
        // For "a" the whole record from other replaces read's: the state becomes ERROR and
        // isDownloaded becomes false. "c", which only read holds, keeps QUEUED.
        read.mergeFrom(other);
        assertEquals(Arrays.asList(CacheState.ERROR, false, CacheState.CANCELLED, CacheState.QUEUED),
                Arrays.asList(read.getStatus("a"), read.isDownloaded("a"), read.getStatus("b"), read.getStatus("c")));
    }
}
