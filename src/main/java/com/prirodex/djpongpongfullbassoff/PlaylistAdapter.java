/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the item at the row's position and
 * compares that position with the playlist's current index. The current row gets a bold title and
 * the playback-state text, and a streamable item adds its cache state from the AudioCacheService
 * map for AudioService.CACHE_FILE. The adapter holds one playlist reference, which setPlaylist
 * replaces. Taps and context-menu creation go from the view holder to the two listeners with the
 * holder's adapter position.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, inflated from the screen's row layout (views
 * track_row_title and track_row_state). The current track's title is bold and its row names the
 * playback state; a remote file's row names its cache state, unless it has none. A tap reports the row to
 * the TrackClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told of a tap on a row, with the row's position (negative for a row no longer in the list).
     */
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    /**
     * Fills the context menu of a long-pressed row; the menu items' selections reach the activity's
     * onContextItemSelected().
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Used both to inflate rows and to read the state strings, so it must stay valid for the
     * adapter's lifetime.
     */
    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItem and getItemCount then act as for an empty list, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swaps the list shown and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-row change is worked out, so every visible row is rebound against the new list.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null when there is no track there.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the layout's params resolve against it.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Example: with current index 2, only the row at position 2 is bold and starts with
        // playback text; every other row starts with an empty state.
        boolean current = (position == playlist.getCurrentIndex());

        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String state = current ? playbackStateText(playlist.playbackState) : "";
        // Looked up on every bind, so a row shows the cache state as it was at its last bind and
        // changes on screen only when it is rebound.
        AudioCacheMap map = AudioCacheService.getCache(AudioService.CACHE_FILE);
        // Only remote files are cached.
        if (map != null && item.isStreamable()) {
            CacheItem.CacheState cacheState = map.getStatus(item.uri);
            if (cacheState != CacheItem.CacheState.NONE) {
                String cacheText = cacheStateText(cacheState);
                // Example: the current track, playing and downloaded, shows the
                // track_state_playing text, a comma and a space, then the cache_state_downloaded
                // text; any other row shows the cache text alone.
                state = (state.length() > 0) ? state + ", " + cacheText : cacheText;
            }
        }

        holder.state.setText(state);
        // GONE rather than INVISIBLE, so a row with no state shrinks to its title.
        holder.state.setVisibility((state.length() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Any state other than the three named, including a stopped one, falls to the stopped text.
     */
    private String playbackStateText(AudioService.PlaybackState state) {
        switch (state) {
        case Preparing:
            return context.getString(R.string.track_state_preparing);
        case Playing:
            return context.getString(R.string.track_state_playing);
        case Paused:
            return context.getString(R.string.track_state_paused);
        default:
            return context.getString(R.string.track_state_stopped);
        }
    }

    /**
     * NONE never reaches here because the caller filters it out; a state not listed falls to the
     * paused text.
     */
    private String cacheStateText(CacheItem.CacheState state) {
        switch (state) {
        case QUEUED:
            return context.getString(R.string.cache_state_queued);
        case DOWNLOADING:
            return context.getString(R.string.cache_state_downloading);
        case DOWNLOADED:
            return context.getString(R.string.cache_state_downloaded);
        case READY:
            return context.getString(R.string.cache_state_ready);
        case CANCELLED:
            return context.getString(R.string.cache_state_cancelled);
        case ERROR:
            return context.getString(R.string.cache_state_error);
        case PLAYING:
            return context.getString(R.string.cache_state_playing);
        case STREAMING:
            return context.getString(R.string.cache_state_streaming);
        case STOPPED:
            return context.getString(R.string.cache_state_stopped);
        default:
            return context.getString(R.string.cache_state_paused);
        }
    }

    /**
     * One row; tap and long press report the row's current adapter position.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            // Both ids must exist in the layout given to the constructor; otherwise the field is
            // null and binding fails on setText.
            title = row.findViewById(R.id.track_row_title);
            state = row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so it follows moves; it is
            // RecyclerView.NO_POSITION for a row that has just been removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Called by the framework when a long press opens the menu, so the position reflects
            // the list at that moment.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
