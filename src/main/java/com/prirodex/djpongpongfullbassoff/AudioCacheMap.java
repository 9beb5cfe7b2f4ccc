/*
 * Keeps the in-memory record of cached tracks for one cache file and enforces its capacity. Every
 * mutator finds or adds the item under the lock, changes it, then calls trim to remove entries
 * past capacity. Status changes and evicted files are handled after the lock is released, through
 * notifyStatus and deleteFiles. Readers return copies or plain values. snapshot feeds writeTo and
 * mergeFrom, and readFrom reads back what writeTo wrote.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Map from item key (the track uri) to its CacheItem. Maps are shared through
 * AudioCacheService's static registry and touched from the main thread and from the loader,
 * saver and updater threads, so every access is synchronized. Listeners are called outside the
 * lock.
 *
 * Beyond capacity the entry with the highest priority number goes first, the least recently
 * touched among equals; a downloaded file of an evicted entry is deleted and reported to
 * fileListener.
 */
public class AudioCacheMap
{
    /** Reports a file this map deleted: the item key, the file path and whether it went. */
    public interface CacheFileListener
    {
        void onFileDeleted(String uri, String path, boolean successful);
    }

    /** Shared placeholder with capacity 0: it never keeps an entry, so it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Version tag at the start of a cache file. */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile because they may be set from any thread and are read outside the lock by
     * notifyStatus and deleteFiles.
     */
    public volatile AudioCacheStatusListener statusListener;
    public volatile CacheFileListener fileListener;

    /**
     * Maximum entry count. trim enforces it after every change, but readFrom fills the map without
     * trimming.
     */
    private final int capacity;
    // insertion order = touch order: setPriority moves an entry to the end
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Calls no listener and needs no Context or I/O; statusListener starts null.
     */
    public AudioCacheMap(int capacity, CacheFileListener fileListener)
    {
        this.capacity = capacity;
        this.fileListener = fileListener;
    }

    /**
     * The cache directory: "audio_cache" in the app's files directory once
     * ConnectivityChecker knows the app context, else under java.io.tmpdir.
     */
    public String getDirectory()
    {
        Context context = ConnectivityChecker.getContext();
        if (context != null)
            return new File(context.getFilesDir(), "audio_cache").getPath();
        return System.getProperty("java.io.tmpdir") + "/audio_cache";
    }

    /**
     * A path inside getDirectory() for key: its last path segment, made file-name safe, with the
     * key's hash added before the extension so that distinct uris get distinct files. For example
     * "http://host/files/a b.wav" gives ".../audio_cache/a_b_1f2e3d4c.wav".
     */
    public String makePath(String key)
    {
        String name = key;
        int end = name.length();
        int q = name.indexOf('?');
        if (q >= 0)
            end = q;
        int h = name.indexOf('#');
        if (h >= 0 && h < end)
            end = h;
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the name, so ".wav" gets no extension split and stays
        // whole.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // A key ending in '/' leaves nothing here, so the name falls back to "audio".
        if (name.length() == 0)
            name = "audio";

        // The hash covers the whole key, query included. %08x prints a negative hashCode as its
        // eight two's-complement hex digits.
        String hash = String.format(Locale.US, "%08x", key.hashCode());
        return new File(getDirectory(), name + "_" + hash + extension).getPath();
    }

    public boolean contains(String key)
    {
        if (key == null)
            return false;
        synchronized (this) {
            return items.containsKey(key);
        }
    }

    /** A copy of the record, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /** The stored item's key for a uri or for its cached file's path, "" when unknown. */
    public synchronized String getKey(String fileUri)
    {
        if (fileUri == null)
            return "";
        if (items.containsKey(fileUri))
            return fileUri;
        for (CacheItem item : items.values()) {
            if (item.path.length() > 0 &&
                    (fileUri.equals(item.path) || fileUri.equals("file://" + item.path)))
                return item.fileName;
        }
        return "";
    }

