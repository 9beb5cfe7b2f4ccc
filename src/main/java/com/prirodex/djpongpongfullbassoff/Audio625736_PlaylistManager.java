/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * then reports its outcome as a local broadcast. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL
 * is caught in onStartCommand on the main thread and raises volatile flags that the worker checks
 * between steps.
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

public class Audio625736_PlaylistManager extends IntentService {
	
	private static final String PACKAGE = "com.prirodex.djpongpongfullbassoff.";
	
	/**
	 * Actions and broadcasts share this package-qualified prefix so they cannot collide with other
	 * intents; getActionPrefix exposes it to receivers that match on it.
	 */
	private static final String ACTION_PREFIX = PACKAGE + "Audio625736." + "PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	private static final String EXTRA_PREFIX = PACKAGE + "PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_FILENAME = PACKAGE + "Audio625736." + "PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * That is 86,400,000 ms. It applies only when a LOAD intent omits the max-age extra;
	 * buildLoadIntent always supplies 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000;	// 24 hours
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. A successful load or expansion replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
	private LocalBroadcastManager localBroadcaster;
	
	public Audio625736_PlaylistManager() {
		super("Audio625736_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent buildLoadIntent(final Context context, final String pathname) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio625736_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, pathname);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the playlist only when the read succeeded and is fresh enough, and sets the status
	 * to match. It returns null for a stale, missing, failed or cancelled read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader returns null and leaves the status as the caller set it; a
				// failed one returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit and the status becomes STALE. A timestamp in the
					// future gives a negative age, which is also STALE unless the max age is 0 or
					// less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Reads the persisted status, so any component can ask without a running service. A key that
	 * is absent gives UNKNOWN. valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error broadcast
	 * and no write.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// wrap the playlist in a loader so it can be written out
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}	

	/**
	 * Keeps the in-memory and the persisted status in step. broadcastError reads the field, so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcaster.sendBroadcast(intent);
	}

	private void storeStatus(final String key, final PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, newStatus.name());
    			// commit writes synchronously, so a readStatus call made after setStatus returns
    			// sees the new value.
    			prefsEditor.commit();
    		}
    	}
	}

	/**
	 * The broadcast carries the current status, so receivers can tell which operation failed and
	 * how, for example CANCELLED_EXPANDING versus ERROR_EXPANDING.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read SharedPreferences rather than the status field, so they reflect the last
	 * stored status even when no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, which lets an in-progress write finish. A read,
		// or a write under any other status, is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked first, so a load that was cancelled reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// notify any listeners that the playlist has been loaded
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static is set before the broadcast goes out, so receivers
							// calling getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcaster.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(loadFailedIntent);
					}
				} else {
					// This branch handles a missing or empty filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
			    // Copying the static into a local keeps the whole expansion working on one
			    // playlist even if setCurrentPlaylist runs meanwhile.
			    Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
				    Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.id;
					// All four resource ids must be supplied. Their arrays are handed together to
					// addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: an empty filename gives false. A null filename passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] typeStrs = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's creator, image,
								// annotation and date; only the tracks are rebuilt.
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.date = playlistToExpand.date;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, typeStrs).build();
							}
						}
					}
					
					// A cancel during the build takes precedence over any result that build
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified first. The static and the broadcast follow, and
						// any save comes last, so its SAVED or error broadcast arrives after
						// EXPANDED.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// notify any listeners that the playlist has been expanded
						if (expandedPlaylist != null) {
				            Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND with no current playlist fails without a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again or ERROR_SAVING, so this value is replaced within
				// the same call.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
