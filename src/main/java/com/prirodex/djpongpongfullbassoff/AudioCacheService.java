/*
 * Keeps the audio download cache for the current cache file name and coordinates the background
 * services that download audio, save and load cache files, and record finished downloads for other
 * cache files. Requests arrive as start intents or direct calls from bound clients, and these
 * services are started through intents. Four inner receivers handle their local broadcasts, update
 * item states, the pending set and the foreground download count, and rebroadcast the outcome as
 * AudioCache actions. A static registry of maps by file name lets a map be handed to another
 * service by name. onCreate must run first because every broadcast goes through the manager it
 * sets up.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, starts downloads, loads and saves cache files,
 * and reports changes through local broadcasts.
 */

public class AudioCacheService extends Service
    implements AudioCacheController
{
    public AudioCacheService()
    {
    }

    /**
     * Used as the size argument for each AudioCacheMap this class builds, so every map made here
     * gets the same capacity.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Shared by every instance and by any code that calls getCache. It is created on the first
     * registerCache call, so getCache returns null for all names before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCache("a", null)
     * unregisters "a", and a second put under the same name replaces the earlier map.
     */
    public static void registerCache(String uri, AudioCacheMap map)
    {
        if (uri == null || uri.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (null != map)
            cacheMaps.put(uri, map);
        else
            cacheMaps.remove(uri);
    }

    /**
     * Returns null for an empty name, before the registry exists, or for a name never registered.
     */
    public static AudioCacheMap getCache(String uri)
    {
        if (uri == null || uri.length() <= 0)
            return null;

        return cacheMaps != null ? cacheMaps.get(uri) : null;
    }

    /**
     * Stores a persistent flag in the private preferences file "AudioCacheService" under
     * "notfound_" plus the name, for example "notfound_b.cache" for "b.cache". Because it survives
     * restarts, mergeAndDelete keeps skipping that name later. apply() writes in the background.
     */
    private static void setNotFound(Context context, String uri)
    {
        if (uri == null || uri.length() <= 0)
            return;

        final String sharedPrefsFilename = "AudioCacheService";
        SharedPreferences preferences =
                context.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
        if (preferences == null)
            return;
        	
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putBoolean(
                "notfound_"+uri,
                true);
        editor.apply();
    }

    /**
     * Reads the flag written by setNotFound. It is false for an empty name and for a name never
     * flagged.
     */
    private static boolean isNotFound(Context context, String uri)
    {
        if (uri == null || uri.length() <= 0)
            return false;

        final String sharedPrefsFilename = "AudioCacheService";
        SharedPreferences preferences =
                context.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
        if (preferences == null)
            return false;

        return preferences.getBoolean(
                "notfound_"+uri,
                false);
    }

	/**
	 * Name of the cache file that currentCache belongs to. It is empty until setCurrent picks one.
	 * Download requests carry it so the downloader receiver can tell whether a result belongs to
	 * the map now in use.
	 */
	private String 	currentFilename 	= "";
	/**
	 * When non-empty, it is loaded once the save in flight finishes, is cancelled or fails. It is
	 * cleared when a loader starts for that name.
	 */
	private String  queuedFilename      = "";
	/**
	 * Name of the save in flight, or empty. startSaver drops a second request for this name, and
	 * the saver receiver ignores results for any other name. Completion, cancel, error, onCreate
	 * and onDestroy reset it to empty.
	 */
	private String  savingFilename      = "";
	/**
	 * Name of the load in flight, or empty. It blocks a duplicate loader and is matched against
	 * loader results the same way savingFilename is.
	 */
	private String  loadingFilename     = "";

    // local broadcast receivers
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Each receiver field is non-null exactly while registered, so onCreate does not register
     * twice and onDestroy unregisters only what exists.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate. Every broadcast helper and the status listener send through it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcaster;

	/**
	 * Stamped by each status change on the current map and after each load or merge. isModified
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Starts at 0, so any stamped change counts as unsaved. It moves forward only when the saver
	 * confirms the save in flight.
	 */
	private long lastSaveTime;
	/** When the save in flight started; a change after it is not in that save. */
	private long saveStartTime;

    /**
     * Attached to each map this service creates or adopts. It turns a file deletion result from
     * the map into a DELETED broadcast, or into an ERROR broadcast with a localized message that
     * names the path.
     */
    private AudioCacheMap.CacheFileListener deleteListener =
            new AudioCacheMap.CacheFileListener() {

                @Override
                public final void onFileDeleted(String uri, String path, boolean successful) {
                    if (successful) {
                        AudioCacheService.this.broadcastDeleted(uri, path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(
                                uri,
                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

	/**
	 * Built before onCreate runs, so it has no status listener yet. onCreate attaches one, or
	 * replaces the map if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(
	        getDefaultCacheSize(),
            deleteListener);

	/**
	 * Number of downloads holding the foreground notification. startForegroundNotification raises
	 * it, and each done, cancelled or failed result for a current or pending item lowers it. It is
	 * clamped at zero, and reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Items requested or seen downloading whose end result has not arrived. Set back to null when
	 * the last one is removed, which is why every reader checks it for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Optional extra listener. When non-null, it receives each status change after the local
	 * broadcast has been sent.
	 */
	private AudioCacheStatusListener statusListener;
	
	/**
	 * Attached to the current map, so each item state change both marks the cache modified and
	 * reaches clients as a STATUS_CHANGE broadcast carrying the state name and the item key.
	 */
	private AudioCacheStatusListener statusChangeListener =
            new AudioCacheStatusListener() {
		
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            // This timestamp is what makes isModified true, so a later saveIfModified writes the
            // change.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.STATUS", state.name());
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILE", uri);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);

            if (null != AudioCacheService.this.statusListener)
                AudioCacheService.this.statusListener.onStatusChanged(uri, state);
		}
	};

	/**
	 * Raises the count before posting, so the matching result broadcast can count it back down.
	 * Repeated calls reuse the same notification id, so there is only one download notification
	 * however many downloads run.
	 */
	private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);	    
	}

	/**
	 * Built once and reused, so the progress updates in the downloader receiver change this same
	 * notification. Its "audio_cache" channel id matches the channel that onCreate creates on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading)) // Adding the content title
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("") // Ticker entry
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under fileID, which can differ from currentFilename when SAVE_CACHE
     * names another file.
     */
    private void saveCacheFile(String fileID)
    {
        startSaver(fileID, currentCache);
    }

    /**
     * The saver intent carries only the name, so the map is put in the static registry under that
     * name before the saver starts. A request for the name already saving is dropped. For example,
     * two quick saves of "a" start one saver. A request for another name replaces savingFilename,
     * so later results for "a" no longer match.
     */
    private void startSaver(String fileID, AudioCacheMap cache)
    {
        if (fileID == null || fileID.length() <= 0 || cache == null)
            return;

        if (!fileID.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileID, cache);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
            savingFilename = fileID;
            // Recorded before the saver starts. When SAVED arrives it becomes lastSaveTime, so
            // changes stamped after this moment still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, because the saver must be allowed to run while the
            // app is in the background on newer Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Does nothing for an empty name or for the name already loading. The outcome arrives at
     * AudioCacheLoaderReceiver, which matches it against loadingFilename.
     */
    final void startLoader(String fileID)
    {
        if (fileID == null || fileID.length() <= 0)
            return;

        if (!fileID.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
            loadingFilename = fileID;
            startService(intent);
            if (fileID.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Saves under currentFilename. With an empty name, startSaver returns without doing anything.
     */
    private void saveIfModified()
    {
        if (isModified()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * True when a change was stamped after the start of the last confirmed save. For example, a
     * save started at 1000, a change at 1005 and SAVED arriving later give 1005 > 1000, so the
     * next check saves again.
     */
    private boolean isModified()
    {
        return
            this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Used before switching files. It keeps the outgoing map reachable by its name in the registry
     * and writes it out.
     */
    private void saveCurrent()
    {
        AudioCacheService.registerCache(currentFilename, currentCache);
        saveCacheFile(currentFilename);
    }

    // Switches to the map registered for fileID, or to a new map that is then loaded from file.
    private void selectCache(String fileID, boolean merge)
    {
        // Whether a map is already registered under the name decides between adopting that map and
        // building a new one that waits for its file to load.
        AudioCacheMap fileCache = AudioCacheService.getCache(fileID);
        if (null == fileCache) {
            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
            // With merge set, the new map takes the outgoing entries, as a registered one does.
            if (merge && outgoing != null)
                currentCache.mergeFrom(outgoing);
            // A new map gets the status listener before it is registered, so changes made while
            // its file loads are already stamped and broadcast.
            currentCache.statusListener = statusChangeListener;
            // Registered before the loader starts, so the map is reachable by name as soon as
            // loading begins. On LOADED the receiver calls selectCache again, and with a map
            // registered under the name it takes the other branch.
            AudioCacheService.registerCache(fileID, currentCache);
            startLoader(fileID);
        } else {
            // Listeners are attached again on adoption, because a map taken from the registry may
            // have been built elsewhere without them.
            fileCache.fileListener = deleteListener;
            fileCache.statusListener =
                    statusChangeListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (merge && currentCache != null &&
                    fileCache != currentCache)
                    fileCache.mergeFrom(currentCache);
            currentCache = fileCache;
        }

        // Set in both branches, after currentCache points at the chosen map, so the name and the
        // map always change together here.
        currentFilename = fileID;
    }

    /**
     * Reports a deleted cached file with the item key and the path that was removed.
     */
    final void broadcastDeleted(String uri,
                                  String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", uri);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reports an error about one item, with its key and a readable message.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error without a message and with an empty FILE extra. Clients cannot tie it to an
     * item, and it is used for load, save and download failures that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already present, so the client can use the path
     * without waiting.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", fromURI);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load or a merge has installed the map, with the name of the file read.
     */
    final void broadcastLoaded(String fileID)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", uri);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. Both carry only the file name.
     */
    final void broadcastCancelled(String fileID)
    {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe in both the set and the key, so callers need no checks of their own.
     */
    final boolean isPending(String uri)
    {
        return
            pendingDownloads != null &&
            uri != null &&
            pendingDownloads.contains(uri);
    }

    /**
     * The set ignores duplicates. Because downloadAudio returns early for a pending key, a key is
     * counted into activeDownloads at most once through that path.
     */
    private void markPending(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

	@Override
	public IBinder onBind(Intent intent) {
        // Returns a LocalBinder holding this service, so bound clients in the same process call
        // its methods directly instead of sending intents.
        return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Must come first: the receiver registrations below and any status broadcast from the map
        // depend on it.
        localBroadcaster = LocalBroadcastManager
                .getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The builder names "audio_cache", so
        // this channel must exist before the first download notification is posted there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            // Low importance, hidden on the lock screen, and with badges, lights and vibration
            // off, so a download only shows a quiet progress entry.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Covers the case where the field holds no usable map, so the service never starts without
        // a real map to record items in.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
        currentCache.statusListener =
                statusChangeListener;

        // setup broadcast receiver to listen for FileDownloader
        // local broadcasts.
        if (fileDownloaderReceiver == null) {
            // Subscribes to the five downloader outcomes. FileDownloaderReceiver sorts them by
            // action and by the cache name they carry.
            IntentFilter intentFilter = new IntentFilter("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcaster.registerReceiver(
                        fileDownloaderReceiver,
                        intentFilter);
        }

        // Clearing savingFilename on registration keeps a stale name from blocking the first save
        // after a restart.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(
                        saverReceiver,
                        intentFilter);
                savingFilename = "";
            }
        }

        // Loader outcomes, including the not-found result that mergeAndDelete depends on, arrive
        // here. loadingFilename is reset for the same reason as savingFilename.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(
                        loaderReceiver,
                        intentFilter);
                loadingFilename = "";
            }
        }
        // Results of recording a finished download into a cache that is not current. They are
        // needed to release pending items and the foreground count.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(
                        updaterReceiver,
                        intentFilter);
            }
        }
    }

	@Override
	public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach this instance while it is
        // being torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved change is written out under the current name before the map is released.
        saveIfModified();

        // The map can stay reachable through the static registry after this service is gone.
        // Detaching both listeners stops it from calling back into a destroyed service.
        if (null != currentCache) {
            currentCache.statusListener = null;
            currentCache.fileListener = null;
        }

        currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running and do nothing else.
        String intentAction = intent.getAction();
        if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.START")) {
        } else if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current name. If both are empty,
            // startSaver ignores the request.
            String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
            if ((fileID == null || fileID.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0)
                fileID = currentFilename;
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE writes even when nothing
            // changed since the last confirmed save.
            boolean onlyIfChanged =
                    intent.getBooleanExtra(
                            "com.prirodex.djpongpongfullbassoff.extra.ONLY_IF_CHANGED",
                            false);
            if (!onlyIfChanged || isModified()) {
                saveCacheFile(fileID);
            }
        } else if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current name as SAVE_CACHE, and the same duplicate
            // guard inside startLoader.
            String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
            if ((fileID == null || fileID.length() == 0) &&
                    currentFilename != null &&
                    currentFilename.length() > 0)
                fileID = currentFilename;
            startLoader(fileID);
        } else if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.SET_ITEM")) {

        } else if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. The optional PendingIntent is fired after
            // the file arrives, when AUTOPLAY is set.
            downloadAudio(
                    intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI"),
                    intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY",
                            false),
                    intent.getParcelableExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.prirodex.djpongpongfullbassoff.AudioCache.action.DELETE")) {
            deleteCached(
                    intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // these commands.
        return
                START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return
                true;
	}

    /**
     * Like the other item setters, this does nothing when there is no map, which is the case after
     * onDestroy.
     */
    public final void setItemPriority(String uri, int priority)
    {
        if (currentCache != null)
            currentCache.setPriority(uri, priority);
    }

    public final void setItemPriorityStatus(String uri, int priority, CacheItem.CacheState status)
    {
        if (currentCache != null)
            currentCache.setPriorityAndStatus(uri, priority, status);
    }

    public final void setItemFlag(String uri, boolean downloaded)
    {
        if (currentCache != null)
            currentCache.setDownloaded(uri, downloaded);
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status)
    {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    /**
     * Three cases. The same name does nothing. With no name chosen yet, the new map takes the
     * entries recorded so far. Otherwise the outgoing file is saved and the new one selected
     * without merging. For example, setCurrent("a") from the start merges, then setCurrent("b")
     * saves "a" and switches to "b".
     */
    public final void setCurrent(String fileID)
    {
        if (fileID.length() <= 0)
            return;

        if (currentCache != null) {
            if (fileID.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                selectCache(fileID, true);
                return;
            }

            saveCurrent();
        }

        selectCache(fileID, false);
    }

    /**
     * Shortcut with no overwrite, no autoplay and no PendingIntent to notify.
     */
    public final boolean download(String uri)
    {
        return downloadAudio(uri, false, false, null);
    }

    /**
     * Returns true when the request is already pending, the file is already cached, or a download
     * was started. It returns false when there is no map, the key is empty, or no connection is
     * reported.
     */
    public final boolean downloadAudio(String uri,
                                    boolean overwrite,
                                    boolean autoplay,
                                    PendingIntent notifyIntent)
    {
        if (isPending(uri))
            return true;

        if (currentCache == null)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        // The downloaded flag alone is not trusted. If the recorded file is gone, the code falls
        // through and downloads again.
        if (!overwrite)
            if (currentCache.isDownloaded(uri)) {
                String toPath = currentCache.getPath(uri);
                if ((new File(toPath)).exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }

        // When ConnectivityChecker reports no connection, nothing is queued and the item state
        // stays as it was.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        // This state change reaches clients at once through the status listener, before the
        // downloader starts.
        currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

        File path = new File(currentCache.getDirectory());
        // The cache directory is created before the downloader runs. Its result is not checked.
        path.mkdirs();

        String toPath = currentCache.makePath(uri);
        // The path is stored in the map first, so the TO_PATH extra below reads the same value
        // back from the map.
        currentCache.setPath(uri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", uri);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH", currentCache.getPath(uri));
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache it belongs to. If the current file changes before the
        // download ends, the receiver sends the result to AudioCacheUpdater with this tag instead
        // of the current map.
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != notifyIntent)
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT", notifyIntent);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");

        intent.putStringArrayListExtra("com.prirodex.djpongpongfullbassoff.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);

        // Counted only for a request the downloader answers, so its result counts it back down.
        Notification notification =
                getNotificationBuilder()
                    .setContentText("")
                    .build();
        startForegroundNotification(notification);

        // Started as a plain service while this one is in the foreground, so it can run in the
        // background.
        startService(intent);

        // Marked after starting, so a repeated request for the same key returns true at the first
        // check and is not counted twice.
        markPending(uri);
        return true;
    }

    public final void cancelDownload(String uri)
    {
        if (currentCache == null ||
                uri == null ||
                uri.length() <= 0)
            return;

        // A cancel is sent only while the item is queued or downloading. The state change and
        // bookkeeping wait for the downloader's CANCELLED broadcast.
        CacheItem.CacheState status = currentCache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
            // The CANCEL action goes to the same FileDownloader service. The key identifies the
            // download, and the cache name lets the reply be matched.
            final Intent intent = new Intent(
                    "com.prirodex.djpongpongfullbassoff.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra(
                    "com.prirodex.djpongpongfullbassoff.extra.FROM_URI",
                    uri);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final boolean deleteCached(String uri)
    {
        if (null == currentCache)
            return false;

        if (uri == null || uri.length() <= 0)
            return false;

        if (!ConnectivityChecker.isAvailable())
            return false;

        // Returns true for any item marked downloaded, whether the file is deleted now, in the
        // background, or is already missing. It returns false for items not marked downloaded.
        if (currentCache.isDownloaded(uri)) {
            final String fullPath = currentCache.getPath(uri);
            // With no stored path there is nothing to delete, and the flags are left as they are.
            if (fullPath == null || fullPath.length() <= 0)
                return true;

            if ((new File(fullPath)).exists()) {
                // The result arrives later in the callback. Only a successful deletion clears the
                // flag, resets the state to READY and broadcasts DELETED.
                FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.currentCache.setDownloaded(
                                    uri,
                                    false);
                            AudioCacheService.this.currentCache.setStatus(
                                    uri,
                                    CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, fullPath);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(
                                    uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
                        }
                    }
                });
                deleter.execute(fullPath);
            } else {
                // The file is already gone, so only the flags are corrected, with no broadcast.
                currentCache.setDownloaded(uri, false);
                currentCache.setStatus(uri, CacheItem.CacheState.READY);
            }
            return true;
        } else {
            return false;
        }
    }

    public final void mergeAndDelete(String fileID)
    {
        // Skips names the loader has already reported as not found, and the current file, which
        // cannot be merged into itself.
        if (fileID.length() <= 0 ||
                isNotFound(this, fileID) ||
                fileID.equals(currentFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
        // The MERGE_AND_DELETE flag comes back on the loader's reply, which sends the result down
        // the merge branch of AudioCacheLoaderReceiver instead of the plain load.
        intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Like the getters below, this returns a neutral value when there is no map: an empty item,
     * false or an empty string.
     */
    public final CacheItem getItem(String uri)
    {
        return
                currentCache != null ?
                        currentCache.getItem(uri) :
                        CacheItem.empty();
    }

    public final boolean hasItem(String uri)
    {
        return
                currentCache != null ?
                        currentCache.contains(uri) :
                        false;
    }

    public final String getCacheDirectory()
    {
        return
                currentCache != null ?
                        currentCache.getDirectory() :
                        "";
    }

    public final boolean isDownloaded(String uri)
    {
        return
                currentCache != null ?
                        currentCache.isDownloaded(uri) :
                        false;
    }

    public final String getItemPath(String uri)
    {
        return
                currentCache != null ?
                        currentCache.getPath(uri) :
                        "";
    }

    public final String getItemKey(String fileUri)
    {
        return
                currentCache != null ?
                        currentCache.getKey(fileUri) :
                        "";
    }

    /**
     * Handles the four loader outcomes. Each one only affects a load started here, matched by name
     * or by the merge flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
                if (fileID == null || fileID.length() <= 0)
                    return;

                // The loader echoes this flag from the request, so it tells a mergeAndDelete reply
                // apart from a plain load.
                boolean merged =
                        intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.MERGE_AND_DELETE",
                                false);

                if (merged) {
                    // Reset so the result counts as a merge only when a map registered under the
                    // name is actually adopted. Without one, nothing is broadcast.
                    merged =
                            false;

                    // A merge reply for the current file is ignored.
                    if (fileID.length() > 0 &&
                            !fileID.equals(currentFilename)) {
                        AudioCacheMap fileCache =
                                getCache(fileID);
                        if (fileCache != null) {
                            fileCache.fileListener = deleteListener;

                            merged =
                                    true;

                            fileCache.statusListener =
                                    statusChangeListener;
                            // The current entries are folded into the loaded map, and the loaded
                            // map becomes current. The merged result then lives under the current
                            // name.
                            if (fileCache != currentCache &&
                                    currentCache != null) {
                                fileCache.mergeFrom(currentCache);
                            }
                            currentCache = fileCache;

                            // keep the merged map under the current file name
                            registerCache(currentFilename, currentCache);
                            if (merged) {

                                // delete the merged cache file from disk
                                final File mergedFile = getFileStreamPath(fileID);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    final FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {

                                        }
                                    });
                                    deleter.execute(mergedPath);
                                }

                            }
                            // Flagged as not found once merged, so a later mergeAndDelete for this
                            // name returns at once.
                            AudioCacheService.setNotFound(
                                    AudioCacheService.this,
                                    fileID);

                            // remove from cache map
                            if (fileID.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(fileID);
                        }
                    }

                    if (merged) {
                        // Stamping a change makes isModified true, so the merged map is written
                        // under the current name at the next saveIfModified.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileID);
                    }
                } else {
                    // A plain load is acted on only if its name is still current. A load for a
                    // file switched away from makes no change here.
                    if (fileID.equals(currentFilename)) {
                        // Passes true so any entries recorded while the file was loading are
                        // merged into the map for that file.
                        selectCache(fileID, true);

                        if (fileID.equals(queuedFilename))
                            queuedFilename = "";

                        // Stamped so the merged result counts as unsaved, and LOADED tells clients
                        // the current map is ready.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileID);

                        loadingFilename = "";
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
                // Only the cancel of the load in flight is reported and clears the guard.
                if (fileID != null && fileID.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileID);
                    loadingFilename = "";
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.MERGE_AND_DELETE",
                                false);

                // For a merge request, a missing file is recorded so mergeAndDelete stops asking
                // for it. For a plain load, a generic error is sent.
                if (mergeAndDelete) {
                    AudioCacheService.setNotFound(AudioCacheService.this, fileID);
                } else {
                    if (fileID != null && fileID.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileID = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.MERGE_AND_DELETE",
                                false);

                // Merge errors are silent. A failed plain load reports a generic error and frees
                // the load guard.
                if (!mergeAndDelete) {
                    if (fileID != null && fileID.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each downloader result is applied when it belongs to the current cache name or its key is in
     * the current map. A result for another cache also goes to AudioCacheUpdater when it finishes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The cache name the request was made under, as set by downloadAudio.
            final String filename = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.AUDIO_CACHE_FILENAME");
            final boolean current =
                filename != null &&
                 filename.equals(currentFilename);

            if ("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                // Marking pending here lets the end result of this download release the foreground
                // count and pending entry, even if the request came from outside downloadAudio.
                if (current ||
                        currentCache.contains(uri)) {
                    String toPath =
                            intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    markPending(uri);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", uri);
                    localIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(localIntent);
                }
            } else if ("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri =
                    intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                // Becomes true only for a result that was counted into activeDownloads, so the
                // count is lowered once per download.
                boolean closePending =
                        false;

                if (current ||
                        currentCache.contains(uri)) {
                    String toPath =
                            intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH");
                    currentCache.setDownloaded(uri, true);
                    currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    // A PendingIntent that was cancelled in the meantime is skipped, and the
                    // download result is still recorded and broadcast.
                    if (intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }

                    final boolean pending =
                            isPending(uri);

                    // Only current-name or pending downloads release the count. An unrelated
                    // result for a key in the map updates states without touching it.
                    if (current ||
                            pending)
                        closePending =
                            true;

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, toPath);
                }

                // When the last counted download ends, changes made by the downloads are saved and
                // the notification is removed together with the foreground state.
                if (closePending) {
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        stopForeground(true);
                    }
                }

                // The download was for another cache file. The updater records it there, using the
                // key and path copied from the result. For example, a download started under "a"
                // that finishes after a switch to "b" is written into "a".
                if (!current) {
                    String toPath =
                            intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH");
                    if (filename != null &&
                            !filename.isEmpty() &&
                            uri != null &&
                            !uri.isEmpty() &&
                            toPath != null &&
                            !toPath.isEmpty()) {
                        Intent updateIntent =
                                new Intent("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        AudioCacheService.this.getApplicationContext(),
                                        AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());

                        // All downloader extras are copied first, including the autoplay ones, and
                        // then the cache name, key and path are set under the names the updater
                        // reads.
                        updateIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUDIO_CACHE_FILENAME", filename)
                                .putExtra("com.prirodex.djpongpongfullbassoff.extra.KEY", uri)
                                .putExtra("com.prirodex.djpongpongfullbassoff.extra.PATH", toPath);

                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updateIntent);
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (current ||
                        currentCache.contains(uri)) {
                    // Both default to 0 when the downloader omits them.
                    long bytesRead =
                            intent.getLongExtra("com.prirodex.djpongpongfullbassoff.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra("com.prirodex.djpongpongfullbassoff.extra.TOTAL_BYTES", 0);

                    // Shows only the file name. "/x/y/song.mp3" gives "song.mp3", a path with only
                    // backslashes splits at the last one, and a path with neither separator is
                    // used whole.
                    String downloadFilename = "";
                    String toPath =
                            intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.TO_PATH");
                    if (toPath != null) {
                        int ndx =
                                toPath.lastIndexOf('/');
                        if (ndx < 0)
                            ndx = toPath.lastIndexOf('\\');
                        if (ndx >= 0)
                            downloadFilename =
                                    toPath.substring(ndx+1);
                        else
                            downloadFilename = toPath;
                    }

                    // setProgress takes the maximum first and the current value second, and
                    // neither is indeterminate. Both long values are cast to int.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(downloadFilename)
                                    .setProgress(
                                            (int)totalBytes,
                                            (int)bytesRead,
                                            false)
                                    .build();

                    // Reuses the foreground notification id, so the progress updates the existing
                    // entry instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;

                if (current ||
                        currentCache.contains(
                                fromURI)) {
                    // The CANCELLED state reaches clients through the status listener, so no
                    // separate broadcast is sent here.
                    currentCache.setStatus(
                            fromURI,
                            CacheItem.CacheState.CANCELLED);

                    // Same release rule as for a finished download: the pending entry is removed
                    // and the foreground count lowered.
                    if (current ||
                            AudioCacheService.this.isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0)
                    return;

                if (current ||
                        currentCache.contains(
                                fromURI)) {
                    currentCache.setStatus(
                            fromURI,
                            CacheItem.CacheState.ERROR);

                    // A downloader message is passed on in an ERROR broadcast without the key.
                    // Without a message, the generic error is sent instead.
                    String message =
                            intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.ERROR_MESSAGE", message);
                        localBroadcaster.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }

                    // Errors release the pending entry and the foreground count the same way
                    // finished and cancelled downloads do.
                    if (current ||
                            AudioCacheService.this.isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Outcomes of recording a download into a non-current cache file. The item key arrives in KEY,
     * not FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;

                String toPath =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.PATH");

                boolean autoplay =
                        intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", false);

                // Autoplay was deferred to here for downloads routed through the updater, so it
                // fires only after the other cache has been updated.
                if (autoplay) {
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                }

                // DOWNLOADED is broadcast either way. Only a pending key also releases its pending
                // entry and its share of the foreground count.
                final boolean pending =
                        AudioCacheService.this.isPending(uri);
                if (pending) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.
                                remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, toPath);

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;

                // Cancel and error send nothing to clients. They only release a pending key's
                // bookkeeping, so the foreground state can end.
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;

                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Finishes the save in flight. Each of its outcomes frees the save guard and then starts a
     * queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileID =
                    intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");

                // A result for any name other than the save in flight is ignored.
                if (fileID != null && fileID.equals(savingFilename)) {
                    // Marks the cache as saved as of the save's start: a status change made while
                    // the file was written keeps isModified() true, so the next save writes it.
                    AudioCacheService.this.lastSaveTime = saveStartTime;

                    Intent localIntent = new Intent();
                    // Tells clients the file was written, after lastSaveTime has moved so
                    // isModified already reflects the save.
                    localIntent.setAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME", fileID);
                    localBroadcaster.sendBroadcast(localIntent);

                    // Cleared so a later save of the same name is no longer dropped as a
                    // duplicate.
                    savingFilename = "";

                    // A load that waited for this save starts now, after the file is on disk.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileID =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");

                // lastSaveTime is left alone, so a cancelled save still counts as unsaved and the
                // next saveIfModified retries it.
                if (fileID != null && fileID.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileID);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileID =
                        intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.FILENAME");

                // A failed save likewise leaves the cache marked modified, and clients get the
                // generic error.
                if (fileID != null && fileID.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
