/*
 * Checks that a row's menu sets its track as a system sound, refuses what cannot be set, and
 * shares text for a row or the toolbar. device() gives every test storage permission,
 * write-settings access, mounted storage and a GSM phone, and records SetRingtoneService's
 * RINGTONE_SET and ERROR broadcasts in results. Each test changes one of these conditions and
 * picks a menu entry through pick, then answers dialogs and permission requests with button and
 * answer. The outcome is checked with assertSet, refused or shared. assertSet judges success
 * through RingtoneManager's default and the media store row, not through the service's own state.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A track set as ringtone, notification or alarm sound from its row's menu, with the
 * permission requests and refusals on the way, and the share text of the row and the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's extras and broadcasts; results keep only the part after it.
     */
    private static final String SRS = "com.prirodex.djpongpongfullbassoff.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The remote file behind the "Remote tone" row, also read directly to compare bytes.
     */
    private static final String REMOTE = "http://localhost:18625/files/remote36.wav";
    private final Application app = AppHost.application();
    /**
     * Suffixes such as "RINGTONE_SET", cleared by pick before each choice.
     */
    private final List<String> results = new ArrayList<>();
    private AppHost host;

    @Before
    public void device() throws Exception {
        host = new AppHost();
        // Storage granted and settings writable, so a pick sets at once unless a test revokes one.
        shadowOf(app).grantPermissions(STORAGE);
        canWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_GSM);
        // Registered once per test; it stays for the whole test.
        AppHost.listen(intent -> results.add(intent.getAction().substring(SRS.length())),
                SRS + "RINGTONE_SET", SRS + "ERROR");
    }

    @Test
    public void setsEachSoundTypeFromTheRowMenu() throws Exception {
        Audio625736 a36 = launch(Audio625736.class);
        pick(a36, 0, "Set as ringtone");
        // Row 0 of Audio625736 is Tone A; the stored bytes must equal its bundled asset.
        assertSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", "Tone A", asset("tone_a.wav"));
        pick(a36, 2, "Set as alarm sound");
        // Row 2 is remote, so the comparison source is fetched from the same URL.
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", "Remote tone", new URL(REMOTE).openStream());
        Audio625744 a44 = launch(Audio625744.class);
        pick(a44, 0, "Set as notification sound");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "Tone C", asset("tone_c.wav"));
        // The service posts its toast just after its broadcast.
        assertTrue(host.settleUntil(() -> "\"Tone C\" is now your notification sound".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A file the service cannot fetch sets nothing and is reported.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        results.clear();
        // Started directly with a file that cannot be fetched, bypassing the menu.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SRS + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM).putExtra(
                SRS + "AUDIO_ITEM", new AudioItem("http://localhost:18625/files/missing.wav", "Gone", "", PlayerType.STREAM)));
        assertTrue(host.settleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("[ERROR]", results.toString());
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(host.settleUntil(() -> "Unable to set alarm sound".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void asksForWriteSettingsAndStorageThenSets() throws Exception {
        Audio625736 a36 = launch(Audio625736.class);
        ShadowActivity screen = shadowOf(a36);
        String writeSettings = app.getString(R.string.write_settings_permission_request);
        // Both permissions missing, so the settings dialog comes first.
        canWrite(false);
        shadowOf(app).denyPermissions(STORAGE);

        // Cancel on the settings dialog forgets the choice: a later return sets nothing.
        pick(a36, 0, "Set as notification sound");
        // Cancel drops the pending choice.
        button(writeSettings, DialogInterface.BUTTON_NEGATIVE);
        canWrite(true);
        // A later return from request 50, even with access now granted, starts neither a
        // permission request nor the service.
        a36.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(screen.peekNextStartedActivityForResult());
        assertNull(shadowOf(app).peekNextStartedService());

        // OK opens the system screen (request 50); on return the storage permission is asked for
        // (request 2); its denial sets nothing and forgets the choice.
        canWrite(false);
        pick(a36, 0, "Set as notification sound");
        button(writeSettings, DialogInterface.BUTTON_POSITIVE);
        // OK opens the system write-settings screen for this package with request code 50.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.prirodex.djpongpongfullbassoff", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Access is granted before the return is delivered, so the screen then goes on to the
        // storage request.
        canWrite(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(screen, 2, PackageManager.PERMISSION_DENIED);
        // A stray second return after the denial also sets nothing.
        a36.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(screen.peekNextStartedActivityForResult());
        assertNull(shadowOf(app).peekNextStartedService());

        // After a denial the rationale comes first; its OK asks (request 3), and the grant sets.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(a36, 1, "Set as alarm sound");
        button(app.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        // Granted before the answer is delivered, so the permission checks that follow see it.
        shadowOf(app).grantPermissions(STORAGE);
        answer(screen, 3, PackageManager.PERMISSION_GRANTED);
        // Row 1 of Audio625736 is Tone B.
        assertSet(RingtoneManager.TYPE_ALARM, "Alarms", "Tone B", asset("tone_b.wav"));
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        Audio625736 a36 = launch(Audio625736.class);
        // Group 2 is the notification entry, and row 3 is the live stream, which cannot be set.
        refused(a36, 2, 3, "Cannot set a live stream as notification sound");
        // Item id 99 has no row in the list.
        refused(a36, 2, 99, "Could not get the selected item");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the alarm entry, group 3, is refused before anything starts.
        refused(a36, 3, 0, "Unable to set alarm sound: no external storage available");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the row menu still offers entries; this checks the one at position 1.
        assertEquals("Set as notification sound", host.menu(rows(a36).getChildAt(0)).getItemAtPosition(1).toString());
        // The ringtone group is refused on a device that is not a phone.
        refused(a36, 1, 0, "Ringtones can only be set on a phone");
        Audio625744 a44 = launch(Audio625744.class);
        // Empties the screen's private playlist field through reflection.
        playlist(a44).set(a44, null);
        refused(a44, 2, 0, "No playlist");
    }

    @Test
    public void sharesTheTrackFromRowAndToolbar() throws Exception {
        // Back from the notification with nothing played, the toolbar shares the station.
        Audio625736 a36 = host.launch(Audio625736.class, new Intent(app, Audio625736.class)
                .putExtra("fromNotification", true)).get();
        assertEquals("Listening to " + app.getString(app.getApplicationInfo().labelRes), shared(a36, -1));
        // The playing track's title and link, or a row's title, tags and link.
        rows(a36).getChildAt(2).performClick();
        host.settleUntil(() -> "Remote tone".equals(host.service(AudioService.class).getTrackTitle()), 5000);
        // The toolbar and row 2 both share the playing track's title and URL.
        assertEquals("Listening to Remote tone " + REMOTE, shared(a36, -1));
        assertEquals("Listening to Remote tone " + REMOTE, shared(a36, 2));
        AudioItem item = item(a36, 0);
        // Tags set on the screen's own list item appear in parentheses in the row's share text.
        item.album = "Album";
        item.artist = "Band";
        item.year = "1999";
        assertEquals("Listening to Tone A (Album, Band, 1999)", shared(a36, 0));

        Audio625744 a44 = launch(Audio625744.class);
        item = item(a44, 0);
        item.artist = "Band";
        item.album = "Album";
        // The order of the tags in the text differs between these two screens, as the two
        // assertions show.
        assertEquals("Listening to Tone C (Band, Album)", shared(a44, 0));
    }

    private <T extends Activity> T launch(Class<T> screen) {
        T activity = host.launch(screen, new Intent(app, screen)).get();
        // Waits until rows are laid out, since pick and refused use row views or items.
        host.settleUntil(() -> rows(activity).getChildCount() > 0, 5000);
        return activity;
    }

    private static RecyclerView rows(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static Field playlist(Activity screen) throws Exception {
        // getDeclaredField finds only fields declared by the screen's own class.
        Field playlist = screen.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        return playlist;
    }

    /** A row's track in the screen's own list. */
    private static AudioItem item(Activity screen, int row) throws Exception {
        return ((Playlist) playlist(screen).get(screen)).getItem(row);
    }

    private InputStream asset(String name) throws Exception {
        return app.getAssets().open("audio/" + name);
    }

    private void pick(Activity activity, int row, String entry) {
        // Cleared so assertSet sees only this pick's broadcasts.
        results.clear();
        host.pick(rows(activity).getChildAt(row), entry);
        host.settle(50);
    }

    /** Presses a button of the confirm dialog showing the message. */
    private void button(String message, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is checked first, so pressing a button on the wrong dialog fails the test.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(which).performClick();
        host.settle(50);
    }

    /** The system's answer to the screen's storage permission request. */
    private static void answer(ShadowActivity screen, int requestCode, int result) {
        // The permission request appears as an activity started for a result; its request code
        // tells which request this is.
        ShadowActivity.IntentForResult ask = screen.getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        // Delivered as the system's permission result, with the name and grant result arrays.
        screen.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /** RINGTONE_SET came; the type's default is a media store row of the type holding the source. */
    private void assertSet(int type, String folder, String title, InputStream source) throws Exception {
        assertTrue(host.settleUntil(() -> !results.isEmpty(), 10000));
        assertEquals("[RINGTONE_SET]", results.toString());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(row.getColumnIndex(Media.TITLE)));
            assertEquals(folder, row.getString(row.getColumnIndex(Media.BUCKET_DISPLAY_NAME)));
            // Indexed by type minus 1: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4. Index 2
            // is never read, and TYPE_ALARM reads flags[3], IS_ALARM.
            String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, null, Media.IS_ALARM};
            for (int t : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
                assertEquals(flags[t - 1], t == type ? 1 : 0, row.getInt(row.getColumnIndex(flags[t - 1])));
        }
        // Both streams are closed after a full byte comparison with the source.
        try (InputStream in = source; InputStream set = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(in.readAllBytes(), set.readAllBytes());
        }
    }

    /** Picks a menu group for a row; nothing starts, and the toast says why. */
    private void refused(Activity activity, int group, int row, String toast) {
        // Reset so an older toast cannot satisfy the check.
        ShadowToast.reset();
        // The item id is the row index, and the group chooses the menu entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // A refusal starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Shares a row (group 4), or from the toolbar for -1; returns the ACTION_SEND text. */
    private String shared(Activity activity, int row) {
        if (row < 0)
            assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        else
            pick(activity, row, "Share");
        // Both paths must start an ACTION_SEND activity, whose text is returned.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void phone(int type) {
        // PHONE_TYPE_NONE makes the device count as not a phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED takes away write-settings access, MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
