/*
 * Drives one MediaPlayer at a time through play, pause and stop, fed by start intents and by calls
 * from bound screens. Every state change passes through setState, which mirrors it onto the shared
 * playlist, broadcasts it with the position and takes or drops the foreground notification. Player
 * callbacks compare their MediaPlayer with the current one, so a released player cannot move the
 * state. A PLAY for a list the service does not hold parks in the awaited fields until one of
 * three things happens: setPlaylist brings that id, onPlaylistLoaded brings it, or the manager's
 * ERROR arrives. endWait must run to leave that mode, since it unregisters the error receiver.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer, started with the action strings below and
 * bound by the screens through a LocalBinder. The playlist instance is shared with the screen
 * that set it, so its current index and playbackState follow playback. Every change is reported
 * through local broadcasts carrying CATEGORY_DEFAULT.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener
{
    /**
     * The constant names are broadcast in the STATE extra and parsed with valueOf by the screens,
     * so they must not change.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Only PLAY, PAUSE, STOP, NEXT and PREV are handed out through the getters below; START is
     * matched in onStartCommand alone.
     */
    private static final String ACTION_PREFIX = "com.prirodex.djpongpongfullbassoff.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    /**
     * These keys are read from incoming intents; the broadcast extras (STATE, SEEK_POSITION,
     * NOW_PLAYING_TEXT, ERROR_MESSAGE) are built inline from the same EXTRA_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.prirodex.djpongpongfullbassoff.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /**
     * Each broadcast action is this prefix plus the event name, for example BROADCAST_PREFIX +
     * "STATE_CHANGED".
     */
    private static final String BROADCAST_PREFIX = "com.prirodex.djpongpongfullbassoff.broadcast.";

    /**
     * The cache file whose map says whether a remote track has a downloaded copy.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The channel made in onCreate and the one buildNotification posts to both use this id.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Shared by startForeground and the stopForeground(true) calls that take the notification down
     * again.
     */
    private static final int NOTIFICATION_ID = 0x617564;

    /**
     * The running instance, for the static hooks called on the managers' worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Request code of the notification's content PendingIntent. The screens reset it to 0.
     */
    public int requestCode;

    /**
     * Read from the screens' CacheSyncTask threads as well, hence volatile.
     */
    private volatile Playlist playlist;
    /**
     * Kept after stop, so hasTrack also checks the state.
     */
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in play and cleared by every releasePlayer.
     */
    private volatile boolean streaming;

    /**
     * Replaced for each new track; the listener callbacks ignore any MediaPlayer that is not this
     * one.
     */
    private MediaPlayer player;
    /**
     * Kept across commands when an intent has no PLAYER_TYPE extra, and echoed in each
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;

    /**
     * A PLAY request for a playlist the service does not hold: the id it waits for, the track
     * to play then, the manager's load intent and the receiver for that manager's errors.
     * autoPlay says whether the awaited list is played when it arrives.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private PendingIntent awaitedLoadIntent;
    /**
     * Non-null only while waiting with a manager prefix; endWait is the one place that unregisters
     * it.
     */
    private BroadcastReceiver managerReceiver;

    public AudioService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The static network checks answer true until init has run, so the service sets them up
        // before any track is opened.
        ConnectivityChecker.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Channels exist from API 26 on; low importance plays no sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Set last, after broadcaster exists, because the static hooks call setPlaylist and play
        // through it.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so onPlaylistLoaded runnables still queued on the main thread find no
        // service and do nothing.
        instance = null;
        endWait();
        releasePlayer();
        // Set directly rather than through setState, so destruction sends no broadcasts and posts
        // no notification.
        state = PlaybackState.Stopped;
        Playlist list = playlist;
        if (list != null)
            list.playbackState = PlaybackState.Stopped;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets its own LocalBinder around this instance.
        return new LocalBinder<>(this);
    }

    /**
     * START only brings the service up and carries the player type. PLAY with a PLAYLIST_ID the
     * service does not hold waits for that list (see awaitPlaylist); any other PLAY plays
     * TRACK_INDEX of the current list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so the command only returns.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_START.equals(action)) {
            // The current playerType is the default, so an intent without the extra keeps it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 is passed through to play, which reads it as the list's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist list = playlist;

            // With list "A" held, a PLAY for "B" waits for B, while a PLAY for "A" or with no id
            // plays from A at once.
            if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                awaitPlaylist(playlistId, index, intent);
            } else {
                // A pending wait is dropped first; otherwise the awaited list arriving later would
                // replace and restart what this PLAY starts.
                endWait();
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            endWait();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                // -1 means advance found no next track, and the current playback is then left as
                // it is.
                int index = list.advance(Playlist.AdvanceReason.MANUAL);
                if (index != -1)
                    play(index);
            }
        } else if (ACTION_PREV.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                int index = list.previous();
                if (index != -1)
                    play(index);
            }
        }

        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The getters let screens build control intents without copying the action strings.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    /**
     * The very instance given to setPlaylist, or null.
     */
    public Playlist getCurrentPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the list without interrupting the track in progress. A list with the id the
     * service is waiting for ends the wait, and is played at the awaited track if autoPlay is on.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // Stored before the null check, so null clears the list while the player and any wait stay
        // as they are.
        playlist = newPlaylist;
        if (newPlaylist == null)
            return;

        // The new list starts with the service's state even if no later setState reaches it.
        newPlaylist.playbackState = state;

        if (isAwaiting(newPlaylist.id)) {
            // Both are read before endWait, which clears autoPlay.
            boolean playNow = autoPlay;
            int index = awaitedIndex;
            endWait();
            if (playNow)
                play(index);
        }
    }

    /**
     * Whether a playlist the service waits for is played when it arrives. The screens turn it
     * off when they hand over a list of their own.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        // If this is turned off during a wait, setPlaylist still adopts the awaited list but does
        // not play it, and onPlaylistLoaded no longer adopts it at all.
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * True while no track is under way yet: stopped, or a track still being prepared. The screens'
     * auto-play gate starts a track then, and never restarts one that is playing or paused.
     */
    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing || state == PlaybackState.Stopped;
    }

    /**
     * True when the current track is read from the network (a remote file with no cached copy,
     * or a live stream) rather than from an asset or the cache.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean hasTrack()
    {
        // currentItem outlives stop, so a stopped service answers false here.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The current item's title, or the no_track text when there is none.
     */
    public String getTrackTitle()
    {
        AudioItem item = currentItem;
        // A null or empty title falls back to the no_track string.
        if (item != null && item.title != null && item.title.length() > 0)
            return item.title;
        return getString(R.string.no_track);
    }

    /**
     * The item last played, or null. It may belong to a list set since.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * Milliseconds, -1 when no prepared track.
     */
    public int getPosition()
    {
        MediaPlayer mp = player;
        // MediaPlayer has a position only after preparing, so Preparing and Stopped answer -1.
        if (mp != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return mp.getCurrentPosition();
        return -1;
    }

    /**
     * Milliseconds, -1 when unknown (no prepared track, or a live stream).
     */
    public int getDuration()
    {
        MediaPlayer mp = player;
        if (mp != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return mp.getDuration();
        return -1;
    }

    public void seekTo(int millis)
    {
        MediaPlayer mp = player;
        if (mp != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // The requested millis are broadcast at once, not the position the player reaches
            // after seeking.
            mp.seekTo(millis);
            sendPosition(millis);
        }
    }

    /**
     * The repeat mode lives on the playlist, where advance reads it.
     */
    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist list = playlist;
        // Without a list the mode is OFF, and setRepeatMode drops the value.
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        Playlist list = playlist;
        if (list != null)
            list.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called on a manager's worker thread right after a fresh load. The list is adopted on the
     * main thread if the service waits for its id.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper so the wait fields are read and changed only on the main
        // thread; instance is read when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                AudioService service = instance;
                // Unlike setPlaylist, a list arriving while autoPlay is off is ignored here and
                // left for the screen to hand over.
                if (service != null && loaded != null && service.isAwaiting(loaded.id) &&
                    service.autoPlay)
                    service.setPlaylist(loaded);
            }
        });
    }

    /**
     * Called on a manager's worker thread with the expanded list, adopted as a loaded one is.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        // An expanded list goes through the same check and adoption as a loaded one.
        onPlaylistLoaded(expanded);
    }

    private boolean isAwaiting(String playlistId)
    {
        // A null playlistId never matches, and with no wait nothing matches.
        return awaitedPlaylistId != null && awaitedPlaylistId.equals(playlistId);
    }

    /**
     * A PLAY PendingIntent for a list the service does not hold, sent when a download finishes,
     * possibly after its screen is gone. The manager's load intent brings the saved list back;
     * onPlaylistLoaded or the screen's setPlaylist then ends the wait. An ERROR from that
     * manager ends it too.
     */
    private void awaitPlaylist(String playlistId, int index, Intent intent)
    {
        // A previous wait is ended first, so its error receiver is unregistered before the fields
        // are reused.
        endWait();
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        // This may be null; requestAwaitedLoad then sends nothing, and only setPlaylist can end
        // the wait.
        awaitedLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The awaited list plays when it arrives unless a screen turns this off.
        autoPlay = true;

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // A load error from the manager ends the wait and is reported; the service stops
            // itself only if nothing is playing or paused.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received)
                {
                    endWait();
                    sendError(getString(R.string.error_loading_playlist));
                    if (state == PlaybackState.Stopped)
                        stopSelf();
                }
            };
            // With manager prefix "p." the action is "p.broadcast.ERROR"; the category lets an
            // ERROR carrying CATEGORY_DEFAULT match this filter.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }

        // The awaited title is shown as the now-playing text while the list loads.
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            sendNowPlaying(title);

        // The load is requested last, once the wait fields and the receiver are in place.
        requestAwaitedLoad();
    }

    private void requestAwaitedLoad()
    {
        if (awaitedLoadIntent == null)
            return;
        try {
            // A cancelled PendingIntent ends the wait at once with the loading error, but the
            // service itself keeps running.
            awaitedLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
            sendError(getString(R.string.error_loading_playlist));
        }
    }

    private void endWait()
    {
        awaitedPlaylistId = null;
        awaitedLoadIntent = null;
        autoPlay = false;
        // Guarded because a wait without a manager prefix registered no receiver.
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at index of the current list; -1 means the list's current index, or 0.
     * The track already loaded is resumed when paused and left alone when playing or preparing.
     * A bad index only reports an error.
     */
    private void play(int index)
    {
        Playlist list = playlist;
        // With current index 3, -1 plays track 3; with no current index (-1) it plays track 0.
        if (index == -1)
            index = (list != null && list.getCurrentIndex() != -1) ? list.getCurrentIndex() : 0;

        AudioItem item = (list != null) ? list.getItem(index) : null;
        // This covers both a missing list and an index the list has no item for; the list's index
        // is left unchanged then.
        if (item == null) {
            sendError(getString(R.string.error_no_track_to_play));
            return;
        }
        // Set before the same-track check so the list's index follows even a resume.
        list.setCurrentIndex(index);

        // For the same track, Paused resumes and Playing or Preparing returns untouched; after
        // stop the player is null, so a stopped track always reloads.
        if (player != null && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            if (state != PlaybackState.Stopped)
                return;
        }

        // The old player goes first so only one MediaPlayer exists; TRACK_CHANGED, the title and
        // Preparing are then broadcast in that order.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        sendNowPlaying(item.title);
        setState(PlaybackState.Preparing);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        // Listeners are set before prepareAsync so onPrepared, onCompletion and onError reach this
        // service.
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            // Assets are opened as a descriptor with offset and length, and it is closed in the
            // finally even when setDataSource throws.
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(list.folder));
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String source = item.uri;
                // Remote items count as streaming unless the cache holds a downloaded copy. A
                // streamable uri with a cached path plays that path with streaming false, and any
                // other remote item plays its uri.
                streaming = true;
                if (item.isStreamable()) {
                    AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                    String path = (cache != null) ? cache.getDownloadedPath(item.uri) : null;
                    if (path != null) {
                        source = path;
                        streaming = false;
                    }
                }
                mp.setDataSource(source);
            }
            // Playback starts in onPrepared once preparation finishes.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure releases the player through fail and reports an error naming the
            // track.
            fail(item);
        }
    }

    private void pause()
    {
        // Pausing while Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Pausing while buffering gives the track up.
            stop();
        }
    }

    /**
     * Releases the player and reports Stopped with an empty now-playing text. The service stops
     * itself unless it waits for a playlist; bound screens keep it alive.
     */
    private void stop()
    {
        // setState(Stopped) then broadcasts position 0, since getPosition answers -1 once the
        // player is gone.
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlaying("");
        // While waiting, the service must stay up for the awaited list to arrive.
        if (awaitedPlaylistId == null)
            stopSelf();
    }

    /**
     * Stopped is reported before ERROR, so the screens show the message and not a blank title.
     */
    private void fail(AudioItem item)
    {
        stop();
        // Falls back to the uri when the title is null or empty.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        sendError(getString(R.string.error_playing_track, title));
    }

    private void releasePlayer()
    {
        // Nulling player makes any late callback from the released MediaPlayer fail the mp !=
        // player check.
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A player replaced or released since prepareAsync is not started, and neither is a track
        // given up by pause while Preparing.
        if (mp != player || state != PlaybackState.Preparing)
            return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * advance applies the list's repeat and shuffle modes; -1 means the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        Playlist list = playlist;
        int next = (list != null) ? list.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next != -1) {
            // The player is dropped first so play's same-track check cannot fire; repeating the
            // one track would otherwise see it Playing and return without restarting.
            releasePlayer();
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        if (mp == player)
            fail(currentItem);
        return true;
    }

    /**
     * Keeps the shared playlist's playbackState in step, broadcasts the state and the position,
     * and holds the foreground with the notification only while playing.
     */
    private void setState(PlaybackState newState)
    {
        // The field and the list change before any broadcast, so receivers that call back read the
        // new state.
        state = newState;
        Playlist list = playlist;
        if (list != null)
            list.playbackState = newState;

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // Paused at 42000 ms sends 42000; Preparing or Stopped send 0.
        int position = getPosition();
        sendPosition((position != -1) ? position : 0);

        // Preparing leaves the foreground as it was, so switching tracks keeps the notification,
        // while Paused and Stopped remove it.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState != PlaybackState.Preparing)
            stopForeground(true);
    }

    /**
     * The content intent opens the screen owning the list (its id is the activity's class
     * name) with fromNotification set, so the screen does not auto-play again.
     */
    private Notification buildNotification()
    {
        // Built anew on each switch to Playing, so the title is the current track's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        Playlist list = playlist;
        if (list != null && list.id != null) {
            Intent intent = new Intent();
            // setClassName with this context resolves the id inside this app, so the id must name
            // one of its activities.
            intent.setClassName(this, list.id);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The requestCode field is read at each build.
            builder.setContentIntent(PendingIntent.getActivity(this, requestCode, intent, 0));
        }
        return builder.build();
    }

    private void sendPosition(int millis)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        broadcast(intent);
    }

    private void sendNowPlaying(String text)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /**
     * Every broadcast is local and carries CATEGORY_DEFAULT.
     */
    private void broadcast(Intent intent)
    {
        // An intent's categories must all appear in a filter for it to match, so only filters
        // listing CATEGORY_DEFAULT receive these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
