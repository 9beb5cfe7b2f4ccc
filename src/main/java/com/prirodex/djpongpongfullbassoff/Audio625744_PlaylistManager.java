package com.prirodex.djpongpongfullbassoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist} instances on a worker thread and
 * reports the outcome through local broadcasts. The last status is also kept
 * in shared preferences so that clients can query it.
 * <p>
 * To cancel its background operations, a client can send an intent with the
 * action {@link #ACTION_CANCEL}.
 */
public class Audio625744_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile. setStatus also copies it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static public final String NAME = "Audio625744_PlaylistManager";
	private static final String PACKAGE
			= "com.prirodex.djpongpongfullbassoff.";
	/** Name of the preferences file that holds the last status. */
	private static final String PREFS_NAME
			= PACKAGE + "Audio625744.PlaylistManager";
	private static final String EXTRA_PREFIX
			= PACKAGE + "PlaylistManager.extra.";
	/**
	 * The {@link Intent} cancels the current background operation, if any.
	 */
	static public final String
			ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * The {@link Intent} loads the playlist stored under the filename given by
	 * {@link #EXTRA_FILENAME}. See also {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	static public final String
			ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * The {@link Intent} expands the currently loaded playlist with tracks taken
	 * from string array resources.
	 */
	static public final String
			ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * The {@link Intent} saves the currently loaded playlist to the file with
	 * the filename given by the Intent's {@link #EXTRA_FILENAME} parameter.
	 * <p>
	 * This action broadcasts the PLAYLIST_SAVED or ERROR
	 * event depending on whether the save operation completed successfully.
	 */
	static public final String
			ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * An {@link Intent} extra naming the playlist file to load or save.
	 */
	static public final String
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * An {@link Intent} extra giving the maximum age in milliseconds of a saved
	 * playlist. An older playlist is reported as stale and not loaded; a value
	 * of zero or less accepts any age.
	 * <p>
	 * This extra should be added to intents with the action {@link #ACTION_LOAD}.
	 * If this extra is missing, one day is used.
	 */
	static public final String
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static public final String
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static public final String
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static public final String
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static public final String
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static public final String
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static public final String
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives each service instance. getLoadedPlaylist and
	 * setLoadedPlaylist share it with other components.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * loader, expander and cancelled are written by onStartCommand on the main thread while
	 * onHandleIntent runs on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Action names are the preferences file name plus a dot, so the cancel action ends in
	 * "Audio625744.PlaylistManager.action.CANCEL".
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	public Audio625744_PlaylistManager() {
		super(NAME);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio625744_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// Zero accepts a saved playlist of any age and overrides the one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads a saved playlist unless it is older than the given maximum age.
	 * 
	 * @param filename the name of the saved playlist
	 * @param maxAgeMillis the maximum age, or zero or less for any age
	 * @return the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {				
			try {
				// Taking the time before load keeps the time spent loading out of the computed
				// age.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves result null without changing the status, so it stays
				// LOADING; a failed one reports ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age
							= currentMillis - loader.timestamp;
					// With a positive limit, a timestamp in the future (negative age) counts as
					// stale. Example: with a limit of 86400000 and a playlist saved 90000000 ms
					// ago, the age exceeds the limit and STALE is set.
					if (maxAgeMillis <= 0
							|| (age >= 0
							&& age <= maxAgeMillis)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {							
						setStatus( PlaylistStatus.STALE );
					}	
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}  catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first to
				// report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must name the same file that putStatusPref writes.
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// constant, so renaming PlaylistStatus values affects statuses already saved.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param playlist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the given playlist. The PLAYLIST_SAVED event is broadcast
	 * if the save operation completed successfully, the ERROR event
	 * otherwise.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name to give the saved playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader so that a cancel or onDestroy now targets this write.
				loader = new Playlist.PlaylistLoader( playlist );
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference because broadcastError reads it for EXTRA_STATUS.
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(getPrefix()
				+ "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatusPref(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(name, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getPrefix()
				+ "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they need no running service. The
	 * last status remains after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {
	        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleans up resources held by the service before the service is terminated. This method is
	 * invoked directly by Android; code should never call it.
	 */
	@Override
	public void onDestroy() {
	        /*
	         * Cancels a loader that is still busy, unless a save is in progress,
	         * and a builder that is still busy.
	         */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
                super.onDestroy();
	}

	/**
	 * Handles intents passed to {@link #startService(Intent intent)}: loads a
	 * playlist, expands the loaded playlist with tracks from resources, or
	 * saves the loaded playlist.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so readStatus reports LOADING for the whole load, including a load
				// that yields nothing.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS
				);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful read reports CANCELLED_LOADING and leaves loadedPlaylist
					// unchanged.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// Keeps the loaded playlist for clients that read it later
						if (result != null) {
							Intent i = new Intent();
							i.setAction(getPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers that call getLoadedPlaylist
							// get this playlist.
							loadedPlaylist = result;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(
									EXTRA_PLAYLIST_ID,
									result.id
							);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The playlist was missing, stale or could not be read
						Intent i = new Intent();
						i.setAction(getPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers whether NOT_FOUND, STALE or ERROR_LOADING
						// ended the load.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist currently in memory
				Playlist toExpand = loadedPlaylist;
				if (toExpand != null) {
					String playlistId = toExpand.id;
					Playlist expandedPlaylist = null;
					// The expanded playlist is saved afterwards only if the client
					// asks for it and the filename is not empty
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the current playlist's id and name, plus the
							// metadata copied below, so the expanded playlist keeps its identity.
							expander = new Playlist.PlaylistBuilder(
									toExpand.id,
									toExpand.name
							);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = toExpand.creator;
								builder.image = toExpand.image;
								builder.annotation = toExpand.annotation;
								builder.date = toExpand.date;
								expandedPlaylist = builder
										.addTracks(files,
										titles,
										descriptions,
										trackTypes
										)
										.build();
							}
						}
					}
					// A cancel during building takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(getPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							i.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id
							);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so receivers get that one before
						// PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the running
	 * operation instead of waiting in the worker queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
