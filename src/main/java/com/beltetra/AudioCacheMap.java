/*
 * Holds the cache items of one index in memory, maps each URI to a file name in one cache
 * directory, and converts the map to and from its JSON index file. The setters create missing
 * items and report state changes to statusListener, while merge reports deleted files to
 * deleteListener. readFrom and writeTo are the only file I/O and are called from the loader, saver
 * and updater services.
 */
package com.beltetra;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One audio cache index: the cache items by URI. Item files live in one cache directory and an
 * item keeps only its file's name. The index is stored as a JSON object in the app's files
 * directory, one member per URI. Items are held in a concurrent map, because the saver and the
 * updater read a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    /**
     * Told of the outcome of a file deletion made by this map.
     */
    public interface DeleteListener {
        void onDelete(String key, String filename, boolean deleted);
    }

    /**
     * Shared map standing for "no cache"; nothing may attach listeners to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Package-private with no setter in this class; when it is null, no state reports are sent.
     */
    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * A ConcurrentHashMap accepts no null keys or values, so every key passed in must be non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Folds the other map's items into this one; on the same key the other map's item wins. A
     * replaced item's file, when the winner has another one, is deleted and the outcome reported
     * to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // A file is deleted only when the old item had one and the new item points elsewhere;
            // for example, if both name 1a2b3c4d.mp3 the file is kept, because the winner still
            // uses it.
            if (replaced != null && replaced.fileName.length() > 0 && !replaced.fileName.equals(entry.getValue().fileName)) {
                String path = new File(getDirectory(), replaced.fileName).getPath();
                // delete() returns false instead of throwing when the file is already gone, and
                // that outcome is passed on to the listener.
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), path, deleted);
                }
            }
        }
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item has a file entry, whether or not the file still exists.
     */
    public boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // An empty fileName counts as no file.
        return item != null && item.fileName.length() > 0;
    }

    /**
     * A missing item is returned as an empty one, never null.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not added to the map; only the setters create items.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The setters add the item when the key has none.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        // The state is stored before the listener is called, so a listener that reads
        // getStatus(key) sees the new value.
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Full path of a key's file, or of a file name (as CacheItem.fileName holds) when no item has
     * that key, in the cache directory. An item with no file gives "".
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // For example, getPath("1a2b3c4d.mp3") with no such key gives the cache directory plus
        // 1a2b3c4d.mp3, and getPath("") gives "".
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * path must lie in the cache directory: only its file name is kept.
     */
    public void setPath(String key, String path) {
        // For example, a path ending in AudioCache/1a2b3c4d.mp3 is stored as 1a2b3c4d.mp3, and
        // getPath later rebuilds the full path from getDirectory().
        item(key).fileName = new File(path).getName();
    }

    /**
     * The path a key's file gets in the cache directory: the hex hash of the URI with the
     * extension of its last path segment, so the same URI always gets the same path.
     */
    public String createPath(String key) {
        // getLastPathSegment() is null for a URI with no path, which gives no extension.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // %08x pads to eight hex digits and prints a negative hashCode as its unsigned value, so a
        // hash of -1 gives ffffffff.
        return new File(getDirectory(), String.format("%08x", key.hashCode()) + extension).getPath();
    }

    /**
     * The app's folder on external storage, which needs no storage permission from Android 4.4.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.beltetra/files/AudioCache").getPath();
    }

    /**
     * Get-or-create used by every setter; a new item starts with CacheItem's defaults.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads an index file of the app's files directory into a new map with no listeners. A missing
     * file throws FileNotFoundException; a file that is not an index throws IOException.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing; openFileInput throws
        // FileNotFoundException for a missing file, and it propagates unchanged.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each member must be an object with fileName, complete, state and progress; a
                // missing field or one of the wrong type throws JSONException.
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("fileName");
                item.complete = record.getBoolean("complete");
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // turned into an IOException together with the JSON errors.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache index", e);
        }
        return map;
    }

    /**
     * Writes this map as an index file of the app's files directory, replacing the old one.
     */
    void writeTo(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Iterating a ConcurrentHashMap does not throw when the map changes meanwhile; items
            // changed during the loop may or may not be written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("fileName", item.fileName);
                record.put("complete", item.complete);
                // Stored as the enum's name, so readFrom's valueOf can read it back.
                record.put("state", item.state.name());
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE truncates any existing file before writing.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
