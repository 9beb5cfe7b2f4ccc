/*
 * onCreate restores the track-info state, then either starts a playlist load or follows one
 * already running. onStart binds AudioService and registers for the manager's broadcasts, and
 * onStop undoes both. Track info moves through two dialogs: showing dialog 3 makes onPrepareDialog
 * start a lookup chosen by the pending item's kind. The lookup's callback, or showTrackInfo, then
 * fills the trackInfo fields and shows dialog 2, and bindTrackInfoViews puts those fields on
 * screen. The fields are package-visible so the callbacks can write them, and onSaveInstanceState
 * keeps them across recreation.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Track list for the playlist of the Audio625751 resource arrays. The list is loaded, or expanded
 * and saved, by Audio625751_PlaylistManager, which hands it back through its static slot and a
 * broadcast. A tap plays the track through AudioService; a row's context menu shows its track
 * info, looked up by a metadata task whose result comes back through the Audio625751_ callbacks
 * (StreamInfoCallback, FileInfoCallback, ItemInfoFallback, InfoFailureToast).
 */
public class Audio625751
        extends AndromoActivity
        implements
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for showDialog(); onCreateDialog() and onPrepareDialog() switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_METADATA = 3;

    /**
     * Context menu group of the track-info entry; the item id carries the track position.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The file the load request reads a saved list from and the expansion writes its result to.
     */
    private static final String PLAYLIST_FILE = "Audio625751_playlist.json";
    /**
     * Prefix shared by every extra key sent to the manager.
     */
    private static final String EXTRA = "com.prirodex.djpongpongfullbassoff.PlaylistManager.extra.";
    /**
     * Sent with the load request as its maximum age: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L; // 1 day

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the two must use the
     * same strings.
     */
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

    /**
     * The track-info dialog's sections, each a heading, a line and a text shown or hidden
     * together: artist, album, year, shoutcast, description.
     */
    private static final int[][] TRACK_INFO_SECTIONS = {
        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text},
    };

    /**
     * Static, so one helper serves every instance; it holds no fields.
     */
    private static AndromoActivity.ThemeHelper sharedActivityHelper = new AndromoActivity.ThemeHelper();

    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service is reached through the binder's serviceRef rather than from the
                // binder itself.
                LocalBinder binder = (LocalBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared here; audioService keeps its reference until
                // onDestroy.
                serviceBound = false;
            }
        };
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared on unbind, so onStart does not bind again while a
     * connection is still pending.
     */
    private boolean bindRequested;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * A refresh request made before the options menu existed; startRefreshAnimation sets it and
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshing;
    /**
     * Created on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * The item the wait dialog is fetching info for; onPrepareDialog reads it when dialog 3 is
     * shown.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of a stream whose status page failed before; a live item with this uri skips the remote
     * lookup. Volatile, so a write from another thread is seen by onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Texts for dialog 2; a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2's scroll offset: saved on recreation, reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be up; bindTrackInfoViews does nothing without it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the most recently built dialog 2, replaced each time that dialog is created.
     */
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and toolbar, so the findViewById calls below find their
        // views.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625751_activity_title);

        // This screen has no music controls: the stub stays uninflated.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setVisibility(View.GONE);
        }

        // The list's own size does not depend on its content, so adapter changes do not relayout
        // the RecyclerView itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restored in onCreate, before managed dialogs are restored, so onPrepareDialog and
        // bindTrackInfoViews see the saved fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_INFO_DIALOG_SHOWING);
            lastBadHtml = savedInstanceState.getString(STATE_INFO_DIALOG_LAST_BAD_HTML);
            // A lookup in flight is not kept; when dialog 3 is restored, onPrepareDialog starts a
            // new one for this item.
            pendingTrackItem = savedInstanceState.getParcelable(STATE_INFO_DIALOG_DOWNLOAD_ITEM);
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_DIALOG_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_DIALOG_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_DIALOG_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_DIALOG_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_DIALOG_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DIALOG_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_DIALOG_SCROLL_Y, 0);
        }

        // A load or expansion still running from an earlier instance broadcasts to this one.
        if (!Audio625751_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's answer to this load arrives as a broadcast handled by
            // PlaylistManagerReceiver.
            Intent intent = Audio625751_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLIS);
            startService(intent);
        } else if (Audio625751_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both flags are checked because serviceBound turns true only when onServiceConnected
        // arrives, after bindService has returned.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.prirodex.djpongpongfullbassoff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered per start and unregistered in onStop, so broadcasts sent while the screen is
        // stopped do not reach it.
        if (playlistManagerReceiver == null) {
            String prefix = Audio625751_PlaylistManager.getPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a connected binding is undone; a bind still pending stays marked in bindRequested,
        // so onStart does not request it again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nothing in onStart restarts the spinner, so it stays off when the screen returns while
        // an expansion runs.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata task still running could otherwise report to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Cleared last, after onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when set; onCreate's getParcelable then yields null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_INFO_DIALOG_DOWNLOAD_ITEM, pendingTrackItem);
        }

        savedInstanceState.putString(STATE_INFO_DIALOG_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_INFO_DIALOG_SHOWING, showingTrackInfo);
        savedInstanceState.putString(STATE_INFO_DIALOG_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_INFO_DIALOG_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_INFO_DIALOG_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_INFO_DIALOG_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_INFO_DIALOG_DESCRIPTION, trackInfoDescription);

        // The dialog reopens where it was scrolled to.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Read from the live ScrollView; otherwise the last restored or reset offset is saved.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        savedInstanceState.putInt(STATE_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
    }

    /**
     * Builds an empty list with this screen's key and id and has the manager fill it from the
     * resource arrays, expanding the entries that name a remote list, and save the result.
     */
    private void expandPlaylist() {
        // Explicit intent to the manager service, with the EXPAND action under the manager's
        // prefix.
        Intent intent = new Intent(Audio625751_PlaylistManager.getPrefix() + "action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio625751_PlaylistManager.class);

        Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
        bldr.key = "Audio625751/playlist_2";
        bldr.source = Playlist.PlaylistSource.AUTOMATIC;
        // Published before startService, which only queues the intent, so the list is in place
        // when the manager handles it.
        Audio625751_PlaylistManager.setCurrentPlaylist(bldr.build());

        // Resource ids are passed, not the array contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625751_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625751_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625751_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625751_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or ERROR comes back, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, then only swaps its playlist.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter == null) {
            // The activity serves as the context and as both listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio625751));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Makes the track current and has the service play it from this list. Nothing plays before
     * the service is bound.
     */
    private void playTrackAt(int trackIndex) {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Without an adapter or an item at that position, nothing plays.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            // The index is set before the list goes to the service, so the service gets a list
            // already pointing at this track; the same index also travels in the intent.
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prirodex.djpongpongfullbassoff.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Rebinds every row after the play request.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a stale or removed row, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO && playlist != null) {
            AudioItem trackItem = playlist.getItem(item.getItemId());

            if (trackItem != null) {
                // Stored before showDialog, because onPrepareDialog reads pendingTrackItem to
                // start the lookup.
                pendingTrackItem = trackItem;
                showDialog(DIALOG_WAIT_FOR_METADATA);
            }
            // The selection is consumed even when the position no longer has an item.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only the refresh item is handled here; the menu's other items are removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Walks backwards so a removal does not shift the indices still to visit: with items [a,
        // refresh, b], i=2 removes b, i=1 keeps refresh, i=0 removes a.
        for (int i = menu.size() - 1; i >= 0; i--) {
            int id = menu.getItem(i).getItemId();
            if (id != R.id.refresh) {
                menu.removeItem(id);
            }
        }

        // A refresh requested before the menu existed starts here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshing) {
            startRefreshAnimation();
        }

        // false asks for no base items; the base returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a menu item yet, the request is remembered in refreshing and replayed by
     * onCreateOptionsMenu().
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The request has been shown, so nothing is left pending.
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops a request still waiting for the menu.
        refreshing = false;
    }

    /**
     * Dialogs are removed after use, so each showDialog() builds a fresh one. Cancelling the wait
     * dialog cancels the running lookup, whose result is then never shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_WAIT_FOR_METADATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the lookup reports no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                        }
                        // Cleared so it is not saved with the state; removeDialog drops the
                        // dialog, so the next request builds a new one.
                        pendingTrackItem = null;
                        removeDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                });
            return progressDialog;

        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView so bindTrackInfoViews, clearTrackInfoViews and
            // onSaveInstanceState can reach the dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear the flag, so the dialog is saved as
                            // closed and bindTrackInfoViews stops binding.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the track-info fields; dialog 3 starts the lookup for the pending item. A live
     * stream's status page is fetched unless the stream's page was found bad before; an asset's or
     * a remote file's tags are read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs on every show, so a reused dialog picks up the current fields.
            bindTrackInfoViews();

        } else if (id == DIALOG_WAIT_FOR_METADATA) {
            AudioItem item = pendingTrackItem;

            // No pending item, as when dialog 3 is restored after the item was cleared: report
            // failure instead of looking anything up.
            if (item == null) {
                // Posted, not run now, because the runnable removes dialog 3 while it is still
                // being shown.
                handler.post(new Audio625751_InfoFailureToast(this));
            } else if (item.mediaType.isLive()) {
                // A stream whose page failed before skips the fetch and shows only the item's own
                // fields.
                if (!item.uri.equals(lastBadHtml)) {
                    RemoteMetadataTask task = new RemoteMetadataTask(new Audio625751_StreamInfoCallback(this, item));
                    // Stored before execute so the wait dialog's cancel can reach it.
                    currentTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(new Audio625751_ItemInfoFallback(this, item));
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new Audio625751_FileInfoCallback(this, item));
                currentTask = task;

                try {
                    // The asset path uses the playlist's folder, or null when there is no
                    // playlist; openFd throws IOException when the asset is missing or cannot be
                    // opened as a descriptor.
                    task.execute(getAssets().openFd(item.getAssetPath((playlist != null) ? playlist.folder : null)));
                } catch (IOException e) {
                    // No task runs, so the task and the item are dropped before the failure is
                    // reported.
                    currentTask = null;
                    pendingTrackItem = null;
                    handler.post(new Audio625751_InfoFailureToast(this));
                }
            } else {
                // Any other item has its tags read from its uri.
                StreamMetadataTask task = new StreamMetadataTask(new Audio625751_FileInfoCallback(this, item));
                currentTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a live stream's status: the title gains the stream's song title, and the shoutcast
     * section the listener figures. A null result (the lookup failed) shows the item alone. Runs
     * through the handler, so it works from any thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_METADATA);
                    // resetTrackInfo also clears currentTask and pendingTrackItem, ending the
                    // lookup that produced this result.
                    resetTrackInfo();

                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    // empty() is compared by reference, so only that very instance counts as no
                    // data.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a stream name, the title becomes item title, a blank line, then the
                        // name: "Radio" and "Song" give "Radio\n\nSong" where the separator is
                        // "\n".
                        if (result.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getStreamName();
                        }

                        // Any nonzero online value reads as online.
                        int resId = ((result.online != 0) ?
                                     R.string.metadata_status_online :
                                     R.string.metadata_status_offline);
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, max, bitrate.
                        trackInfoShoutcast = getString(resId) + newline +
                            getString(R.string.metadata_current_listeners,
                                      result.currentListeners, result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info opens at the top.
                    prepareTrackInfoDialog();
                    // Set before showDialog so the bind in onPrepareDialog does not return early.
                    showingTrackInfo = true;
                    // Blanks an older dialog's texts before showDialog reuses it.
                    clearTrackInfoViews();
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    /**
     * Ends the lookup and empties the six track-info fields.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * New info always opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Blanks the texts of a dialog kept from an earlier track, so none shows before
     * onPrepareDialog() binds the new fields.
     */
    void clearTrackInfoViews() {
        if (trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText("");
            // section[2] is each section's text view; headings and lines are left for
            // bindTrackInfoViews to show or hide.
            for (int[] section : TRACK_INFO_SECTIONS) {
                ((TextView)trackInfoView.findViewById(section[2])).setText("");
            }
        }
    }

    /**
     * Binds the fields into the dialog; each section is hidden when its text is null or empty.
     */
    private void bindTrackInfoViews() {
        // Without the flag or the view there is no open dialog to bind into.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }

        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
            trackInfoTitle :
            getString(R.string.track_has_no_title));

        // texts[i] pairs with TRACK_INFO_SECTIONS[i], so both must list the sections in the same
        // order; with a year of "" the year heading, line and text all become GONE.
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                          trackInfoDescription};
        for (int i = 0; i < TRACK_INFO_SECTIONS.length; i++) {
            boolean shown = (texts[i] != null) && (texts[i].length() > 0);
            int visibility = shown ? View.VISIBLE : View.GONE;
            trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][0]).setVisibility(visibility);
            trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][1]).setVisibility(visibility);
            TextView textView = trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2]);
            textView.setVisibility(visibility);
            // A hidden text is blanked too, so no earlier value lingers in it.
            textView.setText(shown ? texts[i] : "");
        }

        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        // Posted: the texts were just set and the view is not laid out yet.
        scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // trackInfoScrollY is read when this runs, after layout, not when it was
                    // posted.
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the manifest theme's name contains "material", in any case.
        return sharedActivityHelper.hasTheme(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The views found by id in onCreate come from this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Follows the manager: a loaded or expanded list replaces the shown one; no saved list (or a
     * stale one) starts an expansion; an error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are rebuilt from the manager's prefix and must match the ones registered in
            // onStart.
            String prefix = Audio625751_PlaylistManager.getPrefix() + "broadcast.";

            if ((prefix + "PLAYLIST_LOADED").equals(action) ||
                (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = Audio625751_PlaylistManager.getCurrentPlaylist();
                // A null list leaves the one already shown in place.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshAdapter();
                }
                // A plain load never started the spinner, so only an expansion stops it.
                if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                    stopRefreshAnimation();
                }

            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list to show: expand from the resource arrays, which also saves the
                // result to PLAYLIST_FILE.
                expandPlaylist();

            } else if ((prefix + "ERROR").equals(action)) {
                stopRefreshAnimation();
            }
        }
    }
}
