/*
 * Drives the three track-list screens under Robolectric to check the track-info dialog: a
 * long-press on a row opens a wait dialog, a lookup runs, and an info dialog shows the title and
 * five sections. setUp starts a local HTTP server that acts as a radio status page, with a content
 * type and body each test can change, and it counts the requests it gets. The live job also holds
 * a connection open to the stream on port 18625 while it runs. Helpers launch a screen and wait
 * for its list, pick Track info from a row, and wait for the info dialog. assertShown then checks
 * each section's text, or checks that its heading, line and text are all gone.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info dialog on each screen as a user reaches it, and the rules it rests on. A low
 * screen, so the info dialog scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h300dp")
public class TrackInfoTest {
    /**
     * The dialog joins its status lines with the platform separator, so splitting and expected
     * strings must use the same one.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Order matters: assertShown matches its texts by index to these views (artist, album, year,
     * status, description).
     */
    private static final int[] SECTIONS = {R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    private AppHost host;
    /** Answers with statusType and statusBody (404 if empty), counting the asks. */
    private HttpServer statusServer;
    private String statusUri;
    /**
     * Volatile because the HTTP handler reads these on the server's thread while the test thread
     * sets them.
     */
    private volatile String statusType = "text/html";
    private volatile String statusBody = "<html><body>1,1,2</body></html>";
    private final AtomicInteger statusAsks = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 takes any free port; statusUri is built from the port actually bound.
        statusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        statusServer.createContext("/", exchange -> {
            statusAsks.incrementAndGet();
            byte[] body = statusBody.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", statusType);
            // An empty body is answered as 404, which the parsing test expects to surface as code
            // -2.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        statusUri = "http://localhost:" + statusServer.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        statusServer.stop(0);
    }

    @Test
    public void trackInfoOn736() throws Exception {
        job(Audio625736.class, false);
    }

    @Test
    public void trackInfoOn744() throws Exception {
        job(Audio625744.class, true);
    }

    @Test
    public void trackInfoOn751() throws Exception {
        job(Audio625751.class, true);
    }

    /** Live status (the test listening) kept over a rotation; an asset's and a remote file's tags; a cancel. */
    private void job(Class<? extends Activity> screen, boolean showsTags) throws Exception {
        // The connection stays open for the whole job. Reading one byte waits until the stream has
        // started, so listeners() is read after this listener is counted.
        try (InputStream live = new URL("http://localhost:18625/live").openStream()) {
            live.read();
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            int listeners = AppHost.server().listeners();

            select(activity, "Live radio");
            Dialog info = waitForInfo();
            // Index 2 is the peak line, since status() puts online, current, peak, max and bitrate
            // in that order. Every non-digit is stripped, so a line ending in 3 gives 3.
            int peak = Integer.parseInt(text(info, R.id.shoutcast_text).split(NL)[2].replaceAll("\\D", ""));
            // The peak is a high-water mark, so it can't fall below the current count even if
            // other clients came and went earlier.
            assertTrue(peak >= listeners); // the server's since it started
            // Expects one unique listener, a max of 32 and a bitrate of 128 for the live stream.
            String status = status(activity, R.string.metadata_status_online, listeners, 1, peak, 32, 128);
            // The first pass checks the dialog, scrolls it to 40 and rotates. The second pass
            // checks that a new dialog shows the same content and that its scroll position was
            // kept.
            for (int turn = 0; turn < 2; turn++) {
                assertShown(info, "Live radio" + NL + NL + "Live tone", null, null, null, status, "An endless live stream");
                if (turn == 0) {
                    info.findViewById(R.id.scrollview).scrollTo(0, 40);
                    controller.recreate();
                    host.settle(300);
                    activity = controller.get();
                    assertTrue(ShadowDialog.getLatestDialog() != info);
                    info = waitForInfo();
                }
            }
            assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
            info.cancel();

            PlaylistAdapter adapter = list(activity);
            // The remote file is whichever of rows 1 and 2 is streamable, so the check doesn't
            // depend on which of the two the screen lists first.
            AudioItem remote = adapter.getItem(1).isStreamable() ? adapter.getItem(1) : adapter.getItem(2);
            for (AudioItem item : new AudioItem[] {adapter.getItem(0), remote}) {
                DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
                if (item.isAsset()) {
                    // An asset is read through its file descriptor, so its metadata is registered
                    // under a key built from the descriptor's start offset rather than from its
                    // name.
                    source = DataSource.toDataSource("fd@" + activity.getAssets().openFd("audio/" + item.uri).getStartOffset());
                }
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
                select(activity, item.title);
                info = waitForInfo();
                // Audio625736 never shows the retriever's artist or year. No album is registered,
                // so the album section stays hidden on every screen.
                assertShown(info, item.title, showsTags ? "Tone maker" : null, null, showsTags ? "2024" : null, null,
                        item.description);
                info.cancel();
            }

            // A cancelled wait cancels the lookup: run later, it shows nothing.
            List<Runnable> held = new ArrayList<>();
            // Tasks are held rather than run, so the wait dialog can be cancelled before the
            // lookup starts.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            select(activity, remote.title);
            Dialog wait = ShadowDialog.getLatestDialog();
            wait.cancel();
            host.settle(100);
            ShadowPausedAsyncTask.reset();
            // The held lookup now runs after the cancel. If it still showed a dialog, the latest
            // dialog would no longer be the cancelled wait.
            held.forEach(Runnable::run);
            host.settle(300);
            assertSame(wait, ShadowDialog.getLatestDialog());
            assertFalse(wait.isShowing());
        }
    }

    /** Rotated while an asset's lookup waits and the list loads again: the lookup ends without the list's folder. */
    @Test
    public void rotationDuringAnAssetLookup() throws Exception {
        // Audio625736 is left out here.
        for (Class<? extends Activity> screen : List.of(Audio625744.class, Audio625751.class)) {
            ActivityController<? extends Activity> controller = launch(screen);
            String title = list(controller.get()).getItem(0).title;
            // The lookup task is dropped and never runs, so the only way the wait can end is
            // through the rotation.
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            select(controller.get(), title);
            controller.recreate();
            ShadowPausedAsyncTask.reset();
            host.settle(300);
            Activity a = controller.get();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Audio625744 reports the generic error with the title, while Audio625751 reports the
            // plain one.
            assertEquals(screen == Audio625744.class ? a.getString(R.string.error_metadata_get_generic, title)
                    : a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Checks that the recreated screen loads its list again.
            list(a);
        }
    }

    /** A bad status page is recorded (the next request shows the item alone, unasked); a missing asset; no item. */
    @Test
    public void failedLookups() throws Exception {
        // The default body has only three fields, which is too few, so this item's status lookup
        // fails.
        AudioItem bad = new AudioItem(statusUri, "Bad radio", "Nowhere", PlayerType.LIVE);
        AudioItem missing = new AudioItem("missing.wav", "Lost tone", "Gone", PlayerType.ASSET);
        for (Class<? extends Activity> screen : screens()) {
            Activity activity = launch(screen).get();
            // Reset per screen, so each screen's first lookup is counted on its own.
            statusAsks.set(0);
            for (int i = 0; i < 2; i++) {
                Dialog info = request(activity, bad);
                assertShown(info, "Bad radio", null, null, null, null, "Nowhere");
                info.cancel();
            }
            // Only one request reached the server for two lookups: the failure was remembered and
            // the second showed the item without asking.
            assertEquals(1, statusAsks.get());

            String unable = activity.getString(R.string.unable_to_get_track_info);
            ShadowToast.reset();
            Dialog shown = request(activity, missing);
            // Audio625736 still shows the missing asset with its own fields. The other screens
            // show no dialog and post a toast.
            if (activity instanceof Audio625736) {
                assertShown(shown, "Lost tone", null, null, null, null, "Gone");
                shown.cancel();
            } else {
                assertNull(shown);
                assertEquals(activity instanceof Audio625744
                        ? activity.getString(R.string.error_metadata_get_generic, "Lost tone") : unable,
                        ShadowToast.getTextOfLatestToast());
            }
            ShadowToast.reset();
            assertNull(request(activity, null));
            // With no item, Audio625736 stays silent while the others post the plain error.
            assertEquals(activity instanceof Audio625736 ? null : unable, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Seven fields at most (the title keeps its commas); failures give their codes. */
    @Test
    public void statusPageParsing() {
        // Each row holds a content type, a body and the expected lookup() output. Seven fields
        // parse, and the title keeps its commas. With six fields, onStatus gives -1 and the result
        // is null. A non-HTML type gives -3 and an empty 404 page gives -2.
        String[][] cases = {
            {"text/html", "<html><head></head><body>3,1,5,32,2,128,Song, with commas</body></html>",
                "3 1 5 32 2 128 Song, with commas"},
            {"text/html", "<html><body>3,1,5,32,2,128</body></html>", statusUri + " -1 null"},
            {"audio/mpeg", "3,1,5,32,2,128,Song", statusUri + " -3 null"},
            {"text/html", "", statusUri + " -2 null"},
        };
        for (String[] c : cases) {
            statusType = c[0];
            statusBody = c[1];
            assertEquals(c[2] + ".", lookup());
        }
    }

    /** Only the shared empty result means "no stream data". */
    @Test
    public void emptyResultAndHiddenSections() throws Exception {
        AudioItem item = new AudioItem(statusUri, "Radio", "", PlayerType.LIVE);
        for (Class<? extends Activity> screen : screens()) {
            Activity activity = launch(screen).get();
            // The shared empty() instance hides the status section. A separate all-zero result
            // shows an offline status with zeros, so emptiness is decided by identity, not by the
            // values.
            for (DownloadResult result : new DownloadResult[] {DownloadResult.empty(), new DownloadResult(0, 0, 0, 0, 0, 0, "")}) {
                screen.getDeclaredMethod("showTrackInfo", AudioItem.class, DownloadResult.class).invoke(activity, item, result);
                Dialog info = waitForInfo();
                // The empty description and empty stream name hide the description and add nothing
                // to the title.
                assertShown(info, "Radio", null, null, null, result == DownloadResult.empty() ? null
                        : status(activity, R.string.metadata_status_offline, 0, 0, 0, 0, 0), null);
                info.cancel();
            }
        }
    }

    private static List<Class<? extends Activity>> screens() {
        return List.of(Audio625736.class, Audio625744.class, Audio625751.class);
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> screen) {
        // Every launch waits for the list, so callers can use rows right away.
        ActivityController<? extends Activity> controller = host.launch(screen, new Intent(AppHost.application(), screen));
        list(controller.get());
        return controller;
    }

    /** The screen's track list, once it shows its tracks. */
    private PlaylistAdapter list(Activity activity) {
        RecyclerView view = activity.findViewById(R.id.recycler);
        // The list is ready once its adapter holds at least three items. The wait is capped by the
        // 10000 passed to settleUntil.
        assertTrue(host.settleUntil(() -> view.getAdapter() != null && view.getAdapter().getItemCount() >= 3, 10000));
        return (PlaylistAdapter) view.getAdapter();
    }

    /** Long-presses the row of the title and picks Track info from its context menu. */
    private void select(Activity activity, String title) {
        PlaylistAdapter adapter = list(activity);
        int position = 0;
        // Searches by title from the top. The title must be in the list.
        while (!title.equals(adapter.getItem(position).title)) {
            position++;
        }
        RecyclerView view = activity.findViewById(R.id.recycler);
        // Scrolling and settling let the row be laid out, so findViewHolderForAdapterPosition has
        // a view to press.
        view.scrollToPosition(position);
        host.settle(50);
        host.pick(view.findViewHolderForAdapterPosition(position).itemView,
                activity.getString(R.string.audio_context_menu_track_info));
        // A progress dialog as the latest dialog shows that the lookup started behind a wait.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Starts a lookup of the item as the context menu does; returns the info dialog, or null. */
    private Dialog request(Activity activity, AudioItem item) throws Exception {
        // The screens keep the chosen item in differently named fields, so the item is set there
        // before the dialog is opened.
        activity.getClass().getDeclaredField(activity instanceof Audio625736 ? "pendingItem" : "pendingTrackItem")
                .set(activity, item);
        activity.showDialog(3);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Waits for the wait dialog to close. If a newer dialog is then showing, it is the info
        // dialog; otherwise nothing was shown.
        assertTrue(host.settleUntil(() -> !wait.isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog : null;
    }

    private Dialog waitForInfo() {
        // Requiring title_text keeps a showing progress dialog from being taken for the info
        // dialog.
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** Looks up statusUri: "page code " from onStatus, then the result's fields or "null", then ".". */
    private String lookup() {
        // StringBuffer because the callbacks may append from the task's thread while the test
        // thread polls.
        StringBuffer out = new StringBuffer();
        new RemoteMetadataTask(new RemoteMetadataTask.DownloadCallback() {
            @Override
            public void onResult(DownloadResult r) {
                out.append(r == null ? "null" : r.currentListeners + " " + r.online + " " + r.peakListeners + " "
                        + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getStreamName()).append('.');
            }

            @Override
            public void onStatus(String uri, int code) {
                // On failure this prefix comes before onResult's null. On success it is absent, so
                // a parsed row is only its fields and the final dot.
                out.append(uri + " " + code + " ");
            }
        }).execute(statusUri);
        // The dot appended by onResult marks the end.
        assertTrue(host.settleUntil(() -> out.toString().endsWith("."), 10000));
        return out.toString();
    }

    private static String status(Activity a, int online, int listeners, int unique, int peak, int max, int bitrate) {
        // Built from the screen's own resources in the dialog's line order, so the expected text
        // follows the app's strings.
        return String.join(NL, a.getString(online), a.getString(R.string.metadata_current_listeners, listeners, unique),
                a.getString(R.string.metadata_peak_listeners, peak), a.getString(R.string.metadata_max_listeners, max),
                a.getString(R.string.metadata_bitrate, bitrate));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The title, and each section with its text, or hidden (heading, line, text) where it is null. */
    private static void assertShown(Dialog dialog, String title, String... texts) {
        assertEquals(title, text(dialog, R.id.title_text));
        for (int i = 0; i < SECTIONS.length; i++) {
            TextView text = dialog.findViewById(SECTIONS[i]);
            ViewGroup parent = (ViewGroup) text.getParent();
            // Checks the text view and the two views just before it in its parent (the heading and
            // the line). All three must share the section's visibility.
            for (int k = 0; k < 3; k++) {
                assertEquals("section " + i, texts[i] != null ? View.VISIBLE : View.GONE,
                        parent.getChildAt(parent.indexOfChild(text) - k).getVisibility());
            }
            if (texts[i] != null) {
                assertEquals(texts[i], text.getText().toString());
            }
        }
    }
}
