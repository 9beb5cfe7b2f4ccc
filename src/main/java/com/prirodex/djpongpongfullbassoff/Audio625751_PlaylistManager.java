/*
 * Runs playlist work as a queued background service that loads a playlist file, expands the
 * current playlist from string-array resources, or saves the current playlist, one request at a
 * time on a worker thread. Each step records a status in a field and in shared preferences, so
 * other components can poll it through the static readers, and reports the outcome as a local
 * broadcast. A loaded or expanded playlist becomes the process-wide current playlist, which the
 * expand and save actions then work from. A cancel request is acted on at once in onStartCommand
 * by flagging the running loader or builder, which the worker checks after its step returns.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625751_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a cancel request and read by the worker thread in onHandleIntent,
     * hence volatile; nothing here ever resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept alongside the preference copy; broadcastError and the not-loaded broadcast read this
     * field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // is the current status of the Playlist manager
    /**
     * Static, so it outlives the service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for a positive limit; without this extra onHandleIntent falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.LOAD", null,
                context, Audio625751_PlaylistManager.class);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio625751_PlaylistManager() {
        super("Audio625751_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled or failed, and passed the
     * age check; every other path returns null with the reason left in status. The age is measured
     * from the time taken just before load, against the loader's timestamp. Example with the
     * default limit of 86,400,000 ms: a timestamp 90,000,000 ms old gives STALE and null, and so
     * does a timestamp later than now, because its age is negative.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistFile == null) return p;
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // If the loader reports cancelled, no status is set here and null is returned, leaving
            // onHandleIntent to decide what to broadcast; a failed loader reports ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the new playlist here, before onHandleIntent
                    // makes it the current playlist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(p);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // This must be caught before IOException, its superclass, or the missing-file case
            // would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * The prefix matches the action and broadcast names, but not the extra keys, which use a
     * shorter prefix without the numbered segment.
     */
    public static String getPrefix() {
        return "com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.";
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; a successful
     * save returns early, so only failures fall through to the error broadcast at the end.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preference write uses commit, which is synchronous, so a status is already readable by
     * readStatus when the broadcast that follows it arrives.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatusPreference("STATUS", s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefKey, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field; the filename and playlist id extras
     * are added only when non-null, so receivers must allow for them being missing.
     */
    private void broadcastError(String filename, String p_id) {
        Intent intent = new Intent();
        intent.setAction("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
            intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", filename);
        }
        if (p_id != null){
            intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.PLAYLIST_ID", p_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet;
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences plMgrPrefs =
                contextWrapper.getSharedPreferences("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager", MODE_PRIVATE);
        if (plMgrPrefs != null && plMgrPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(plMgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the preference copy rather than an instance field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio625751_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load that is reading or writing is flagged
        // cancelled; the builder is cancelled if it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME");
                // The fallback of 1000 * 60 * 60 * 24 ms is one day and applies only when the
                // intent carries no max-age extra.
                final long maxAgeMilliSeconds = intent.getLongExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    p = loadPlaylist(filename, maxAgeMilliSeconds);
                    // The cancel flag is checked first, then the loader, then the builder; the
                    // builder field still holds whatever an earlier EXPAND left there, so its
                    // cancelled state also counts as a cancelled load.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if ((playlistFile != null && playlistFile.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Audio625751_PlaylistManager.setCurrentPlaylist (p);
                                Intent broadcastEvent = new Intent();
                                broadcastEvent.setAction("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastEvent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", filename);
                                broadcastEvent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(broadcastEvent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancellation, so
                            // the STATUS extra tells receivers why, for example STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent brEvent = new Intent();
                            brEvent.setAction("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            brEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            brEvent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.STATUS", status.name());
                            brEvent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(brEvent);
                        }
                    }
                }
            } else if ("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the current playlist is, so a LOAD, or a
                // setCurrentPlaylist call, must come first; otherwise the request ends with
                // ERROR_EXPANDING and no ids.
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    final String playlistId = pl.id;
                    // The four resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesId = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedPlaylistFilename = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces saving off; a null filename still takes the
                    // boolean extra, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(expandedPlaylistFilename) ? false :
                            intent.getBooleanExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                                if (playlistExpander != null) {
                                    String[] filesArray = res.getStringArray(filesId);
                                    String[] titlesArray = res.getStringArray(titlesId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesId);
                                    // The metadata is copied onto the builder before build, so the
                                    // expanded playlist keeps the original's creator, image,
                                    // annotation and date.
                                    playlistExpander.creator = pl.creator;
                                    playlistExpander.image = pl.image;
                                    playlistExpander.annotation = pl.annotation;
                                    playlistExpander.date = pl.date;
                                    expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }

                        // Checked after build returns, so a cancel arriving mid-build discards the
                        // result instead of reporting it as expanded.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist. The current playlist is replaced
                            // only afterwards.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastEvent = new Intent();
                                broadcastEvent.setAction("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio625751_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                broadcastEvent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastEvent);
                            }
                            // Saving runs after the expanded playlist has already been announced,
                            // so a save failure produces a separate ERROR broadcast and does not
                            // undo the expansion.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.SAVE".equals((action))) {
                // savePlaylist sets SAVING again and uses the static current playlist; when none
                // has been set, the request ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.CANCEL".equals((action))) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread while onHandleIntent may still be busy, so the loader and
        // builder are flagged directly instead of waiting in the queue. The CANCEL intent is still
        // passed to the superclass and queued, and its branch in onHandleIntent does nothing.
        if (intent != null && "com.prirodex.djpongpongfullbassoff.Audio625751.PlaylistManager.action.CANCEL".equals(intent.getAction())){
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop; the worker returns from its current step, sees
            // the flags and reports a cancelled status.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
