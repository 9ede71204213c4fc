package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: each remote uri's {@link CacheItem}, least recently used first. Past its
 * capacity the eldest entry is dropped and its file deleted. The files live in one directory of the app's
 * private files; the map is written to and read from JSON by {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every look-up makes an entry the youngest, so the eldest is the least recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    // The uri's item, or a new empty one when the uri has none
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized void setState(String fromUri, CacheItem.State state) {
        CacheItem item = itemFor(fromUri);
        if (item.state != state) {
            item.state = state;
            notifyStatus(fromUri, state);
        }
    }

    public synchronized void setJobId(String fromUri, int jobId) {
        itemFor(fromUri).jobId = jobId;
    }

    public synchronized void setJobIdAndState(String fromUri, int jobId, CacheItem.State state) {
        setJobId(fromUri, jobId);
        setState(fromUri, state);
    }

    // Marks the uri's file as downloaded and kept (pinned), or not; a change is reported with the item's state
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = itemFor(fromUri);
        if (item.pinned != downloaded) {
            item.pinned = downloaded;
            notifyStatus(fromUri, item.state);
        }
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    /**
     * The directory of the cached files: "audio_cache" in the app's private files, or "" without an application
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name that stays the same for a uri: a UUID made from the uri, with the uri's file extension
     */
    public String makeFileName(String fromUri) {
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(Charset.forName("UTF-8"))).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return extension != null && extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        itemFor(fromUri).fileName = fileName;
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    // The full path of the uri's file, or "" when it has no file name
    public synchronized String getFullPath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Adds a copy of each entry of the other map that this one lacks
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.copyEntries().entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The entries as JSON, eldest first: {"items":[{"uri", "fileName", "pinned", "state", "jobId"}, ...]}
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("pinned", item.pinned);
            object.put("state", item.state.name());
            object.put("jobId", item.jobId);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Adds the entries of JSON written by toJson, in their order
     */
    synchronized void readJson(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.pinned = object.optBoolean("pinned");
            item.state = CacheItem.State.valueOf(object.optString("state", CacheItem.State.READY.name()));
            item.jobId = object.optInt("jobId");
            items.put(object.getString("uri"), item);
        }
    }

    private synchronized Map<String, CacheItem> copyEntries() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.pinned = entry.getValue().pinned;
            item.state = entry.getValue().state;
            item.fileName = entry.getValue().fileName;
            item.jobId = entry.getValue().jobId;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    // The uri's item, added when it has none
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.State state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    // Deletes the file of an entry that leaves the map, when there is one, and reports it
    private void evict(String fromUri, CacheItem item) {
        if (item.fileName != null && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(fromUri, file.getAbsolutePath(), success);
                }
            }
        }
    }
}
