/*
 * Drives the three playlist managers and their screens, and checks the exact order of local
 * broadcasts that each step produces. Each test first calls listen to register a recorder for one
 * or more manager prefixes. It then triggers work by launching a screen through open, by starting
 * a manager through send or startService, or by picking the refresh item. Finally it calls await
 * with the expected space-separated names. The heard list and the recorder field are shared by
 * listen, await and awaitExpansion. tearDown unregisters the last recorder and destroys every
 * screen still open, so nothing leaks into the next test.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Playlists: a screen loads its saved list through its manager, or has it expand the resource
 * arrays (an M3U entry fetched from the media server stand-in) and save; refresh; the rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's intent extras, joined to names such as FILENAME, STATUS,
     * MAX_AGE_MILLISECS or FILES_RES_ID.
     */
    private static final String EXTRA = "com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.";
    private static final String PACKAGE = "com.prirodex.djpongpongfullbassoff";
    /**
     * Actions are this prefix plus "action." and a name, and broadcasts are this prefix plus
     * "broadcast." and a name, as send and listen build them.
     */
    private static final String M51 = Audio625751_PlaylistManager.getPrefix();
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the leading 24L makes the whole product a
     * long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = AppHost.application();
    /**
     * Short names such as "PLAYLIST_NOT_LOADED:NOT_FOUND", appended by the recorder and emptied by
     * each await.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every launched screen, kept so that tearDown can close the ones a test leaves open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Only the receiver from the latest listen call is kept here.
     */
    private BroadcastReceiver recorder;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh host for each test; await, open and awaitExpansion all run the app through it.
        host = new AppHost();
    }

    /** LocalBroadcastManager outlives a test: screens left open would answer the next test's managers. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ActivityController<?> screen : screens) {
            // A screen the test already destroyed, like the first launch in the first test, is
            // skipped.
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchExpandsAndSaves_returnAndNextLaunchLoadTheSavedList() {
        // Registered before the launch so that the screen's first load is recorded.
        listen(Audio625744_PlaylistManager.getPrefix());
        ActivityController<Audio625744> first = open(Audio625744.class);
        // With no saved file the load reports NOT_FOUND, so the manager expands the resource
        // arrays and then saves the result.
        await("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED");
        // Five rows: the M3U entry has become the two stream tracks list1 and list2.
        assertEquals("[Tone C, Remote mix, Live radio, list1, list2]", rows(first.get()));
        assertTrue(new File(app.getFilesDir(), "Audio625744_playlist.json").isFile());

        // Leaving saves; coming back reloads the saved list (status SAVED), without expanding.
        first.pause().stop();
        // Stopping alone is enough to save again.
        await("PLAYLIST_SAVED");
        // Kept to prove below that returning reads the file instead of keeping this object.
        Playlist expanded = Audio625744_PlaylistManager.getLoadedPlaylist();
        first.restart().resume();
        // Returning loads the saved file (no PLAYLIST_EXPANDED), then saves once more.
        await("PLAYLIST_LOADED PLAYLIST_SAVED");
        assertNotSame(expanded, Audio625744_PlaylistManager.getLoadedPlaylist());

        // A new launch within the day loads it too.
        first.pause().stop().destroy();
        // Destroying the screen saves too, so the file is current for the next launch.
        await("PLAYLIST_SAVED");
        ActivityController<Audio625744> second = open(Audio625744.class);
        await("PLAYLIST_LOADED PLAYLIST_SAVED");
        assertEquals("[Tone C, Remote mix, Live radio, list1, list2]", rows(second.get()));
    }

    @Test
    public void refreshExpandsWithSpinner_unreachableListHidesIt_onlyExpandableScreensOfferIt() throws Exception {
        // Only the Audio625751 manager is recorded, since only it is driven here.
        listen(M51);
        ActivityController<Audio625751> screen = open(Audio625751.class);
        await("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED");
        final Audio625751 activity = screen.get();
        final MenuItem refresh = refreshItem(activity);
        Playlist before = Audio625751_PlaylistManager.getCurrentPlaylist();

        // Choosing refresh starts an expansion, and the item's action view is expanded as a
        // spinner until the manager answers.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        await("PLAYLIST_EXPANDED PLAYLIST_SAVED");
        // The spinner collapses once the expansion and its save have been broadcast.
        assertFalse(refresh.isActionViewExpanded());
        // A new object shows the list was built again rather than reused.
        assertNotSame(before, Audio625751_PlaylistManager.getCurrentPlaylist());

        AppHost.offline(() -> {
            activity.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            // While offline, the remote entry cannot be fetched, so the manager broadcasts ERROR
            // with ERROR_EXPANDING and saves nothing.
            await("ERROR:ERROR_EXPANDING");
        });
        // The error also hides the spinner, and the rows keep the list from the last successful
        // expansion.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Tone D, Remote tone, Live radio, list1, list2]", rows(activity));

        // The Audio625736 screen lists its remote and live entries as single rows and has no
        // refresh item.
        Activity direct = open(Audio625736.class).get();
        assertNull(refreshItem(direct));
        assertEquals("[Tone A, Tone B, Remote tone, Live radio]", rows(direct));
    }

    @Test
    public void serviceWaitingForAListGetsTheExpandedListFromEachManager() {
        // The managers name the same operations differently (getActionPrefix or getPrefix,
        // buildLoadIntent or createLoadIntent, setCurrentPlaylist or setLoadedPlaylist), so each
        // is passed in. Track 3 is "Live radio" in the four rows of Audio625736 and "list1" in the
        // other two screens.
        awaitExpansion("Audio625736", Audio625736_PlaylistManager.getActionPrefix(), Audio625736_PlaylistManager.class,
                Audio625736_PlaylistManager.buildLoadIntent(app, "Audio625736_playlist.json"),
                Audio625736_PlaylistManager::setCurrentPlaylist, "Live radio");
        awaitExpansion("Audio625744", Audio625744_PlaylistManager.getPrefix(), Audio625744_PlaylistManager.class,
                Audio625744_PlaylistManager.createLoadIntent(app, "Audio625744_playlist.json"),
                Audio625744_PlaylistManager::setLoadedPlaylist, "list1");
        awaitExpansion("Audio625751", M51, Audio625751_PlaylistManager.class,
                Audio625751_PlaylistManager.buildLoadIntent(app, "Audio625751_playlist.json"),
                Audio625751_PlaylistManager::setCurrentPlaylist, "list1");
    }

    /** The PLAY intent for track 3 that a finished download sends, possibly after the screen is gone; the screen's expansion ends the wait. */
    private void awaitExpansion(String screen, String prefix, Class<?> manager, Intent load, Consumer<Playlist> setCurrent, String track) {
        // For example "com.prirodex.djpongpongfullbassoff.Audio625736", the playlist id the
        // service is asked to play.
        String id = PACKAGE + "." + screen;
        listen(prefix);
        // Obtained from the host so its state can be read after the manager has answered.
        AudioService service = host.service(AudioService.class);
        // The service's extras use the package prefix, not the manager's EXTRA prefix.
        String x = PACKAGE + ".extra.";
        // The load intent is wrapped in a PendingIntent so the service itself starts the manager's
        // load for the list it is waiting for.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(x + "TRACK_INDEX", 3).putExtra(x + "PLAYLIST_ID", id).putExtra(x + "PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // No file exists yet, so the load the service started reports NOT_FOUND.
        await("PLAYLIST_NOT_LOADED:NOT_FOUND");
        // The service must not yet hold a list with this id, otherwise the checks below would
        // prove nothing.
        assertTrue(service.getCurrentPlaylist() == null || !id.equals(service.getCurrentPlaylist().id));

        // The service takes the expanded list, not the one before expansion.
        setCurrent.accept(new Playlist.PlaylistBuilder(id, null).build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        // The resource names come from the array names: "FILES" gives "Audio625736_track_files",
        // and "TRACK_TYPES" gives "track_types", then "types", so "Audio625736_track_types".
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(
                    screen + "_track_" + array.toLowerCase().replace("track_", ""), "array", PACKAGE));
        app.startService(expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_EXPANDED PLAYLIST_SAVED");
        assertEquals(id, service.getCurrentPlaylist().id);
        assertEquals(3, service.getCurrentPlaylist().getCurrentIndex());
        assertEquals(track, service.getCurrentItem().title);
        // Playback has started or is about to start, and both states count.
        assertTrue(service.isPreparing() || service.isPlaying());
        // Unregistered here because the next call's listen replaces the recorder field; the old
        // receiver would otherwise keep adding to heard.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void loadJudgesAgeAndReportsMissingUnreadableAndUnnamedFiles() throws Exception {
        // Three prefixes, because the unreadable-file step below loads through all three managers.
        listen(M51, Audio625736_PlaylistManager.getActionPrefix(), Audio625744_PlaylistManager.getPrefix());
        send(loadWithinDay());
        await("PLAYLIST_NOT_LOADED:NOT_FOUND");

        // Set directly so that SAVE has a list to write without an expansion.
        Audio625751_PlaylistManager.setCurrentPlaylist(expand().build());
        send(new Intent(M51 + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        await("PLAYLIST_SAVED");
        send(loadWithinDay());
        await("PLAYLIST_LOADED");
        // A load within the maximum age leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio625751_PlaylistManager.readStatus(app));

        File file = new File(app.getFilesDir(), "list.json");
        // Two days old against a one-day maximum gives STALE.
        stamp(file, System.currentTimeMillis() - 2 * DAY);
        send(loadWithinDay());
        await("PLAYLIST_NOT_LOADED:STALE");
        // Without MAX_AGE_MILLISECS the same old file still loads.
        send(Audio625751_PlaylistManager.buildLoadIntent(app, "list.json"));
        await("PLAYLIST_LOADED");
        // A save time one day in the future is STALE too, so the age is judged in both directions.
        stamp(file, System.currentTimeMillis() + DAY);
        send(loadWithinDay());
        await("PLAYLIST_NOT_LOADED:STALE");

        // An unreadable file ends the load on every manager: the status is no longer LOADING.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        send(loadWithinDay());
        // These two use startService directly because send would redirect them to the Audio625751
        // manager.
        app.startService(Audio625736_PlaylistManager.buildLoadIntent(app, "list.json"));
        app.startService(Audio625744_PlaylistManager.createLoadIntent(app, "list.json"));
        await("PLAYLIST_NOT_LOADED:ERROR_LOADING PLAYLIST_NOT_LOADED:ERROR_LOADING PLAYLIST_NOT_LOADED:ERROR_LOADING");
        // Each failed load must leave its manager out of the loading state.
        assertFalse(Audio625751_PlaylistManager.isLoadingOrExpanding(app) || Audio625736_PlaylistManager.isLoadingOrExpanding(app)
                || Audio625744_PlaylistManager.isLoadingOrExpanding(app));
        // An empty name is an ERROR rather than a NOT_LOADED status.
        send(Audio625751_PlaylistManager.buildLoadIntent(app, ""));
        await("ERROR:ERROR_LOADING");
        send(new Intent(M51 + "action.SAVE").putExtra(EXTRA + "FILENAME", ""));
        await("ERROR:ERROR_SAVING");
    }

    @Test
    public void cancelEndsQueuedLoadAndExpansion_andWinsOverABuiltList() {
        listen(M51);
        Audio625751_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").build());
        // CANCEL is sent first, and the LOAD and EXPAND started after it still end as cancelled.
        send(new Intent(M51 + "action.CANCEL"));
        send(Audio625751_PlaylistManager.buildLoadIntent(app, "list.json"));
        send(new Intent(M51 + "action.EXPAND"));
        await("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING");

        Playlist.PlaylistBuilder builder = expand();
        // Cancelling a builder makes build return null even though its tracks were added.
        builder.cancel();
        assertNull(builder.build());
    }

    @Test
    public void m3uEntryExpandsToStreamTracks_andTheSavedFileRoundTrips() throws Exception {
        Playlist p = expand().build();
        // The list's '#' line is skipped; each URL is a stream titled by its file name.
        assertTrue(describe(p).endsWith("|An endless live stream|LIVE|null\nhttp://localhost:18625/files/list1.wav"
                + "|list1||STREAM|null\nhttp://localhost:18625/files/list2.wav|list2||STREAM|null"));

        // Every optional field gets a value so the round trip covers each one.
        p.folder = "tones";
        p.creator = "c";
        p.image = "i";
        p.annotation = "a";
        p.date = "d";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.getItem(1).artist = "artist";
        // Taken before the save, to bound the timestamp that load reads back.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "rt.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reads the file and sets timestamp; read then returns the playlist.
        loader.load(app, "rt.json");
        Playlist q = loader.read(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // describe covers every list field and every track field, so any loss in the JSON shows up
        // here.
        assertEquals(describe(p), describe(q));
    }

    /** A new intent each time: the host delivers each started intent once. */
    private Intent loadWithinDay() {
        // With a one-day maximum, a file stamped more than a day ago or in the future loads as
        // STALE.
        return Audio625751_PlaylistManager.buildLoadIntent(app, "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    /** A builder for the Audio625751 arrays as its manager expands them, M3U entry fetched. */
    private Playlist.PlaylistBuilder expand() {
        Resources r = app.getResources();
        return new Playlist.PlaylistBuilder("Audio625751", "Mix").addTracks(r.getStringArray(R.array.Audio625751_track_files),
                r.getStringArray(R.array.Audio625751_track_titles), r.getStringArray(R.array.Audio625751_track_descriptions),
                r.getStringArray(R.array.Audio625751_track_types));
    }

    /**
     * One line of list fields, then one line per track, each joined by '|'. Null fields print as
     * "null", so a stream track with no description or artist reads "uri|list1||STREAM|null".
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.creator + "|" + p.image
                + "|" + p.annotation + "|" + p.date + "|" + p.repeatMode + "|" + p.shuffleMode);
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            s.append("\n").append(t.uri).append("|").append(t.title).append("|").append(t.description)
                    .append("|").append(t.mediaType).append("|").append(t.artist);
        }
        return s.toString();
    }

    /** Gives the saved file another save time. */
    private static void stamp(File file, long millis) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Every "timestamp":digits in the saved text gets the new value; the pattern matches only
        // when the JSON has no space after the colon.
        Files.write(file.toPath(), text.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + millis).getBytes(StandardCharsets.UTF_8));
    }

    private void send(Intent intent) {
        // The class is set here, so every intent sent this way goes to the Audio625751 manager
        // whatever its action.
        app.startService(intent.setClass(app, Audio625751_PlaylistManager.class));
    }

    /** Records the managers' broadcasts (after the screen's receiver, registered earlier). */
    private void listen(String... prefixes) {
        // Five broadcast names for each prefix.
        List<String> actions = new ArrayList<>();
        for (String prefix : prefixes)
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                actions.add(prefix + "broadcast." + action);
        // Keeps the action's last dotted segment, plus ":" and STATUS when present. For example,
        // PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
        recorder = AppHost.listen(intent -> {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? ":" + status : ""));
        }, actions.toArray(new String[0]));
    }

    /** Runs the app until the manager has sent these broadcasts, and checks that it sent just these. */
    private void await(String broadcasts) {
        // The number of names expected; for instance "PLAYLIST_LOADED PLAYLIST_SAVED" gives 2.
        int count = broadcasts.split(" ").length;
        host.settleUntil(() -> heard.size() >= count, 10000);
        // The short extra run lets any unexpected broadcast arrive, so the equality below catches
        // extras as well as gaps.
        host.settle(100);
        assertEquals(broadcasts, String.join(" ", heard));
        // Cleared so the next await counts only new broadcasts.
        heard.clear();
    }

    private static String rows(Activity activity) {
        // Reads the adapter's items rather than the laid-out views, so rows off screen count too.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(((PlaylistAdapter) adapter).getItem(i).title);
        return titles.toString();
    }

    private static MenuItem refreshItem(Activity activity) {
        // Null on a screen whose toolbar menu has no refresh item.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Launches a screen as the launcher would. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // ACTION_MAIN with CATEGORY_LAUNCHER, matching a launcher start.
        ActivityController<T> controller = host.launch(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen));
        // Recorded so tearDown can close the screen.
        screens.add(controller);
        return controller;
    }
}
