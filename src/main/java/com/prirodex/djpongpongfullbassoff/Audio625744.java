/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and shows each
 * track's download state from a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or, when those arrays can be expanded, asks
 * Audio625744_PlaylistManager to load or expand it. That result arrives as a local broadcast in
 * PlaylistManagerReceiver, which installs the list, syncs it into the service and refreshes the
 * RecyclerView adapter. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, saving an expandable list first. Buttons and menus mostly send action intents
 * to the service, while a background CacheSyncTask reconciles cache entries with playback and
 * connectivity.
 */
package com.prirodex.djpongpongfullbassoff;

import android.Manifest;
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

import com.prirodex.djpongpongfullbassoff.CacheItem.CacheState;
import com.prirodex.djpongpongfullbassoff.Playlist.AdvanceReason;
import com.prirodex.djpongpongfullbassoff.Playlist.RepeatMode;
import com.prirodex.djpongpongfullbassoff.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio625744
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. The track-info dialog displays the trackInfo fields, while
     * showing the wait dialog is what starts a metadata lookup in onPrepareDialog; the lookup
     * removes the wait dialog when it ends.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_METADATA = 3;

    /**
     * Request codes for the storage permission prompt, one per sound type, mapped back to a
     * RingtoneManager type by checkPermissionThenSetSound and onRequestPermissionsResult. The
     * write-settings code is separate and comes back through onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_SET = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SET = 2;
    private static final int PERMISSION_REQUEST_ALARM_SET = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the track context menu. Each entry's item id is the track's list position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Keys in the prefs file from getPrefs(); each holds an enum constant name, read back with
     * valueOf. EXTRA_AUTO_PLAY_TRACK is a track index in the launching intent, -1 when absent.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * The first three keys go into the activity's own preferences through saveListPosition(); the
     * others go into the saved-instance Bundle in onSaveInstanceState and are read back in
     * onCreate.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_PLAYER_CURRENT_TRACK = "currentTrack";
    private static final String STATE_INFO_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String STATE_INFO_DIALOG_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_INFO_DIALOG_DOWNLOAD_ITEM = "GettingTrackInfo";
    private static final String STATE_INFO_DIALOG_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_DIALOG_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable() asks it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper sharedActivityHelper = new AndromoActivity.ThemeHelper();

    /**
     * On connect it stores the service and refreshes the controls, then reconciles playlists: a
     * service with no tracks is handed this screen's list without playing, and a service list that
     * isSameAs this one replaces the local object, so screen, adapter and service share one
     * current index. A different list in the service is left playing untouched. Pending auto-play,
     * the indicators and a cache sync follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                updatePlayerUi();

                // A paused service on this list restarts the blinking time display, as the Paused
                // broadcast does in AudioServiceReceiver.
                if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    Playlist currentPlaylist = audioService.getCurrentPlaylist();
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.requestCode = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // The local list is swapped for the service's own object here, and the
                        // adapter is pointed at it, so later index changes made by either side are
                        // seen by both.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.requestCode = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // An explicit track from the launching intent wins over the default auto-play
                    // of track 0. Both are cleared here so auto-play fires once. When playlist is
                    // still null, because loading is in progress, nothing is cleared and
                    // refreshAdapter() performs the auto-play once the list arrives. As there, a
                    // track already playing, or paused on this list, is left alone.
                    boolean mayAutoPlay = audioService.isPreparing() ||
                        (audioService.isPaused() && !playlist.isSameAs(currentPlaylist));
                    // Example: a launching intent with AutoPlayTrack 4 plays track 4 and clears
                    // both flags; without the extra on a fresh launch, track 0 plays instead.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay)
                            playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are redrawn after binding because getShuffleMode and getRepeatMode
                // can fall back to the service's modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy,
                // which is why uses of it check for null rather than serviceBound.
                serviceBound = false;
            }
        };
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * -1 until onCreate asks AccentColorProvider; the station name from this id is the share text
     * when no track text is available.
     */
    int stationId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheController cacheBinder;
    /**
     * On connect it calls setCurrent with the shared cache file name and mergeAndDelete with this
     * screen's cache file name, then starts a sync so the rows show the merged state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrent("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio625744_cache.dat");
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheBinder = null;
            }
        };
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * The list this screen shows. It is built in onCreate, or replaced by the list the playlist
     * manager delivers, or by the service's object when both are the same list; it stays null
     * while an asynchronous load is pending.
     */
    private Playlist playlist;
    /**
     * The sound-set request waiting on a permission step: a PERMISSION_REQUEST code and the track
     * index, both -1 when nothing is pending. Every ending of the permission flows resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track whose info is being looked up; saved across recreation so the wait dialog can resume
     * the lookup. currentTask is the running lookup, cancelled by the wait dialog's cancel and by
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask currentTask;
    /**
     * Live URI whose remote metadata lookup failed; isNewBadPage() skips a second fetch for the
     * same URI. Marked volatile so every thread reads its latest value.
     */
    volatile String lastBadPage;
    /**
     * Text of the track-info dialog, one field per section; an empty or null field hides that
     * section. All are saved in onSaveInstanceState so the dialog reappears with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors(), which runs at the end of onCreate and again on each
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle(), kept even when the view is absent. Comparisons against
     * the no_track string decide whether a title is overwritten or blanked.
     */
    private String statusText;
    /**
     * Views found lazily on first use. trackTitleView and seekBar are set to null in onStop, and
     * playTrackAt drops trackTitleView, so both are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources can be expanded by the playlist manager; the list then arrives
     * asynchronously, gets a refresh action and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * At most one sync runs at a time; startCacheSync starts another only after this one has
     * finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggles the current-time view each tick. The state flips only when the view exists.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((timeBlinkState ?
                                                   View.VISIBLE :
                                                   View.INVISIBLE));
                    timeBlinkState = !timeBlinkState;
                }
            }
        });
    /**
     * Visibility the blinker applies on its next tick: true shows the time view, false hides it.
     * Starting at false makes the first tick hide it.
     */
    private boolean timeBlinkState = false;
    private boolean retainingInstance;
    /**
     * True on a fresh launch not opened from the notification. Whichever of onServiceConnected or
     * refreshAdapter first has both a list and the service consumes it, playing track 0 when
     * allowed.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run where views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service position, then reschedules itself one
     * second later only while the service reports playing. The loop therefore ends on its own when
     * playback stops; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if ((audioService != null) && (seekBar != null)) {
                    String positionText;

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is up; the OK and cancel listeners clear it, and onCreate
     * restores it so the dialog returns after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, kept so its children can be bound and its scroll
     * offset saved.
     */
    private View trackInfoView;
    /**
     * One Toast is reused, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * refreshing records that the refresh animation was requested while no menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
     */
    private boolean refreshing;
    /**
     * The refresh action appears in the options menu only when this is true.
     */
    private boolean needRefreshAction;
    private boolean shareActionEnabled = true;
    private boolean serviceBindRequested;
    private boolean bindRequested = false; // true if we are binding services

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int typeCode) {
        int typeResourceId;

        switch (typeCode) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResourceId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeResourceId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            typeResourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + typeCode);
        }

        return getString(typeResourceId);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not live and, for ringtones, that the device has phone service. Each failed check
     * shows a toast and stops; passing all of them starts SetRingtoneService, which reports back
     * through broadcasts.
     */
    private void setItemAsSound(int index, int typeCode) {
        String soundType;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                // An out-of-range index is treated like a missing item and gets the same error
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live items are refused for every sound type, with the type's display name in
                    // the message.
                    if (item.mediaType.isLive()) {
                        soundType = getSoundTypeName(typeCode);
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundType),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set on devices with phone service.
                    if (!hasPhoneService() && (typeCode == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.AUDIO_FOLDER",
                                           playlist.folder);
                    // The extra carries the RingtoneManager type, not the permission request code
                    // used to get here.
                    serviceIntent.putExtra("com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_TYPE", typeCode);
                    startService(serviceIntent);

                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            soundType = getSoundTypeName(typeCode);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, soundType),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then asks in a confirm dialog before opening the system write-settings
     * screen for this package. The answer comes back in onActivityResult; the negative button, any
     * other button and dismissing the dialog all drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingItemIndex = -1;
                                      break;

                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.prirodex.djpongpongfullbassoff"));
                                      startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                      break;

                                  default:
                                      pendingRequestCode = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    /**
     * Second step of setting a sound. With storage write permission held, it maps the request code
     * to a RingtoneManager type and sets the item at once, then clears the pending request.
     * Otherwise it asks for the permission, through an explanation dialog first when the platform
     * says a rationale should be shown, and leaves the pending fields set so
     * onRequestPermissionsResult can finish.
     */
    private void checkPermissionThenSetSound(int soundTypeCode, int itemIndex) {
        pendingRequestCode = soundTypeCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending code doubles as the permission request code, so
                                    // the result comes back labelled with the sound type it was
                                    // for.
                                    ActivityCompat.requestPermissions(Audio625744.this,
                                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            // Request the permission. The result will be handled in
            // onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundTypeCode);
            return;
        }

        // Example: PERMISSION_REQUEST_NOTIFICATION_SET becomes RingtoneManager.TYPE_NOTIFICATION;
        // an unknown code sets nothing and only clears the pending fields.
        switch (soundTypeCode) {
        case PERMISSION_REQUEST_RINGTONE_SET:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case PERMISSION_REQUEST_NOTIFICATION_SET:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case PERMISSION_REQUEST_ALARM_SET:
            setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Completes a sound request after the storage permission prompt. An empty grantResults, which
     * the platform delivers when a request is interrupted, counts as a denial. The track comes
     * from pendingItemIndex, and both pending fields are cleared for every request code, including
     * ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE_SET:
        case PERMISSION_REQUEST_NOTIFICATION_SET:
        case PERMISSION_REQUEST_ALARM_SET:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                int soundTypeCode;
                switch (requestCode) {
                case PERMISSION_REQUEST_NOTIFICATION_SET:
                    soundTypeCode = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSION_REQUEST_ALARM_SET:
                    soundTypeCode = RingtoneManager.TYPE_ALARM;
                    break;
                // PERMISSION_REQUEST_RINGTONE_SET falls through to here and becomes TYPE_RINGTONE.
                default:
                    soundTypeCode = RingtoneManager.TYPE_RINGTONE;
                    break;
                }
                setItemAsSound(pendingItemIndex, soundTypeCode);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning from the write-settings screen: with the permission now held and a request still
     * pending, continue with the storage permission step; without it, forget the request. The
     * superclass sees every result, including this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionThenSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only the plain mounted state qualifies; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A device with no telephony manager is treated as having phone service; one reporting
     * PHONE_TYPE_NONE has none, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Receives a stream lookup result. The pending lookup is cleared at once; the rest runs on the
     * main thread, removing the wait dialog, filling the info fields and showing the info dialog.
     * Artist, album and year are always blanked here, so only title, stream section and
     * description can appear.
     */
    void showTrackInfo(final AudioItem item,
                       final DownloadResult result) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_FOR_METADATA);

                        // empty() is compared by identity as a sentinel: a null or empty
                        // result shows only the item's title, with no stream section.
                        if ((result != null) && (result != DownloadResult.empty())) {
                            String newline = System.getProperty("line.separator");
                            // Example: item title "Live" and stream name "Radio" give "Live", two
                            // line separators, then "Radio"; an empty stream name leaves the title
                            // alone.
                            if (result.getStreamName().length() > 0) {
                                trackInfoTitle = item.title + newline + newline + result.getStreamName();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // Any nonzero online value selects the online status; the listener,
                            // peak, maximum and bitrate lines follow, one per line.
                            int resId = ((result.online != 0) ?
                                         R.string.metadata_status_online :
                                         R.string.metadata_status_offline);
                            String status = getString(resId) + newline +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                            trackInfoShoutcast = status;

                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // New info opens scrolled to the top instead of at the offset saved for an
                        // earlier dialog.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved in onSaveInstanceState and
     * reapplied after the description is bound.
     */
    int trackInfoScrollY;

    /**
     * Run by the track-info callbacks before they fill the fields, so no field from an earlier
     * track survives. The pending lookup is cleared as well, as showTrackInfo() does.
     */
    static void clearTrackInfoState(Audio625744 activity) {
        activity.currentTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /**
     * Run once the fields are filled: new info always opens scrolled to the top.
     */
    static void bindTrackInfoFields(Audio625744 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Rebinds the dialog's views from the fields while the dialog is showing; otherwise does
     * nothing, and onPrepareDialog() binds them when the dialog is next shown.
     */
    static void refreshTrackInfoDialogState(Audio625744 activity) {
        activity.updateTrackInfoViews();
    }

    /**
     * Builds the "listening to" share text for one item. With a title, any nonempty artist, album
     * and year follow in parentheses, comma separated in that order, and the URI follows when the
     * item has extra info. Without a title the URI alone is used; with neither, the format string
     * receives an empty argument. Example: title A, no artist, album B and year Y give "A (B, Y)".
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (item.hasExtraInfo()) {
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Rebuilds the controls from the service. When the service holds this list it enables seeking,
     * sets the bar's maximum to the duration, fills title and times, restarts the progress loop if
     * playing and installs the seek listener; otherwise it shows the idle state with zero times,
     * the no_track title and a stopped blink. The seek bar is looked up each call because onStop
     * drops it.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration and each progress value goes
                    // straight back to seekTo(), so bar units and service positions are the same.
                    seekBar.setMax(audioService.getDuration());

                    // Need to check null since setTrackTitle() not always called.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String positionText;
                    int position = audioService.getPosition();
                    // -1 from the service means no position is known yet; the bar and text then
                    // show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        positionText = TimeFormatter.format(duration);
                    } else {
                        positionText = "0:00";
                    }
                    setTotalTimeText(positionText);

                    // Only a playing service restarts the one-second loop; a paused one keeps the
                    // frozen position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            // Only drags by the user seek, and only when this list is in the
                            // service; the time text follows the drag in either case.
                            if (fromUser && (audioService != null)) {
                                if (isCurrentPlaylistPlaying()) {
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

                // With this list not in the service, the rows are redrawn against the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this list, play otherwise. Missing buttons are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseButtonVisible = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pauseButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stopping mid-blink could leave the time hidden, so the view is forced visible. Nothing
     * happens until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, reshuffling each when
     * shuffle is turned on; a service list that matches the screen's list is not reshuffled a
     * second time. Then the indicator is redrawn, the mode name is stored in prefs and the
     * message, if any, is toasted.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;

        if (audioService != null) {
            currentPlaylist = audioService.getCurrentPlaylist();
        } else {
            currentPlaylist = null;
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !currentPlaylist.matches(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with accentColor and SHUFFLE with primaryColor; SHUFFLE
     * keeps the drawable already set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference decides. The list's mode, the service's mode and finally SEQUENTIAL
     * are used only when no prefs object is returned; a missing key already yields SEQUENTIAL in
     * loadShufflePref.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private ShuffleMode loadShufflePref() {
        ShuffleMode mode;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = ShuffleMode.valueOf(modeName);

        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * The service receives the mode through setRepeatMode() and the screen's list field is set
     * directly; the indicator, preference and toast then follow as for shuffle.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getShuffleMode: the stored preference, then the list, the service and OFF only
     * when no prefs object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private RepeatMode loadRepeatPref() {
        RepeatMode mode;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);

        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * One named private prefs file holds the shuffle and repeat modes; the list position lives
     * separately in getPreferences().
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prirodex.djpongpongfullbassoff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * -1 means take the primary color from the toolbar theme; any other value is used directly,
     * and with -1 but no toolbar theme the previous primary color stays. The accent starts equal
     * to the primary and is replaced by the theme's accent when the theme resolves. Play, pause,
     * prev, next, title and both times get the primary color; the shuffle and repeat indicators
     * get the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }

        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                                                         this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands the current list to the manager with setLoadedPlaylist(), then starts a SAVE into
     * Audio625744_playlist.json; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio625744_PlaylistManager.class);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME", "Audio625744_playlist.json");
        Audio625744_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pushes a newly delivered list into the service while keeping its position. If the service's
     * list isEqual to the screen's list, only the playback state is copied; otherwise a service
     * list that is not isSameAs the new one makes this return with the service untouched, and one
     * that is has its current track carried over. With no service list, the new list is set
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkConsistency();

                if (!currentPlaylist.isEqual(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: a service list at index 3 whose item is still the service's current
                    // item keeps 3. If index 3 now holds another item, the current item is
                    // searched in the new list, first as an object and then by URI; no match
                    // leaves the new list's index unchanged.
                    if ((index == -1) ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.requestCode = 0;
        }
    }

    /**
     * Asks the manager to read the saved list, passing maxAgeMillis as the age limit: 0 from
     * onCreate while track info is shown or fetched, one day otherwise. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio625744_PlaylistManager.class);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME",
                        "Audio625744_playlist.json");
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a list with the same key, source, modes and id as the directly built list, without
     * calling withResources, parks it with the manager and asks the manager to expand the track
     * resource arrays into it and save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio625744_PlaylistManager.class);

        Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
        bldr.key = "Audio625744/playlist_1";
        bldr.source = Playlist.PlaylistSource.AUTOMATIC;
        bldr.shuffleMode = getShuffleMode();
        bldr.repeatMode = getRepeatMode();
        bldr.id = getClass().getName();
        Playlist playlist = bldr.build();
        Audio625744_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio625744_track_files);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio625744_track_titles);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio625744_track_descriptions);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio625744_track_types);
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.FILENAME",
                        "Audio625744_playlist.json");
        intent.putExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means no row is fully visible, as in an empty list, and row 0 is stored instead. With a
     * list present, its playback state name and current index are stored in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE,
                                         playlist.playbackState.name());
                        editor.putInt(STATE_PLAYER_CURRENT_TRACK,
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list isSameAs this screen's list, whatever the playback state;
     * most control updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = ((audioService != null) &&
                          (playlist != null) &&
                          playlist.isSameAs(audioService.getCurrentPlaylist()));
        return result;
    }

    /**
     * Checks for the file on disk at the cache service's path for the name; a null or empty name,
     * or no cache service, counts as absent.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) &&
            (fileName != null) &&
            (fileName.length() > 0) &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Starts a CacheSyncTask unless one is still running. Called when the list or the services
     * change and when the cache service reports a change.
     */
    private void startCacheSync() {
        if ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * One listener serves both OK and Cancel, so it must switch on the button; back press or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the list's current index, then, when the adapter has an item there and the service
     * exists, gives the service this list and starts its play action for that index. The service
     * is bound again if the binding was dropped; otherwise the controls refresh at once. Dropping
     * trackTitleView makes updatePlayerUi take the title from the service again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.requestCode = 0;
            audioService.setAutoPlay(false);
            Intent intent
                = new Intent(audioService.getPlayAction(),
                             null,
                             this,
                             audioService.getClass());
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A null URI never counts as new, so a live item without a URI gets no remote fetch.
     */
    private boolean isNewBadPage(String page) {
        return (page != null) && (!page.equals(lastBadPage));
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, which the adapter can pass for rows not in the list, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Every entry uses the track position as item id and its action as group. The info entry
     * appears only when the item exists, and the ringtone entry only when the flag is on and the
     * device has phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // A remote file that is not a live stream gets the cache entries while the cache
            // service is bound: delete once a copy is downloaded, cancel while it is queued or
            // downloading, otherwise download and play after download.
            if ((item != null) && item.isStreamable() && !item.mediaType.isLive() &&
                (audioCacheService != null)) {
                // A URI the cache has never seen gets a null state and so falls through to the
                // download entries.
                CacheItem cacheItem = (audioCacheService.hasItem(item.uri) ?
                                       audioCacheService.getItem(item.uri) :
                                       null);
                CacheState cacheState = ((cacheItem != null) ? cacheItem.state : null);

                if (((cacheItem != null) && cacheItem.pinned) || (cacheState == CacheState.DOWNLOADED)) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0,
                             R.string.audio_context_menu_delete_cached);
                } else if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                             R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_GROUP_PLAY_AFTER_DOWNLOAD, position, 0,
                             R.string.audio_context_menu_play_after_download);
                }
            }

            // The current track of the list the service holds gets pause while playing, stop and
            // restart.
            if ((audioService != null) &&
                playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                (position == playlist.getCurrentIndex())) {
                if (audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625744_activity_title);

        // The controls layout is inflated into the stub; View.NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedChild = viewStub.inflate();

            if (inflatedChild == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Listeners go only on controls this layout contains; each missing view is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list view must exist in audio_main; it is used here without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AccentColorProvider.getStationId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog and status state saved in onSaveInstanceState. A saved
        // pendingTrackItem means a lookup was in progress, which also forces the list to be
        // reloaded with age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_INFO_DIALOG_SHOWING);
            lastBadPage = savedInstanceState.getString(STATE_INFO_DIALOG_LAST_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_INFO_DIALOG_DOWNLOAD_ITEM);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_INFO_DIALOG_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_DIALOG_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_DIALOG_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_DIALOG_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_DIALOG_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DIALOG_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_DIALOG_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        boolean processedNotificationClick = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            processedNotificationClick
                = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on a fresh start that did not come from the
        // notification.
        autoPlayPending = ((savedInstanceState == null) && !processedNotificationClick);

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made here.
        if (!Audio625744_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio625744_track_types,
                                                       R.array.Audio625744_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // Example: normally a saved list up to 86,400,000 ms (one day) old is accepted;
                // while track info is involved the limit is 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000L * 60L * 60L * 24L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // The builder key and id must match those in expandPlaylist(), so lists
                // built either way compare as the same playlist.
                Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
                bldr.key = "Audio625744/playlist_1";
                bldr = bldr.withResources(this,
                                          R.array.Audio625744_track_files,
                                          R.array.Audio625744_track_titles,
                                          R.array.Audio625744_track_descriptions,
                                          R.array.Audio625744_track_types);
                bldr.source = Playlist.PlaylistSource.AUTOMATIC;
                bldr.shuffleMode = getShuffleMode();
                bldr.repeatMode = getRepeatMode();
                bldr.id = getClass().getName();
                playlist = bldr.build();

                refreshAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio625744_track_types,
                                                           R.array.Audio625744_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio625744_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; their content is set in onPrepareDialog, which runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_WAIT_FOR_METADATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup, forgets the item and removes the dialog, so the
            // next show creates it afresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                        }
                    }
                });
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.audio_track_info, null);
            trackInfoView = view;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a recreated activity does not
                            // reopen a dismissed dialog.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            dialog = dialogBuilder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Showing the wait dialog starts the lookup. Live items query the stream unless the URI
     * already failed, assets read metadata from the packaged file, and other items read it from
     * their URI; each task is kept in currentTask so it can be cancelled. A missing item posts a
     * failure toast instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();

        } else if (id == DIALOG_WAIT_FOR_METADATA) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.mediaType.isLive()) {
                    // A live URI equal to lastBadPage skips the network fetch and shows the item
                    // alone.
                    if (isNewBadPage(item.uri)) {
                        pendingTrackItem = item;

                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio625744_StreamInfoCallback(this, item));
                        currentTask = task;
                        task.execute(new String[] {item.uri});

                    } else if (handler != null) {
                        handler.post(new Audio625744_ItemInfoFallback(this, item));
                    }

                } else {
                    pendingTrackItem = item;

                    // For non-live items the file's artist, album and year are shown with the
                    // item's title and description.
                    TrackInfoCallback listener = new Audio625744_FileInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;

                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !("".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] {assetFileDescriptor});

                        } catch(IOException e) {
                            // An asset that cannot be opened ends the lookup: the wait dialog is
                            // removed and a toast names the track, posted so it runs after this
                            // prepare step returns.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                                            String message = getString(R.string.error_metadata_get_generic,
                                                                       item.title);
                                            Toast.makeText(Audio625744.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }

                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio625744_InfoFailureToast(this));
                }
            }
        }
    }

    /**
     * Binds the six track-info fields into the dialog's views while it is showing. Each
     * section is hidden when its text is null or empty.
     */
    private void updateTrackInfoViews() {
        TextView textView;

        if (showingTrackInfo && (trackInfoView != null)) {
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // An empty or null title shows the track_has_no_title text rather than hiding the
                // title section.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description has been laid out,
                    // restoring trackInfoScrollY.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar with an icon when enabled and removed otherwise.
     * The refresh item exists only when needRefreshAction is set, and a refresh requested before
     * the menu existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the instance is retained across recreation; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; an unknown
     * repeat mode checks OFF through the default label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int resId;

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                resId = ((mode == ShuffleMode.SEQUENTIAL) ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on);
                item = submenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                default:
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }

                item = submenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Binds the player service with a START intent unless bound or a bind is in progress, binds
     * the cache service, registers each of the four local receivers once, then refreshes the
     * controls from whatever service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // bind is not issued in between.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.prirodex.djpongpongfullbassoff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.broadcast.STATE_CHANGED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirodex.djpongpongfullbassoff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            filter = new IntentFilter("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.DELETED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.ERROR");
            filter.addAction("com.prirodex.djpongpongfullbassoff.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the new connection arrives; onServiceConnected refreshes the controls again.
        updatePlayerUi();
    }

    /**
     * Saves the expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The cached title and seek
     * views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio625744_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and the references held for it and for the service
        // are dropped before teardown.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background with an expandable list, the manager's status decides: EXPANDED
        // starts a new expansion, SAVED loads a saved list up to one day old, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio625744_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_INFO_DIALOG_DOWNLOAD_ITEM, pendingTrackItem);
        }

        savedInstanceState.putString(STATE_INFO_DIALOG_LAST_BAD_HTML, lastBadPage);
        savedInstanceState.putBoolean(STATE_INFO_DIALOG_SHOWING, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_INFO_DIALOG_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_INFO_DIALOG_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_INFO_DIALOG_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_INFO_DIALOG_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_INFO_DIALOG_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, refreshing);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it only sets
     * refreshing, which onCreateOptionsMenu and the saved state carry forward.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, restores the scroll position,
     * then runs pending auto-play. An explicit autoPlayTrack wins over autoPlayPending's track 0;
     * either plays only while the service is preparing or is paused on another list, and both are
     * consumed once a list and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                                          this,
                                          this,
                                          playlist,
                                          R.layout.audio_list_row_audio625744);
            recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAudio = playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameAudio)) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAudio = playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameAudio)) {

                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        boolean handled = false;

        switch (item.getItemId()) {
        // Shuffle entries leave handled false, so the item is also passed to the superclass;
        // repeat entries count as handled only with a list present.
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

            break;

        // This entry only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            // Share text prefers the service's track title, plus the current item's URI when it
            // has extra info; without a service track it describes the list's current item; with
            // neither, the station name is used.
            String message = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasExtraInfo()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = buildTrackDescription(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AccentColorProvider.getStationName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so the re-expanded list opens at the same row.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent2
                    = new Intent(audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                startService(intent2);
            }
            handled = true;
            break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track position set in onCreateTrackContextMenu; an id of -1 goes to
        // the superclass.
        int trackNum = item.getItemId();

        if (trackNum != -1) {
            int groupId = item.getGroupId();
            boolean updateViews = false;
            Intent intent;

            switch (groupId) {
            // The wait dialog is shown and onPrepareDialog then launches the lookup for
            // pendingTrackItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);

                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                }

                break;

            // Sound entries need write-settings access first, then storage permission; either step
            // can end in a system screen or prompt that resumes the flow later.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(PERMISSION_REQUEST_RINGTONE_SET, trackNum);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_SET, trackNum);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(PERMISSION_REQUEST_NOTIFICATION_SET, trackNum);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SET, trackNum);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSetSound(PERMISSION_REQUEST_ALARM_SET, trackNum);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SET, trackNum);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY_NOW:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrackAt(trackNum);
                break;

            // Pause and stop act only when the service holds this list and trackNum can be
            // operated on; the intent carries no index, so the service acts on its own current
            // track.
            case CONTEXT_MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                    playlist.canOperateOn(trackNum)) {
                    audioService.requestCode = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                    playlist.canOperateOn(trackNum)) {
                    audioService.requestCode = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_RESTART:
                // When this list is in the service, restart rewinds to 0; either way the cache
                // priority for the track's URI is set to 0 and the rows are redrawn.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                        playlist.canOperateOn(trackNum)) {
                        audioService.requestCode = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(trackNum), 0);
                        }

                        updateViews = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUri(trackNum), 0);
                        updateViews = true;
                    }

                    if (updateViews) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Only remote, non-live items download. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent starts it with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if ((audioItem != null) && audioItem.isStreamable() && !audioItem.mediaType.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Builds a PLAY intent naming this track, the list id, the manager prefix, the title
            // and a pending load intent for the saved list, wraps it in a PendingIntent and hands
            // that to the cache service to fire when the download completes.
            case CONTEXT_MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if ((audioItem != null) && audioItem.isStreamable() && !audioItem.mediaType.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.prirodex.djpongpongfullbassoff.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                        autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", trackNum);
                        autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_ID",
                                                    playlist.id);
                        }
                        autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio625744_PlaylistManager.getPrefix());
                        if ((title != null) && !(title.isEmpty())) {
                            autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio625744_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio625744_playlist.json");
                        autoplayIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                                         IdGenerator.next(),
                                                                         loadIntent,
                                                                         0));

                        // Flag 0 returns an existing PendingIntent whenever one matches by request
                        // code and intent, and extras are ignored in that match. The fresh
                        // IdGenerator codes here and above keep each download's track index,
                        // title and load intent from being replaced by an earlier request's
                        // extras.
                        PendingIntent pendingIntent
                            = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        // A null PendingIntent means the play request cannot be handed over, so
                        // the download is not started and an error is toasted.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }

                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE:
                // Deletes the cached copy for the item's URI, directly through a bound cache
                // service or through a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.prirodex.djpongpongfullbassoff.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.prirodex.djpongpongfullbassoff.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);

                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                // Shares the item's description; an empty message falls back to the station name,
                // and a missing list or item toasts an error instead.
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String message = buildTrackDescription(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AccentColorProvider.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups not handled here return the superclass result directly, bypassing the handled
            // flag.
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Play gives the service this list and plays its current index, 0 without a list; pause and
     * stop send their actions. Prev and next go to the service when it holds this list and
     * otherwise only move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        int id = ((v != null) ? v.getId() : 0);

        if (id != 0) {
            Intent intent;

            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.requestCode = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX",
                                    ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    intent
                        = new Intent(audioService.getPauseAction(),
                                     null,
                                     this,
                                     audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (v.getId() == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // A primaryColor of -1 leaves the controls background unchanged; titleColor then goes to
        // applyThemeColors, where -1 means use the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625744_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this list;
     * broadcasts for any other list are dropped before the action is read.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.prirodex.djpongpongfullbassoff.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.STATE");
                // valueOf throws when the STATE extra is absent or not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                // Preparing shows the service's title, shows pause, stops the blink and resets the
                // time to zero before a position exists.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;

                // Stopped resets the bar and time and shows play; a real title is blanked to empty
                // while the no_track text is left in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    stopTimeBlink();

                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prirodex.djpongpongfullbassoff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirodex.djpongpongfullbassoff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.prirodex.djpongpongfullbassoff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track. Nonempty text is blanked when the service
                // has stopped and a real title is already shown, matching the Stopped case.
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.prirodex.djpongpongfullbassoff.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.prirodex.djpongpongfullbassoff.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Background pass over every list item that reconciles cache entries with connectivity and
     * playback. With the service known, pinned and downloaded flags are refreshed, queued items
     * start downloading when caching is allowed, entries left PLAYING or STREAMING for a
     * non-current item become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED.
     * Without the service only the flags are refreshed. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute(); doInBackground reads it without a null check.
         */
        Audio625744 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // wifiConnected controls below whether pinned and downloaded entries keep their
                // flag.
                boolean wifiConnected = ConnectivityChecker.isWifiConnected();
                boolean cacheAllowed = ConnectivityChecker.isCacheAllowed();
                boolean currentPlaylistPlaying = false;
                AudioItem currentItem = null;

                if (activity.audioService != null) {
                    currentPlaylistPlaying =
                        activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());

                    if (currentPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() serves as no current item, so matches() marks no row
                        // as current when another list is in the service.
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        boolean itemCacheExists =
                            activity.audioCacheService.hasItem(itemUri);

                        if (itemCacheExists) {
                            CacheItem cacheItem
                                = activity.audioCacheService.getItem(itemUri);

                            // A pinned entry keeps its flag only while wifiConnected is true and
                            // its cached file is still on disk; in every other case the flag is
                            // cleared.
                            if (cacheItem.pinned) {
                                if (!wifiConnected ||
                                    !activity.hasCachedFile(cacheItem.fileName)) {

                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A downloaded entry becomes pinned while Wi-Fi is connected and
                                // its file is on disk; otherwise it goes back to NONE. Both
                                // outcomes count as a change.
                                if (wifiConnected &&
                                    activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                                                             CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheState cacheState = cacheItem.state;

                            // Example: a QUEUED remote file with caching allowed starts
                            // downloading; a STREAMING entry whose item is not the service's
                            // current one becomes STOPPED.
                            if (cacheAllowed && (cacheState == CacheState.QUEUED)) {
                                if (item.isStreamable() && !item.mediaType.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (((cacheState == CacheState.PLAYING) ||
                                        (cacheState == CacheState.STREAMING)) &&
                                      ((!currentPlaylistPlaying || !isCurrentItem))) {

                                activity.audioCacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (currentPlaylistPlaying && isCurrentItem) {
                            AudioCacheService audioCacheService;
                            CacheState state;

                            // The current item's state is written from the service on each pass; a
                            // service neither playing nor paused leaves the entry as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheState.STREAMING;
                                } else {
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                audioCacheService = activity.audioCacheService;
                                state = CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audioCacheService.setItemStatus(itemUri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the pinned and downloaded flags are reconciled,
                    // using the same Wi-Fi and file-on-disk rule as above.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean itemCacheExists =
                            activity.audioCacheService.hasItem(itemUri);

                        if (!itemCacheExists) {
                            continue;
                        }

                        CacheItem cacheItem
                            = activity.audioCacheService.getItem(itemUri);

                        if (cacheItem.pinned) {
                            if (wifiConnected &&
                                activity.hasCachedFile(cacheItem.fileName)) {
                                continue;
                            }

                            activity.audioCacheService.setItemFlag(itemUri, false);
                        } else {
                            if (cacheItem.state != CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (wifiConnected &&
                                    activity.hasCachedFile(cacheItem.fileName)) {

                                activity.audioCacheService.setItemFlag(itemUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUri,
                                                                         CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache states, which change with every broadcast.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            // Each cache broadcast also starts a sync unless one is running, so new statuses flow
            // back into the flags.
            startCacheSync();
        }
    }

    /**
     * Installs lists delivered by the playlist manager. LOADED and EXPANDED both take the
     * manager's list, keep the current repeat and shuffle modes, sync it into the service and
     * refresh rows and indicators; LOADED also saves it and refreshes the controls. NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameList = false;
            String action = intent.getAction();

            if ("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // sameList is decided before the field is replaced: true when the service exists
                // and holds no list or one that isSameAs the old screen list.
                sameList = ((audioService != null) &&
                            ((audioService.getCurrentPlaylist() == null) ||
                             audioService.getCurrentPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625744_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that held the old list, or none, is given the new object even when
                    // syncServicePlaylist returned without setting it.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.requestCode = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this list restarts the blinking time, as in
                    // onServiceConnected.
                    if ((audioService != null) &&
                        isCurrentPlaylistPlaying() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                    startCacheSync();
                }

            } else if ("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameList = ((audioService != null) &&
                            ((audioService.getCurrentPlaylist() == null) ||
                             audioService.getCurrentPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625744_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.requestCode = 0;
                    }

                    startCacheSync();
                }

                // The refresh animation stops even when no list was delivered.
                stopRefreshAnimation();

            } else if ("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.prirodex.djpongpongfullbassoff.Audio625744.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus constant name;
                    // only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prirodex.djpongpongfullbassoff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prirodex.djpongpongfullbassoff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
