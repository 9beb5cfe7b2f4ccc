/*
 * Drives a playlist screen: it builds or loads a track list, shows it in a RecyclerView, hands
 * playback to a bound audio service, and uses a bound cache service to track downloaded copies.
 * onCreate either builds the list straight from resource arrays or asks a playlist manager service
 * to load or expand it. Those results come back as local broadcasts to PlaylistManagerReceiver,
 * which swaps in the new list, syncs it into the audio service and redraws the rows. onStart binds
 * both services and registers four receivers, and onStop undoes each of these, so receivers and
 * bindings are live only between the two calls. Player broadcasts drive the seek bar, time labels,
 * title and play/pause buttons, while a background CacheSyncTask reconciles each track's cache
 * record with the files on disk and the playback state. Context and options menus add ringtone
 * setting behind permission prompts, sharing, downloads, a track info dialog, and shuffle and
 * repeat modes that persist in shared preferences.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as PlaylistAdapter's track click and context
 * menu listener, so row taps and long presses from the adapter arrive back in this activity.
 */
public class Audio625736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids of the two managed dialogs. The progress dialog (3) is shown while a track's metadata is
	 * fetched, and showTrackInfo removes it before showing the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the activity's own getPreferences store. saveScrollAndState writes them and
	 * restoreScroll reads the list index back.
	 */
	static class Prefs {
		/**
		 * Index of the first completely visible row, restored when the list is rebuilt.
		 */
		static final String LAST_LIST_INDEX = "listIndex";

		/* Keys used for saving the playback state and the current track.
		 */
		public static final String PLAYER_STATE = "playerState";
		public static final String CURRENT_TRACK = "currentTrack";
	}

	private static boolean debugEnabled = true;
	/**
	 * One static helper shared by every instance; isParentReachable uses it to test the theme.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Latest reconciliation task. It lets startCacheSync skip starting a second pass while one
	 * runs, and lets onStop cancel the pass in flight.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Starts a CacheSyncTask unless one is still running. Called when the list or the services
	 * change and when the cache service reports a change.
	 */
	private void startCacheSync() {
		// A PENDING or RUNNING task is left alone. An AsyncTask can execute only once, so a
		// FINISHED one is replaced by a new instance rather than re-run.
		if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads the playlist, both services and the track list through this
			// reference.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Walks the playlist off the main thread and corrects each track's cache record. Pinned and
	 * downloaded records are checked against their files, queued ones are restarted, and playing
	 * ones are relabelled from the audio service. The Boolean result says whether any record
	 * changed, and onPostExecute repaints the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio625736 activity;

		/**
		 * Cancellation needs no cleanup here. Records already changed in the interrupted pass keep
		 * their new values, and onPostExecute does not run.
		 */
		@Override
		protected final void onCancelled() { }

		/**
		 * Runs the reconciliation with or without the audio service. Only the file checks are
		 * shared by both branches; the playback relabelling needs the service.
		 */
		@Override
		protected final Boolean doInBackground(Object ... dummy) {
			// Set to true by every change the rows display, so an unchanged pass returns false and
			// skips the costly repaint.
			boolean refresh = false;

			// With no playlist yet or no bound cache service there is nothing to reconcile, and
			// the pass returns false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both connectivity answers are read once per pass, so every track in this run is
				// judged against the same values.
				boolean wifiConnected = ConnectivityChecker.isWifiConnected();
				boolean cacheAllowed = ConnectivityChecker.isCacheAllowed();

				// With the audio service bound, the pass also maps playback state onto records.
				// The else branch below does only the file checks.
				if (activity.audioService != null) {
					// When the service is playing some other list, playingPlaylist is false, so
					// every PLAYING or STREAMING record in this list is set to STOPPED whatever
					// AudioItem.matches says.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
					// currentItem is the service's track only when the service plays this list, so
					// the matches test below can only single out a track of this list.
					AudioItem currentItem = (playingPlaylist)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int nTracks = activity.playlist.size();
					// isCancelled is checked on every track so the cancel from onStop ends the
					// pass early.
					for (int i = 0; i < nTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Cache records are keyed by the track uri, the same key used by the
							// context menu's download, cancel and delete actions.
							String key = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							// update the status
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);

								if (cacheItem.pinned) {
									// A pinned record keeps its flag only while Wi-Fi is connected
									// and the cached file still exists. Either condition failing
									// clears the flag and forces a redraw.
									boolean fileExists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);

									// invalid file?
									if (!fileExists) {
										activity.cacheService.setItemFlag(key, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned DOWNLOADED record is pinned when its file exists
									// and Wi-Fi is up, and reset to NONE otherwise. Both outcomes
									// count as a change.
									boolean fileExists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);

									if (fileExists) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										// clear the state so it's easier to see from the UI
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								// Only a QUEUED record while caching is allowed takes the restart
								// branch. Every other combination goes to the stop check, which
								// leaves states other than PLAYING and STREAMING alone.
								CacheItem.CacheState state = cacheItem.state;
								// restart the download if queued
								if (!cacheAllowed || state != CacheItem.CacheState.QUEUED) {
									// stop items we are not playing
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// Example: in a three-track list where the service plays
										// track 1 of this list, a track 0 record marked PLAYING
										// becomes STOPPED, while track 1 is spared here and
										// relabelled just below.
										if (!playingPlaylist || !isCurrentItem) {
											activity.cacheService.setItemStatus(key,
													CacheItem.CacheState.STOPPED);
											refresh = true;
										}
									}
								} else {
									// Live streams and non-streamable items are never sent for
									// download, even when their record says QUEUED.
									if (item.isStreamable() && !item.mediaType.isLive()) {
										activity.cacheService.download(item.uri);
									}
								}
							}

							// the track selected for playback, update its status
							if (playingPlaylist && isCurrentItem) {
								// This relabelling runs whether or not the cache block above found
								// a record for the key. A service that is neither playing nor
								// paused leaves the record untouched.
								if (activity.audioService.isPlaying()) {
									// Streaming is tested only inside playing, so a network track
									// gets STREAMING and a track played from its local copy gets
									// PLAYING.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(key,
												CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
									.setItemStatus(key, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the pinned and downloaded file checks run.
					// Queued downloads are not restarted and playback states are left as they are.
					int nTracks = activity.playlist.size();
					for (int i = 0; i < nTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							// update the status
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.pinned) {
									boolean fileExists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);
									// if the file is missing, remove the older state
									if (!fileExists) {
										activity.cacheService.setItemFlag(key, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										// clear the state so it's easier to see in the UI
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}

			// True when at least one record changed; false also covers the early exit when the
			// playlist or cache service was missing.
			return refresh;
		}

		@Override
		protected final void onPostExecute(Boolean refresh) {
			if (!isCancelled()) {
				// refreshing the track list is expensive, so we only do it if we have to
				if (refresh && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// these flags help us manage our audio service
	private boolean serviceBound = false;
	/**
	 * Stops onStart from calling bindService again while an earlier bind has not yet connected.
	 * onStop clears it only together with serviceBound, after the bind has completed.
	 */
	private boolean bindRequested = false;
	/* The PlaylistManager broadcast receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/* The AudioService broadcast receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/* The AudioCacheService broadcast receiver.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/* The AudioService instance.
	 */
	private AudioService audioService;
	/* This broadcast manager instance.
	 */
	private LocalBroadcastManager broadcastManager;
	/* The playlist we will play.
	 */
	private Playlist playlist;
	/* Indicates whether the ringtone feature is to be enabled.
	 */
	private boolean ringtoneEnabled = true;
	/* Indicates whether the notification sound feature is to be enabled.
	 */
	private boolean notificationEnabled = true;
	/* Indicates whether the alarm sound feature is to be enabled.
	 */
	private boolean alarmEnabled = true;
	/* Indicates whether the share feature is to be enabled.
	 */
	private boolean shareEnabled = true;
	/* Indicates whether the share feature for the menu is to be enabled.
	 */
	private boolean shareMenuEnabled = true;
	/* Indicates whether we are starting automatically.
	 */
	private boolean autoStart;
	/* Indicates which track is to play automatically, if any.
	 */
	private int autoPlayTrack = -1;
	/* Indicates if we are retaining the activity instance.
	 */
	private boolean retainingInstance;
	/* The cache service.
	 */
	private AudioCacheService cacheService;
	private AudioCacheController cacheController;
	/* Set by the cache service callback if we have already bound the service.
	 */
	private boolean cacheBound;

	/* Toggles the visibility of the track info dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the info dialog's description. It is saved in onSaveInstanceState,
	 * reapplied in onPrepareDialog once the text is laid out, and reset to 0 by showTrackInfo for
	 * each new track.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings fill the info dialog. setTrackInfo writes them, the saved-state bundle
	 * carries them across recreation, and a null or empty value hides that section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, saved so a
	 * recreated activity knows a fetch was under way, and cleared once a result arrives or the
	 * fetch is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Uri of the last live stream whose metadata callback reported code -3 or -1.
	 * differsFromLastBad compares against it so that uri is not fetched again; it is declared
	 * volatile and saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onStop saves the partial list and whether onRestart checks the manager's status.
	 */
	private boolean playlistExpandable;

	/* The current player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Content view of the info dialog. It is inflated once in onCreateDialog and refilled on each
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Metadata fetch in progress, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm. Together
	 * with pendingTrackIndex it returns to -1 once the request is handled or refused.
	 */
	private int pendingType = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Refresh menu item whose expanded action view shows progress. It is null until the options
	 * menu is built, and also when the list needs no refresh action.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when showRefresh runs before the menu exists, so onCreateOptionsMenu can expand the
	 * refresh item once it is created.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; it is only set for an expandable playlist.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;

	/**
	 * One toast reused for every mode message, so quick taps replace the text instead of queueing
	 * separate toasts.
	 */
	private Toast toast = null;

	protected RecyclerView trackList;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks it up. The station name it selects goes into share text when a track
	 * has nothing else to describe.
	 */
	int stationId = -1;

	/**
	 * Color for the player's text and main buttons, recomputed by applyThemeColors.
	 */
	private int textColor = -536870913;

	/**
	 * Color for the shuffle and repeat indicators when their mode is off, derived from the toolbar
	 * theme's accent in applyThemeColors.
	 */
	private int tintColor = -536870913;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved so the title survives recreation, and
	 * compared with the no-track string to tell whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Visibility state flipped by blinkController's runnable while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Main-thread handler used to post dialog changes from task callbacks and from inside
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Parent navigation is allowed only when the shared helper finds the "material" theme on this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio625736_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the views, restores dialog and progress state, and picks the playlist source: it
	 * builds the list directly from resource arrays or asks the playlist manager to load or expand
	 * it. Binding the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get a shared reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio625736_activity_title);

		// The player controls live in a ViewStub and are inflated here, so the play, pause and
		// other buttons can be found below. When inflation returns null the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if ( inflated == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility later.
		if ( playButton == null ) {
			playButton = findViewById(R.id.play);
		}
		if ( playButton != null ) 
			playButton.setOnClickListener(this);

		if ( pauseButton == null ) {
			pauseButton = findViewById(R.id.pause);
		}
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if ( prevButton != null ) 
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if ( nextButton != null ) 
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) 
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) 
			repeatButton.setOnClickListener(this);

		trackList = findViewById(R.id.recycler);
		// The list's size doesn't depend on its contents, so the RecyclerView can skip
		// re-measuring itself when rows change.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks the station id as not yet resolved.
		if ( stationId == -1 ) {
			stationId = AccentColorProvider.getStationId(this);
		}

		// True when the activity is recreated while the info dialog is open or a fetch is pending.
		// A saved pendingItem counts as a pending fetch. In that case the playlist load below uses
		// age 0 instead of one day.
		boolean gettingTrackInfo;
		if ( savedInstanceState != null ) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState.
			this.lastBadHtml                   = savedInstanceState.getString("LastBad7Html");
			this.pendingItem                   = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored only when one was saved, so a fresh screen keeps the layout's
			// default text until the player fills it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		{
			Intent intent = getIntent();
			boolean fromNotification = false;

			if (intent != null) {
				// AutoPlayTrack names a track to start once the list and service are both ready;
				// -1 means none.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				fromNotification = intent.getBooleanExtra("fromNotification", false);
			}   
			// Auto-start applies only to a fresh launch. A recreation or a launch from the
			// playback notification leaves current playback alone.
			autoStart = (savedInstanceState == null) && !fromNotification;
		}

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so neither load nor build starts here.
		if (!Audio625736_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio625736.this,
					R.array.Audio625736_track_types,
					R.array.Audio625736_track_files);

			// playlist needs expanding?
			if (playlistExpandable) {
				// yes, we want to show the update icon
				needRefreshAction = true;
				// Worked case: on a fresh launch the load gets a maximum age of DAY_IN_MILLIS
				// (86400000 ms); with the info dialog open or a fetch pending it gets 0.
				startLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// no, we can just build it
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// startExpand sets the same key and id, so a list built here and one built for
				// expansion carry the same identity.
				builder.key = "Audio625736/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
						R.array.Audio625736_track_files,
						R.array.Audio625736_track_titles,
						R.array.Audio625736_track_descriptions,
						R.array.Audio625736_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from saved preferences first. Here playlist is still null, so the
				// fallbacks can only use the service or the defaults.
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = currentRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				// Always construct the list view before allowing the service to start
				this.refreshList();
			}
		} else {
			// set the update icon while downloading
			if (savedInstanceState == null) {
				// On a fresh start during a manager run the expandable flags are recomputed; after
				// recreation the saved values from the bundle are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio625736_track_types,
						R.array.Audio625736_track_files);
			}
			// The progress spinner is shown only for expansion, not for a plain load.
			if (Audio625736_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show our ad container ...
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// get the basic color from the base theme
		applyThemeColors(-1);
	}

	/**
	 * Receives the colors chosen for the toolbar. A primary color of -1 leaves the controls'
	 * background alone, and the title color tints the controls; -1 there makes applyThemeColors
	 * fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout llMusicControls = findViewById(R.id.music_controls);
			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on the first call; later calls swap in the current playlist. The saved
	 * scroll is then restored. Once both the playlist and the service exist, the pending auto-play
	 * runs once. AutoPlayTrack wins over autoStart, and both flags are cleared even when nothing
	 * started. Playback starts only when the service reports preparing, or when it is paused on a
	 * different playlist.
	 */
	protected void refreshList() {
		if (trackList == null) {
			return;
		}
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(Audio625736.this,
					Audio625736.this,
					Audio625736.this,
					playlist, R.layout.audio_list_row_audio625736);

			trackList.setAdapter(adapter);
		} else {
			// The existing adapter is reused and only its playlist is replaced, which keeps the
			// RecyclerView's scroll and views.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scroll is restored after the data is in place, so the saved row index points into the
		// current list.
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStart = false;
			} else if (autoStart) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				autoStart = false;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The mode preferences live in a named file shared by every instance of this screen, separate
	 * from the getPreferences store used for scroll state.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences("com.prirodex.djpongpongfullbassoff" + "." + "AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF when none is stored. Enum.valueOf
	 * throws IllegalArgumentException for a name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = prefs();
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()))
						: null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = prefs();            
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()))
								: null;
	}

	/**
	 * The saved preference wins. The list's mode, then the service's, then OFF are used only when
	 * prefs() returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = savedRepeatMode();
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = savedShuffleMode();
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	/**
	 * Scrolls to the saved first row, or to row 0 when nothing has been saved yet.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt(Prefs.LAST_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible, together with
	 * the list's playback state and current index.
	 */
	private void saveScrollAndState() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(Prefs.LAST_LIST_INDEX, listPosition);

					if (playlist != null) {
						edit.putString(Prefs.PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(Prefs.CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause or the
					// refresh action continues.
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service's current list is this list. Most UI updates check this
	 * before showing service state.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getCurrentPlaylist()));
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing telephony service counts as a phone. Only PHONE_TYPE_NONE gives false, which hides
	 * the ringtone entry and blocks ringtone setting.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Needs the cache service to build the path. A null or empty file name gives false without
	 * touching the disk.
	 */
	boolean cachedFileExists(String key) {
		return cacheService != null
				&& key != null
				&& key.length() > 0
				&& new File(cacheService.getItemPath(key)).exists();
	}

	/**
	 * Asks the playlist manager to load the saved JSON list. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startLoad(long ageMilliSeconds) {
		Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.action.LOAD",
				null, this, Audio625736_PlaylistManager.class);

		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", "Audio625736_playlist.json");
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSeconds);
		startService(intent);
	}

	/**
	 * Puts a playlist carrying only key, id, source and modes into the manager's shared slot, then
	 * asks the manager to expand the resource arrays into it and save the file. PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status ends the spinner.
	 */
	private void startExpand() {
		Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio625736_PlaylistManager.class);

		// Build a playlist for the track data that we will expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio625736/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.id = getClass().getName();
		Audio625736_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625736_track_files);
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625736_track_titles);
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625736_track_descriptions);
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625736_track_types);
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", "Audio625736_playlist.json");
		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the progress icon from now on...
		showRefresh();
	}

	/**
	 * Expands the refresh action view now if the menu exists. Otherwise it records the request so
	 * onCreateOptionsMenu can expand the item once it is created.
	 */
	private void showRefresh() {
		boolean startProgress = true;
		if (refreshItem != null) {
			startProgress = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = startProgress;
	}

	/**
	 * Also clears the deferred request, so a menu built later does not start the spinner.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/* save the playlist file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.action.SAVE",
				null, this, Audio625736_PlaylistManager.class);

		intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", "Audio625736_playlist.json");
		// The manager reads the list from its shared static slot, so the slot is filled before the
		// service is started.
		Audio625736_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/* Hands the given playlist to the audio service, keeping the current track if possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// A service list equal to this one only gets its playback state copied. Otherwise
				// the service's list must be the same list as newPlaylist, or the method returns
				// without handing anything over.
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is looked up in the new list by identity,
					// then by uri. Example: index 4 no longer holds the playing track, which sits
					// at 2 in the new list, so the new list's index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no list at all receives the new list directly, without any index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.requestCode = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used when opening the write-settings screen in
		// requestWriteSettingsAndSet. A grant resumes the pending sound setting; a refusal drops
		// it.
		if (requestCode == 50) {
			// if it was granted, set it
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestAndSetAs(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Called when the user clicks a track
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		// A negative index comes from a row without a valid position and is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
	}

	/*  
	 * Called when the user long clicks a track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry's group id selects the action and its item id carries the track index, which
		// onContextItemSelected decodes. 6 is track info, 1 ringtone, 2 notification, 3 alarm and
		// 4 share.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the same check in setAsSound.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// A remote file that is not a live stream gets the cache entries while the cache
			// service is bound: 19 delete when a copy is cached, 13 cancel while it is queued or
			// downloading, otherwise 12 download and 11 play after download.
			if (item != null && item.isStreamable() && !item.mediaType.isLive() && cacheService != null) {
				CacheItem cacheItem = cacheService.hasItem(item.uri) ? cacheService.getItem(item.uri) : null;
				if (cacheItem != null && (cacheItem.pinned || cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached);
				} else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
						|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_play_after_download);
				}
			}

			// The current track of the list the service holds gets 16 pause while playing, 17 stop
			// and 18 restart.
			if (audioService != null && playlist.isSameAs(audioService.getCurrentPlaylist())
					&& trackIndex == playlist.getCurrentIndex()) {
				if (audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	/**
	 * Builds a title with whichever of album, artist and year are present. For example, title
	 * "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)". Items with extra info
	 * get their uri appended, and untitled items fall back to the uri alone. The result is wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear   = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasExtraInfo()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				message = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Records the type and track, then checks storage write permission. Without it, a rationale
	 * dialog or a direct request is shown and the pending pair waits for
	 * onRequestPermissionsResult. With it, the sound is set at once and the pending pair is
	 * cleared.
	 */
	private void requestAndSetAs(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user previously denied this permission then show a message
			// explaining why this permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type doubles as the permission request code, so
									// onRequestPermissionsResult can map 1, 2 and 3 back to the
									// sound type.
									ActivityCompat.requestPermissions(
											Audio625736.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
						);
				return;
			}
			// Otherwise, we can request the permission directly
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		switch (type) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then retries through requestAndSetAs if access was granted.
	 */
	private void requestWriteSettingsAndSet(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.prirodex.djpongpongfullbassoff"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The item id holds the track index set in onCreateTrackContextMenu, so -1 marks an item that
	 * is not a track entry and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {

			switch (item.getGroupId()) {
			// The fetch itself starts in onPrepareDialog for the progress dialog, which reads
			// pendingItem, so pendingItem must be set before showDialog.
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 1:
				if (ringtoneEnabled) {
					// Without system-settings write access, the user is first sent to grant it.
					// Either route ends in requestAndSetAs with the same type and track.
					if (canWriteSettings()) {
						requestAndSetAs(1, trackIndex);
					} else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestAndSetAs(2, trackIndex);
					} else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestAndSetAs(3, trackIndex);
					} else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;
			case 4: {
				// share
				if (!shareEnabled) {
					break;
				}
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AccentColorProvider.getStationName(this, stationId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			// Builds a pending PLAY intent for the audio service and passes it with the download,
			// so playback can start once the file is cached. The PLAY intent also carries a
			// pending intent that starts the playlist manager loading the saved list.
			case 11: {
				// download and play when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isStreamable()
							&& !audioItem.mediaType.isLive()) {
						// Each pending intent takes a fresh request code, so it does not replace
						// an existing pending intent built from an equal Intent.
						int requestCode = IdGenerator.next();
						Playlist aList = playlist;
						String title = audioItem.title;

						Intent activeIntent = new Intent("com.prirodex.djpongpongfullbassoff.audio.action.PLAY",
								null,
								this,
								AudioService.class);

						activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", trackIndex);
						// Player type 0 is the same value onStart uses when it binds the service.
						activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
						if (aList != null) {
							activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_ID", aList.id);
						}
						activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_MANAGER_PREFIX",
								Audio625736_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TITLE", title);
						}
						Intent startManagerIntent = Audio625736_PlaylistManager.buildLoadIntent(this, "Audio625736_playlist.json");
						activeIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), startManagerIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, activeIntent, 0);

						if (pendingIntent != null) {
							// When the cache service is not bound, the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY set and the pending PLAY intent
							// attached.
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", true);
								intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isStreamable() && !audioItem.mediaType.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both simply start the track.
			case 14:
			case 15: {
				playTrack(trackIndex);
				break;
			}
			// Guarded like its menu entry: the service must hold this list and canOperateOn must
			// accept the index. Autoplay is switched off before the pause intent is sent.
			case 16: {
				// pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.canOperateOn(trackIndex)) {
					audioService.requestCode = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(pauseIntent);
				}
				break;    
			}
			case 17: {
				// stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.canOperateOn(trackIndex)) {
					audioService.requestCode = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopIntent);
				}
				break;
			}
			// On the playing list the track rewinds to 0 and its cache priority is set to 0. On
			// any other list only the priority changes, and only when the cache service is bound.
			// Either way the rows repaint.
			case 18: {
				// rewind and raise the item priority
				if (audioService != null && playlist != null) {
					boolean refresh = false;

					if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.canOperateOn(trackIndex)) {
						audioService.requestCode = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						refresh = true;
					}

					// this will repaint the list
					if (refresh) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// delete the cached copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets the list's index, but hands the list over and sends PLAY only when the adapter yields
	 * an item and the service is bound. titleView is cleared so refreshPlayerUi finds it again and
	 * rewrites the title.
	 */
	private void playTrack(int index) {
		if ( playlist != null )
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.requestCode = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			playIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			// A service reference whose binding has dropped is bound again with the play intent.
			// onServiceConnected then refreshes the controls; an existing binding refreshes them
			// at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * With -1, textColor comes from the toolbar theme's primary color, or stays as it was if the
	 * theme can't be resolved; any other value is used directly. tintColor then takes the theme's
	 * accent color, with textColor as fallback. Play, pause, prev, next and the texts get
	 * textColor, and the mode indicators get tintColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;

		int themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeResId), textColor);
		}
		ImageView plView = findViewById(R.id.play);
		if (plView != null) {
			plView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView paView = findViewById(R.id.pause);
		if (paView != null) {
			paView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}

		ImageView prView = findViewById(R.id.prev);
		if (prView != null) {
			prView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nView = findViewById(R.id.next);
		if (nView!= null) {
			nView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView siView = findViewById(R.id.indicator_shuffle);
		if (siView != null) {
			siView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView riView = findViewById(R.id.indicator_repeat);
		if (riView != null) {
			riView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
	}

	/**
	 * Stores the text even when the view is missing, so it can be saved and restored. The view is
	 * looked up lazily because onStop and playTrack clear the reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws, so callers pass only the
	 * three sound types.
	 */
	private String typeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live item, and a ringtone also needs
	 * a phone. Each failed check shows its own toast, and the copy itself is left to
	 * SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.mediaType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent saveRingtoneIntent = new Intent(this, SetRingtoneService.class);
						saveRingtoneIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.AUDIO_ITEM", item);
						saveRingtoneIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						saveRingtoneIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_TYPE", type);

						startService(saveRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles every cache broadcast registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache states, which change with every broadcast.
			if (trackList.getAdapter() != null)
				trackList.getAdapter().notifyDataSetChanged();
			// The pass may change further records and repaints again only when it does.
			startCacheSync();
		}
	}

	/**
	 * Applies player broadcasts to the controls only while the service plays this list; broadcasts
	 * about any other list are dropped before the action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.prirodex.djpongpongfullbassoff.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
				// A new track is starting: the title comes from the service, the pause button
				// shows, blinking stops and the time resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The title is blanked unless it already shows the no-track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if ( statusText != null && !statusText.equals( getString(R.string.no_track) )) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// A paused player shows the play button and makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				/* Notify the list to change the track play/pause status icons, etc.
				 */
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prirodex.djpongpongfullbassoff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A real text is blanked instead when
				// the service has stopped and a title other than no-track is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString(R.string.no_track) )) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.prirodex.djpongpongfullbassoff.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position is used directly as seek bar progress, on the same
					// scale as the duration set by refreshPlayerUi.
					int pos = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.prirodex.djpongpongfullbassoff.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.prirodex.djpongpongfullbassoff.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* A receiver for the results broadcast by our playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the playlist manager's results and swaps the manager's shared list into this
		 * activity, keeping the current modes.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playingPlaylist and both modes are read before playlist is replaced. After the
				// swap, isSameAs() would compare against the new list and the mode fallback would
				// read the new list's modes. A service with no playlist counts as playing this
				// one.
				boolean playingPlaylist = (audioService != null) ? (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist)) : false;
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();                
				// The manager hands its result over through its static current playlist rather
				// than in the intent.
				Playlist aList = Audio625736_PlaylistManager.getCurrentPlaylist();

				if (aList != null) {
					// we simply replace our own list with the one we loaded
					playlist = aList;

					// The loaded list's own mode values are replaced by the ones read before the
					// swap.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// The loaded list is saved back through the manager, and a cache pass rechecks
					// every track against it.
					savePlaylistFile();
					startCacheSync();

					/* Play tracks in the updated playlist, if we were already playing
					 * tracks in the same playlist.
					 */
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.requestCode = 0;
					}

					refreshPlayerUi();

					// A paused service playing this list gets its blinking time restored after the
					// redraw.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// needs expanding since it's there but not ready
				startExpand();
			} else if ("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, minus the save, since the expand request already
				// asked the manager to save afterwards. The spinner is hidden even when no list
				// came back.
				boolean playingPlaylist = (audioService != null) ? (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist)) : false;                
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();                
				Playlist aList = Audio625736_PlaylistManager.getCurrentPlaylist();

				if (aList != null) {
					// we simply replace our own list with the one we loaded
					playlist = aList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					/* Play tracks in the updated playlist, if we were already playing
					 * tracks in the same playlist.
					 */
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.requestCode = 0;
					}
					startCacheSync();
				}
				hideRefresh();
			} else if ("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; other statuses are ignored. Enum.valueOf
				// throws for a name that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// we won't be getting the final save broadcast
						hideRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
	 * and registers four local receivers, each only once since onStop nulls them. refreshPlayerUi
	 * runs last to redraw the controls from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start, so a preference change takes effect on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		/* Bind the audio service.
		 */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.prirodex.djpongpongfullbassoff.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
			bindService(startIntent,  musicConnection, Context.BIND_AUTO_CREATE);
		}

		/* Bind the cache service.
		 */
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.broadcast.STATE_CHANGED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.POSITION_CHANGED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.TRACK_CHANGED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prirodex.djpongpongfullbassoff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		} 

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prirodex.djpongpongfullbassoff.Audio625736.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DELETED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ERROR");
			filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		refreshPlayerUi();
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollAndState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Tears down what onStart set up: it cancels the cache pass, unbinds both services,
	 * unregisters all four receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// if the playlist needs expanding, we save what is downloaded so far
		if (playlistExpandable && !Audio625736_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(musicConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// titleView and seekBar are found again on the next refresh. A null seekBar also stops
		// progressRunnable from rescheduling itself.
		titleView = null;
		seekBar = null;
		// Also clears any deferred spinner request.
		hideRefresh();
	}

	/**
	 * Cancels a fetch still in flight and drops the service reference, so no callback reaches a
	 * destroyed activity through them.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The info dialog is built once around trackInfoView and refilled in onPrepareDialog.
	 * Cancelling the progress dialog stops the fetch and removes the dialog, so the next
	 * showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears showingTrackInfo, so it is not reopened
							// after a recreation.
							showingTrackInfo = false;
						}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}})
							.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section shows its heading and divider when its text is non-empty
	 * and hides all three otherwise. For the progress dialog, preparing it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title is replaced by the no-title string rather than hiding the
					// section.
					text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							?
									trackInfoTitle
									:
										getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Posting runs the scroll after the new text has been laid out, so the
						// saved offset is within the scrollable range.
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null) {
							scroll.post(new Runnable () {
								@Override
								public final void run() {
									// delay until the view has adjusted to the new data 
									scroll.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// The item is captured as final because the callbacks below run later, after
			// pendingItem may have been cleared.
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live items get stream statistics from RemoteMetadataTask. A uri already recorded
				// as bad goes straight to the dialog with an empty result.
				if (item.mediaType.isLive()) {
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;
						RemoteMetadataTask.DownloadCallback callback = new RemoteMetadataTask.DownloadCallback() {
							@Override
							public final void onResult(DownloadResult result) {
								showTrackInfo(item, (result != null) ? result : DownloadResult.empty());
							}

							@Override
							public final void onStatus(String uri, int code) {
								// Only codes -3 and -1 record the uri; every other code is ignored.
								if (code == -3 || code == -1) {
									lastBadHtml = uri;
								}
							}
						};
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					// Non-live items are read by an asset task or a stream task. In both cases the
					// dialog is then filled from the item with an empty download result.
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, DownloadResult.empty());
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// A list still loading after recreation has no folder yet.
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when one is set:
							// folder "a" and uri "b.mp3" give "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset can't be opened, the fetch state is cleared and the
							// dialog is posted with the item's own fields.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, DownloadResult.empty());
									}});
							}
						}
					} else  {
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed on a later message-loop
				// pass, after showDialog has finished with it.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}});
				}
			}
			break;
		}
		}
	}

	/**
	 * A null key counts as bad and is never fetched.
	 */
	private boolean differsFromLastBad(String key) {
		return key != null && !key.equals(lastBadHtml);
	}

	/* Fills the track info fields from the item and the stream statistics.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult data) {
		// The result is compared by reference with DownloadResult.empty(). With a stream name, the
		// title becomes the item title, a blank line, then the name; for example "Radio" and
		// "Morning Mix" give three lines. The statistics block lists status, current and unique
		// listeners, peak, maximum and bitrate, one per line.
		if (data != null && data != DownloadResult.empty()) {
			String lineFeed = System.getProperty("line.separator");
			trackInfoTitle = (data.getStreamName().length() > 0)
					? audioItem.title + lineFeed + lineFeed + data.getStreamName()
					: audioItem.title;
			trackInfoShoutcast = getString((data.online != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineFeed
					+ getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineFeed
					+ getString(R.string.metadata_peak_listeners, data.peakListeners) + lineFeed
					+ getString(R.string.metadata_max_listeners, data.maxListeners) + lineFeed
					+ getString(R.string.metadata_bitrate, data.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so their sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once. On the main thread it then swaps the progress dialog for the
	 * info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult data) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, data);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match those read back in onCreate. The scroll offset is taken from the live dialog
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		// Show our ad container ...
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is pinned to the toolbar when enabled. The refresh item is kept only when the
	 * list needs one, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
		int itemId = R.id.shuffle_mode;
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				boolean shuffleOn = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL;
				itemId = (shuffleOn) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

				MenuItem shuffleItem = subMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		itemId = R.id.repeat_mode;
		item = menu.findItem(itemId);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				itemId = R.id.repeat_mode_off;
				// Worked: ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single,
				// and any other mode checks repeat_mode_off.
				boolean repeatAllIsOn = repeatMode == Playlist.RepeatMode.ALL_TRACKS;
				if (repeatAllIsOn) {
					itemId = R.id.repeat_mode_all;
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					itemId = R.id.repeat_mode_single;
				}

				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * changed marks items fully handled here. The shuffle items leave it false, so after setting
	 * the mode they are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			changed = true;
			break;
		// The scroll row is stored before expansion replaces the list, so refreshList can return
		// to it.
		case R.id.refresh: {
			saveScrollAndState();
			// download the latest data
			startExpand();
			changed = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			changed = true;
			break;
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				changed = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				changed = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				changed = true;
			}
			break;
		}
		// The share text is the service's track title plus its uri. Failing that, the described
		// current item is used; failing both, the station name is used.
		case R.id.share: {
			String title = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}

				// append the uri if we know it...
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasExtraInfo()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = describeTrack(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to, AccentColorProvider.getStationName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			changed = true;
			break;
		}
		default:
			break;
		}

		if (!changed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Applies the mode to the service and this list, updates the icon, and stores the name under
	 * REPEAT_MODE, which currentRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reuses the single toast, replacing its text and showing it again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Shuffles this list when shuffle is chosen, and also the service's list as decided below. The
	 * mode name is stored under PLAYLIST_MODE, which currentShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist aList = (audioService != null) ? audioService.getCurrentPlaylist() : null;
		// don't shuffle if the service already has the same tracks
		if (aList != null) {
			aList.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !aList.matches(playlist) : true)) {
				aList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; the other modes use the plain one. OFF is drawn in
	 * tintColor, and ONE_TRACK and ALL_TRACKS in textColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = textColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = textColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and switches it to textColor; the other modes show the
	 * plain icon in tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Exactly one button is visible: pause only when playing is true and the service plays this
	 * list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playVisible = false;
		boolean pauseVisible = false;
		if (playing && isPlayingPlaylist()) {
			pauseVisible = true;
		} else {
			playVisible = true;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.requestCode = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				/* Start at the currently-selected position.
				 */
				int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

				playIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);

				startService(playIntent);

			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());

				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service while it plays this list. Otherwise they only move
			// this list's index and repaint the rows.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), 
						null,
						this,
						audioService.getClass());

				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), 
						null,
						this,
						audioService.getClass());

				startService(nextIntent);
			} else if (playlist != null)  {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = currentRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by requestAndSetAs. A grant sets the
	 * pending track as that sound, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If the permission was granted, set the sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}    
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}    
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, the manager's stored status picks the next step: EXPANDED starts
	 * another expansion, SAVED reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		/* If the playlist needs expanding, check the state the playlist
		   manager left it in.
		 */
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio625736_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection musicConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Adopting the service's list needs both this list and the service. Without a playlist
			// yet, PlaylistManagerReceiver syncs the list once it arrives.
			if (playlist != null && audioService != null) {
				Playlist gotPlaylist = audioService.getCurrentPlaylist();

				// A non-empty service list that isSameAs this one replaces our instance, so both
				// sides share its index and state. A different non-empty list is left alone, and a
				// missing or empty one is replaced by ours.
				if (gotPlaylist != null && gotPlaylist.size() != 0) {
					if (playlist.isSameAs(gotPlaylist)) {
						playlist = gotPlaylist;

						audioService.requestCode = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(gotPlaylist);
						}
					}
				} else {
					// if service doesn't have the playlist, set it
					audioService.setPlaylist(playlist);
					audioService.requestCode = 0;
					audioService.setAutoPlay(false);
				}
				// mayAutoPlay compares against the service's list as it was before any replacement
				// above. The auto-play flags are cleared whether or not playback starts.
				boolean mayAutoPlay = audioService.isPreparing()
						|| (audioService.isPaused() && !playlist.isSameAs(gotPlaylist));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
				} else if (autoStart) {
					if (mayAutoPlay)
						playTrack(0);
					autoStart = false;
				}
			}
			updateModeIcons();
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		// Points the cache service at the shared cache file and folds this screen's own cache file
		// into it, then runs a reconciliation pass.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Audio625736_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each run flips the visibility of the current-time view. stopTimeBlink forces it back to
	 * visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Finds the seek bar again. When the service plays this list, it sets the range, position,
	 * time labels and title, and a playing service also starts one-second progress updates.
	 * Otherwise the controls reset to 0:00 and no-track and the rows repaint.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingPlaylist() ) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is stored, or
					// no-track is showing, so a now-playing text is not overwritten.
					if ( titleView == null || statusText == null || statusText.equals( getString(R.string.no_track) ) ) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					String str;
					if ( pos != -1 ) {
						seekBar.setProgress(pos);
						str = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						str = "0:00";
					}
					setCurrentTimeText(str);
					int duration = audioService.getDuration();
					// -1 from the service means the duration is unknown, which shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying()) {
						// start the progress runnable
						seekBar.postDelayed(progressRunnable, 1000L);
					}

				}
				else
					seekBar.setProgress(0);
				// Only user drags seek, and only while this list plays. The time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}                
		}
	}

	/**
	 * Finds the seek bar if onStop dropped it, then zeroes it and the time label.
	 */
	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = findViewById(R.id.seekbar);
		}
		if ( seekBar != null )
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink() {
		if ( blinkController != null )
			blinkController.start();
	}

	/**
	 * The controller is stopped only once setCurrentTimeText has found the time view. The view is
	 * then forced visible, so a pause that ended mid-blink doesn't leave it hidden.
	 */
	private void stopTimeBlink() {
		if ( blinkController != null ) {
			if ( currentTimeView != null ) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Polls the service each second while it plays. It stops when the service or seek bar
	 * reference is gone, or when playback ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar == null) {
				return;
			}
			int pos = audioService.getPosition();
			if ( pos != -1 ) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				// keep updating while playing
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * The view is looked up lazily on first use and then cached in the field.
	 */
	private void setCurrentTimeText(String str) {
		if ( currentTimeView == null ) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if ( currentTimeView != null )
			currentTimeView.setText(str);
	}

	private void setTotalTimeText(String str) {
		if ( totalTimeView == null ) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if ( totalTimeView != null )
			totalTimeView.setText(str);

	}

}