    /** NONE for an unknown key. */
    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** false for an unknown key. */
    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.pinned;
    }

    /** The path of key's downloaded copy while that file exists, else null. */
    public String getDownloadedPath(String key)
    {
        if (!isDownloaded(key))
            return null;
        // The file check runs outside the lock on the path getPath returned, so a flagged item
        // whose file was removed on disk gives null.
        String path = getPath(key);
        return new File(path).exists() ? path : null;
    }

    /** Never null: "" for an unknown key or an item without a path. */
    public synchronized String getPath(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.path : "";
    }

    /**
     * Sets the state, adding the item when it is new. statusListener hears of it when the state
     * differs from the stored one or the item is new.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        boolean changed;
        List<CacheItem> evicted;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            // On the capacity-0 EMPTY map, the item is added and trimmed away in the same step.
            // changed is still true, so the listener hears of it.
            changed = isNew || item.state != state;
            item.state = state;
            evicted = trim();
        }
        // The listener and file deletion run after the lock is released, so listener work or disk
        // I/O never blocks other threads using this map.
        if (changed)
            notifyStatus(key, state);
        deleteFiles(evicted);
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.CacheState status)
    {
        // Priority is set first, so the item already sits at the recent end when setStatus trims.
        setPriority(key, priority);
        setStatus(key, status);
    }

    /** Sets the priority and moves the item to the most recently touched end. */
    public void setPriority(String key, int priority)
    {
        List<CacheItem> evicted;
        synchronized (this) {
            CacheItem item = obtain(key);
            // LinkedHashMap keeps an existing key's position on put, so the remove is what moves
            // the entry to the end. Priority is set before trim so eviction sees the new value.
            items.remove(key);
            items.put(key, item);
            item.priority = priority;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /** Sets the downloaded flag (CacheItem.pinned), adding the item when it is new. */
    public void setDownloaded(String key, boolean downloaded)
    {
        List<CacheItem> evicted;
        synchronized (this) {
            obtain(key).pinned = downloaded;
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /** Stores the item's file path, adding the item when it is new. */
    public void setPath(String key, String path)
    {
        List<CacheItem> evicted;
        synchronized (this) {
            obtain(key).path = (path != null) ? path : "";
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * Copies every entry of other into this map; on a key both hold, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The snapshot is taken under other's lock before this map's lock is held, so two maps are
        // never locked at once, even when a.mergeFrom(b) and b.mergeFrom(a) run together. The
        // copies also keep later changes to other out of this map.
        List<CacheItem> copies = other.snapshot();
        List<CacheItem> evicted;
        synchronized (this) {
            for (CacheItem item : copies) {
                // Remove then put moves each merged entry to the recent end, in other's order.
                items.remove(item.fileName);
                items.put(item.fileName, item);
            }
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * Writes every record in a versioned binary form that readFrom reads back. The stream is
     * flushed, not closed.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // Copying under the lock lets the stream writes happen without holding it.
        List<CacheItem> copies = snapshot();
        // The wrapper is flushed but not closed, because closing it would close out. writeUTF
        // throws UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(copies.size());
        for (CacheItem item : copies) {
            data.writeUTF(item.fileName);
            data.writeUTF(item.path);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.priority);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map of the default capacity, without listeners.
     * Throws IOException for data in another form.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException
    {
        // BufferedInputStream reads ahead, so bytes after the map in the stream are consumed too.
        // Data cut short ends in an EOFException from the next read.
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_VERSION)
            throw new IOException("unknown cache file version");

        // Entries go straight into items with no trim, so a file holding more than capacity loads
        // in full until the next change trims it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A zero or negative count gives an empty map. A repeated key keeps its first position but
        // takes the later record.
        int count = data.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = new CacheItem(data.readUTF());
            item.path = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown cache state", e);
            }
            item.pinned = data.readBoolean();
            item.priority = data.readInt();
            map.items.put(item.fileName, item);
        }
        return map;
    }

    private synchronized List<CacheItem> snapshot()
    {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
            copies.add(new CacheItem(item));
        return copies;
    }

    // caller holds the lock
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    // caller holds the lock; removes entries beyond capacity and returns them
    private List<CacheItem> trim()
    {
        // Worked example, capacity 2 with A(priority 1), B(3), C(3) in touch order. The scan picks
        // B over A since 3 > 1, then keeps B over C since 3 > 3 is false, so B goes. Pinned
        // entries are evicted like any other, and the result is null when nothing was removed.
        List<CacheItem> evicted = null;
        while (items.size() > capacity) {
            CacheItem victim = null;
            for (CacheItem item : items.values()) {
                if (victim == null || item.priority > victim.priority)
                    victim = item;
            }
            items.remove(victim.fileName);
            if (evicted == null)
                evicted = new ArrayList<>();
            evicted.add(victim);
        }
        return evicted;
    }

    private void notifyStatus(String key, CacheItem.CacheState state)
    {
        // The field is read once into a local, so a concurrent change to null between the check
        // and the call cannot matter.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    // deletes the downloaded files of evicted entries and reports each to fileListener
    private void deleteFiles(List<CacheItem> evicted)
    {
        if (evicted == null)
            return;
        for (CacheItem item : evicted) {
            // Only pinned items with a path have their file deleted. A missing file is skipped
            // without telling the listener, while a failed delete is reported with false.
            if (!item.pinned || item.path.length() == 0)
                continue;
            File file = new File(item.path);
            if (!file.exists())
                continue;
            boolean deleted = file.delete();
            CacheFileListener listener = fileListener;
            if (listener != null)
                listener.onFileDeleted(item.fileName, item.path, deleted);
        }
    }
}
