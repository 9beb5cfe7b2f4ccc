/*
 * Sets up one Robolectric run of the app. The constructor clears the app's static state, starts
 * the shared media server once per JVM, fixes what the media player and network report, and
 * registers the binders of AudioService and AudioCacheService. Tests then drive the app through
 * launch and settle or settleUntil. These run the main looper and hand each recorded start intent
 * to the matching ServiceController, with one instance per service class kept in services. Other
 * helpers record local broadcasts, open and pick context-menu entries, take the server down for
 * one step and save screenshots.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.prirodex.djpongpongfullbassoff.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part of running the app under Robolectric, as Android would do it: the media server
 * stand-in for the remote entries, the device's decoders (media info on the MediaPlayer shadow),
 * started intents delivered to their services, and a bound service's binder handed to the screen.
 * Robolectric does neither of the last two by itself. Used by the start and by the tests.
 */
final class AppHost {
    /**
     * The length every source reports when decoded, so tests can compare positions and completion
     * against it.
     */
    static final int TRACK_MILLIS = 4000;

    /**
     * Static, so one server serves every test in the JVM; the constructor creates it at first use
     * and offline restarts it.
     */
    private static MediaServer server;
    /**
     * Keyed by class name, so service() and the delivered start intents reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows across all starts, so each startCommand gets a new id, as Android gives.
     */
    private int startId;

    AppHost() throws IOException {
        // Must run before any service is created, so the services see empty singletons.
        freshProcess();
        // The port comes from the media.port system property, with 18625 as the default.
        if (server == null)
            server = MediaServer.start(Integer.getInteger("media.port", 18625));
        // Every source decodes as a track of TRACK_MILLIS; a file descriptor is named by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Example: a file descriptor opened at offset 1024 becomes the data source named
        // "fd@1024".
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The device is on Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so code that checks connectivity takes its online path.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowApplication app = shadowOf(application());
        // Calling service() here creates AudioService before any screen binds, and bindService
        // then returns its binder.
        app.setComponentNameAndServiceForBindService(
                new ComponentName(application(), AudioService.class), service(AudioService.class).onBind(null));
        Intent cacheIntent = new Intent(application(), AudioCacheService.class);
        // Registered by intent as well, because the screens bind the cache service with an
        // action-less intent for this component.
        app.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Each test runs as a new process would: Robolectric resets Android's static state but not
     * the app's or the support library's, so the singletons and registries start empty again.
     */
    private static void freshProcess() {
        // Pairs of class name and static field; each field is set to null by reflection.
        String[][] singletons = {{LocalBroadcastManager.class.getName(), "mInstance"},
                {AudioCacheService.class.getName(), "cacheMaps"}, {AudioService.class.getName(), "instance"},
                {Audio625736_PlaylistManager.class.getName(), "currentPlaylist"},
                {Audio625744_PlaylistManager.class.getName(), "loadedPlaylist"},
                {Audio625751_PlaylistManager.class.getName(), "currentPlaylist"}};
        for (String[] singleton : singletons) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A renamed or missing field stops setup with an error instead of leaving state
                // from the last test.
                throw new IllegalStateException(e);
            }
        }
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static MediaServer server() {
        return server;
    }

    /** The one instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // The cast holds because the controller stored under that name was built from that class.
        return (S) controller(cls.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once, at first use, as Android does for the first start
                // or bind.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Launches a screen as the launcher would, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // The 1500 ms let started intents and posted work run before the test looks at the screen.
        settle(1500);
        return controller;
    }

    /** Runs the main looper and delivers started intents for about the given time. */
    void settle(long millis) {
        // The condition never holds, so this always runs the full time.
        settleUntil(() -> false, millis);
    }

    /** As settle, ending early once the condition holds; returns whether it did. */
    boolean settleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Queued main-looper tasks run first, so start requests they make are collected in
            // this round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // One object recorded twice in one step (bound and started) is one start; a
            // PendingIntent sent again later sends its same object again, and Android delivers it.
            Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
            // getNextStartedService removes each intent from Robolectric's record, so every
            // recorded start is looked at once.
            while ((started = shadowOf(application()).getNextStartedService()) != null) {
                if (isBindOnly(started) || !delivered.add(started))
                    continue;
                // Flags are 0, and startId grows with each delivery.
                controller(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
                // Work posted by onStartCommand runs before the next intent is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked after each round of deliveries, so it sees their effects.
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // The pause lets worker threads, such as AsyncTask and IntentService ones, make
                // progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not done.
                return false;
            }
        }
    }

    /**
     * Robolectric records bind requests among the started services; Android starts nothing for
     * them. The screens bind the player with its START action (or with the PLAY intent they also
     * start, recorded twice as the same object) and the cache service with no action.
     */
    private static boolean isBindOnly(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Example: an AudioService intent whose action ends in "audio.action.START", or one with
        // no action, is skipped; any other action is delivered.
        return (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName()))
                && (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"));
    }

    /** Hands each local broadcast of these actions (category DEFAULT, as the app sends them) to the recorder. */
    static BroadcastReceiver listen(Consumer<Intent> recorder, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorder.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(application()).registerReceiver(receiver, filter);
        // Returned so the caller can unregister it.
        return receiver;
    }

    /** Long-presses a row and returns the context menu that opens. */
    ListView menu(View row) {
        // Fails the test when no listener handles the long press.
        assertTrue(row.performLongClick());
        settle(50);
        // The cast expects the latest dialog to be the one the context menu opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and picks the entry of its context menu with this text, as a user would. */
    void pick(View row, String entry) {
        ListView menu = menu(row);
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        // Reached only when no entry had that text.
        fail("no " + entry + " in the row's menu");
    }

    /** Runs a step with the media server down, so its URLs are unreachable; then serves again. */
    static void offline(Runnable step) throws IOException {
        // While the server is stopped, connections to its URLs are refused.
        server.stop();
        try {
            step.run();
        } finally {
            // Started again on the same port even when the step throws, so later tests still reach
            // it; the static reference is replaced.
            server = MediaServer.start(Integer.getInteger("media.port", 18625));
        }
    }

    /** Saves a picture of a view tree (an activity's or a dialog's decor view) as a PNG. */
    static File picture(View view, String name) throws IOException {
        // At least 1 by 1, because createBitmap rejects a zero width or height, as a view that was
        // never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
