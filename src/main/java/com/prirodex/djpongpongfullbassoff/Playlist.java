/*
 * Holds a fixed list of AudioItem rows, a current row, and repeat and shuffle modes, and moves
 * through the rows in play order. Play order is row order, or a shuffled permutation kept in
 * order. advance, previous and shuffle map between rows and play positions through positionOf and
 * rowAt, all under the instance lock. PlaylistLoader saves the list and its modes as a JSON file
 * in private storage and rebuilds them from it. PlaylistBuilder assembles a new list from parallel
 * string arrays and fetches remote M3U lists over HTTP; both hold a cancel state that the main
 * thread sets while a worker thread runs them.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with its play position and modes. One instance is shared by the
 * activity, its playlist manager and AudioService, and read by the cache sync task on another
 * thread: the tracks never change after building; the position and play order change only
 * under the list's lock.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: a user's request, the end of a track, or a track that failed. */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    public enum PlaylistSource { AUTOMATIC }

    private static final String TAG = "Playlist";
    /**
     * Type name of an entry to expand, compared case-insensitively after trimming.
     */
    private static final String TYPE_M3U = "m3u";

    /** Source of the shuffled play orders; set up by {@link #checkConsistency()}. */
    private static Random random;

    String id;
    String name;
    String creator;
    String image;
    String annotation;
    String date;
    String key;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Asset sub-folder: an asset's path is folder + "/" + uri. */
    String folder = "audio";
    /**
     * These modes are set without the lock, so they are volatile to let other threads see a new
     * value.
     */
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changes after construction, which is why size, getItem and the index lookups take no
     * lock.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: order[position] = row index. Used while shuffleMode is SHUFFLE. */
    private int[] order;
    /**
     * Holds a row index, not a play position, and -1 means nothing is selected. It is written only
     * under the lock and is volatile for the readers that take no lock.
     */
    private volatile int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Starts as the identity permutation, e.g. {0, 1, 2} for three rows, so switching to
        // SHUFFLE before any shuffle() still plays in row order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * Sets up the static state the lists share (the random source behind {@link #shuffle()}) if
     * that has not happened yet.
     */
    static synchronized void checkConsistency() {
        // Created lazily under the class lock, so all lists share one Random.
        if (random == null)
            random = new Random();
    }

    /**
     * Whether the resource playlist has an entry that must be expanded over the network: an
     * "m3u" type with a list URL in the files array.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // The i < files.length test guards against a files array shorter than types, and an
            // empty file entry does not count.
            if (TYPE_M3U.equalsIgnoreCase(types[i].trim()) && i < files.length && files[i].length() > 0)
                return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key (uri) of the item at index, or null for an index out of range. */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The first row holding the same track as item, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The match rule lives in AudioItem.areSame; when a track occurs twice, the first row
            // wins.
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    /** The first row with this uri, or -1. */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no row, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Whether pause, stop and restart apply to the row: only to the current track. */
    boolean canOperateOn(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The current row, or -1 when no track is selected. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a row; an index out of range clears the selection. */
    synchronized void setCurrentIndex(int index) {
        // Example: with 3 rows, setCurrentIndex(5) leaves the selection at -1, not at 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order (row order, or the shuffled order in SHUFFLE mode).
     * ONE_TRACK stays on a completed track; ALL_TRACKS wraps from the last to the first; otherwise
     * the end of the list stops the list.
     *
     * @return the new current row, or -1 when there is no next track (the selection is kept)
     */
    synchronized int advance(AdvanceReason reason) {
        // Only COMPLETED repeats a track under ONE_TRACK. MANUAL and ERROR move on, so a failing
        // track is not replayed endlessly.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // With no selection, positionOf gives -1, so next is 0 and the first track in play order
        // starts. Example: 3 rows in SHUFFLE with order {2, 0, 1} and current row 0 give position
        // 1, then next 2, then new row order[2] = 1.
        int next = positionOf(currentIndex) + 1;
        if (next >= items.size()) {
            // The isEmpty test stops ALL_TRACKS from wrapping to position 0 of an empty list.
            // Returning before currentIndex is written keeps the last track selected.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return -1;
            next = 0;
        }
        currentIndex = rowAt(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last.
     *
     * @return the new current row, or -1 when there is no previous track (the selection is kept)
     */
    synchronized int previous() {
        // With no selection, prev is -2: ALL_TRACKS then starts at the last position and other
        // modes return -1. Example: 3 rows, sequential, current row 0, ALL_TRACKS gives prev -1,
        // which wraps to row 2.
        int prev = positionOf(currentIndex) - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return -1;
            prev = items.size() - 1;
        }
        currentIndex = rowAt(prev);
        return currentIndex;
    }

    /**
     * Draws a new play order; the rows stay where they are. The current track, if any, goes
     * first so that the rest of the order plays after it.
     */
    synchronized void shuffle() {
        checkConsistency();
        // Fisher-Yates: each slot, from the end down, swaps with a random slot at or below it, so
        // every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // In SHUFFLE mode, positionOf finds where the current row landed, and swapping it into
        // slot 0 lets advance walk the whole new order after it. Example: order {1, 2, 0} with
        // current row 0 becomes {0, 2, 1}.
        int pos = positionOf(currentIndex);
        // Position 0 needs no swap, and -1 means there is no current track.
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
    }

    /** Position of a row in the play order, -1 for none. */
    private int positionOf(int row) {
        if (!isValidIndex(row))
            return -1;
        // In SEQUENTIAL mode positions and rows coincide, so order is not consulted.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return row;
        // A linear search per call; order holds each row exactly once, since it only ever changes
        // by swaps, so the match is unique.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == row)
                return i;
        }
        return -1;
    }

    private int rowAt(int position) {
        // position must lie in 0..size-1; the bounds checks in advance and previous ensure this.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Whether other is the same playlist, possibly reloaded or re-expanded: lists are identified
     * by id. False for null.
     */
    boolean isSameAs(Playlist other) {
        // Two lists with null ids count as the same only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Whether other holds the same tracks (by uri) in the same order. False for null. */
    boolean matches(Playlist other) {
        // Comparing the sizes first keeps other.items.get(i) in range inside the loop.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            // A null-safe comparison: two null uris match, but a null against a non-null uri does
            // not.
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri))
                return false;
        }
        return true;
    }

    /**
     * Stricter than {@link #isSameAs}: the same list, the same tracks and the same current row,
     * so nothing would change by handing one over for the other.
     */
    boolean isEqual(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        // This does not override equals, so hash-based collections and List.contains never use it.
        return isSameAs(other) && matches(other) && currentIndex == other.currentIndex;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. Loading runs on the
     * managers' worker thread while the main thread may set {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written from the main thread reaches the reading loop
         * between lines.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in epoch milliseconds. */
        long timestamp;

        private Playlist playlist;
        /**
         * Set only after a successful parse, so read sees either the last good file or nothing.
         */
        private JSONObject json;

        /** A loader for {@link #load}. */
        PlaylistLoader() {
        }

        /** A loader that writes p with {@link #save}. */
        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load ended without an exception but gave no readable playlist. */
        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // After a cancel, load does nothing and returns normally; callers tell this case apart
            // with isCancelled.
            if (!enter(LoaderState.READING))
                return;
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    // Cancellation is checked before each line, so a cancel stops the read at the
                    // next line; the finally still closes the file.
                    while (state != LoaderState.CANCELLED && (line = in.readLine()) != null)
                        text.append(line).append('\n');
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Any I/O failure, a missing file included, marks the loader FAILED before the
                // exception is passed on.
                leave(LoaderState.FAILED);
                throw e;
            }
            // A cancelled load leaves its partial text unparsed and keeps json from any earlier
            // load.
            if (isCancelled())
                return;
            try {
                JSONObject parsed = new JSONObject(text.toString());
                // A file without a numeric timestamp is rejected as not a saved playlist, and json
                // is assigned only after this succeeds.
                timestamp = parsed.getLong("timestamp");
                json = parsed;
                leave(LoaderState.DONE);
            } catch (JSONException e) {
                Log.w(TAG, "not a saved playlist: " + filename, e);
                leave(LoaderState.FAILED);
            }
        }

        /** The playlist of the file last loaded. */
        Playlist read(Context context) throws IOException {
            if (json == null)
                throw new IOException("no playlist loaded");
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required and throw if absent, while the other text fields
                    // fall back. save stores types in lowercase, so they are uppercased with
                    // Locale.US to match the enum names whatever the device locale.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""),
                            t.optString("description", ""), PlayerType.valueOf(t.getString("type").toUpperCase(Locale.US)));
                    // put with a null value leaves the key out, so a field that was null when
                    // saved comes back as the null fallback here.
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // A missing folder or mode keeps the constructor's default. An unknown enum name
                // throws IllegalArgumentException, which is turned into an IOException below.
                p.folder = json.optString("folder", p.folder);
                p.creator = json.optString("creator", null);
                p.image = json.optString("image", null);
                p.annotation = json.optString("annotation", null);
                p.date = json.optString("date", null);
                p.key = json.optString("key", null);
                p.source = PlaylistSource.valueOf(json.optString("source", p.source.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
                return p;
            } catch (JSONException e) {
                throw new IOException("bad playlist file", e);
            } catch (IllegalArgumentException e) {
                throw new IOException("bad playlist file", e);
            }
        }

        /** Writes the wrapped playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            // Unlike load, a cancelled save throws, so a caller cannot mistake it for a written
            // file.
            if (!enter(LoaderState.WRITING))
                throw new IOException("save cancelled");
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // playlist.items is read without the list's lock; it never changes after
                // construction.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.mediaType.name().toLowerCase(Locale.US))
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                // The whole text is encoded before the file is opened, so an encoding failure
                // leaves the existing file untouched.
                text = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("creator", playlist.creator)
                        .put("image", playlist.image)
                        .put("annotation", playlist.annotation)
                        .put("date", playlist.date)
                        .put("key", playlist.key)
                        .put("source", playlist.source.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks)
                        .toString();
            } catch (JSONException e) {
                leave(LoaderState.FAILED);
                throw new IOException("cannot encode playlist", e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
            // them.
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(text);
            } finally {
                out.close();
            }
            leave(LoaderState.DONE);
        }

        /** Enters a busy state unless cancelled already. */
        private synchronized boolean enter(LoaderState busy) {
            // enter and leave share the loader's lock, and neither one ever replaces CANCELLED.
            if (state == LoaderState.CANCELLED)
                return false;
            state = busy;
            return true;
        }

        /** Leaves the busy state; a cancel that came meanwhile stands. */
        private synchronized void leave(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }
    }

    /**
     * Builds a playlist from parallel track arrays. {@link #addTracks} may fetch remote M3U lists
     * and runs on the managers' worker thread; {@link #cancel()} comes from the main thread.
     */
    public static class PlaylistBuilder {

        /**
         * Applies both to connecting and to each read during an M3U fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        String key;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String id;
        String name;
        String creator;
        String image;
        String annotation;
        String date;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that the worker's loops see a cancel from the main thread without taking a
         * lock.
         */
        private volatile boolean cancelled = false;
        private volatile boolean running = false;
        private volatile boolean finished = false;
        private boolean failed = false;

        /** A builder whose list is identified by the context's class name. */
        PlaylistBuilder(Context context) {
            // Two builders made from the same activity class give lists with equal ids, which
            // isSameAs treats as one list.
            id = context.getClass().getName();
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string arrays, without network access: entries of type
         * "m3u" are skipped. Fields already set are kept.
         */
        PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // titles, descriptions and types must be at least as long as files, since only files
            // sets the count.
            for (int i = 0; i < files.length; i++) {
                if (!TYPE_M3U.equalsIgnoreCase(types[i].trim()))
                    addTrack(files[i], titles[i], descriptions[i], types[i]);
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays. An "m3u" entry is expanded: its file is the
         * URL of a remote list, and each URL in it becomes a "stream" track. A fetch that fails
         * makes {@link #build()} return null.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The loop stops after a cancel or the first failed fetch. Tracks added so far stay,
            // but build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                if (TYPE_M3U.equalsIgnoreCase(types[i].trim())) {
                    try {
                        addListTracks(files[i]);
                    } catch (IOException e) {
                        Log.w(TAG, "cannot fetch " + files[i], e);
                        // The failure is logged and kept as a flag rather than thrown, so the
                        // caller learns of it when build returns null.
                        failed = true;
                    }
                } else {
                    addTrack(files[i], titles[i], descriptions[i], types[i]);
                }
            }
            return this;
        }

        /** The playlist, empty if no track was added; null if cancelled or a fetch failed. */
        Playlist build() {
            // The flags change even on the null paths, so isPending stays false after any build.
            running = false;
            finished = true;
            if (cancelled || failed)
                return null;
            // tracks is copied, so a later addTracks on this builder cannot change a built list.
            // folder is not set here and keeps the default "audio".
            Playlist p = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
            p.key = key;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.creator = creator;
            p.image = image;
            p.annotation = annotation;
            p.date = date;
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** Created but not yet adding tracks or built. */
        boolean isPending() {
            // A cancelled builder is never pending, even if addTracks never ran.
            return !running && !finished && !cancelled;
        }

        private void addTrack(String file, String title, String description, String type) {
            // Type names are trimmed and uppercased, so " stream " maps to STREAM. An unknown name
            // throws IllegalArgumentException, which addTracks does not catch.
            tracks.add(new AudioItem(file, title, description, PlayerType.valueOf(type.trim().toUpperCase(Locale.US))));
        }

        /** Fetches an M3U list; '#' lines and blank lines are skipped. Stops between lines on cancel. */
        private void addListTracks(String listUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while (!cancelled && (line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#"))
                            tracks.add(new AudioItem(line, titleOf(line), "", PlayerType.STREAM));
                    }
                } finally {
                    in.close();
                }
            } finally {
                // disconnect runs even when opening the stream or reading from it fails.
                connection.disconnect();
            }
        }

        /** The URL's last path segment without its extension, e.g. "song" for ".../song.mp3". */
        private static String titleOf(String url) {
            String segment = Uri.parse(url).getLastPathSegment();
            if (segment == null)
                return url;
            int dot = segment.lastIndexOf('.');
            // Requiring dot > 0 keeps a name that only starts with a dot, such as ".mp3", whole;
            // "a.b.mp3" becomes "a.b".
            return dot > 0 ? segment.substring(0, dot) : segment;
        }
    }
}
