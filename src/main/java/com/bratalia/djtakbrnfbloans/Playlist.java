package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current track, its shuffle and repeat modes, and the details
 * of the playlist (id, title, folder of its bundled assets, artwork and so on).
 * {@link PlaylistLoader} keeps it as JSON in the app's private files; {@link PlaylistExpander}
 * builds it from the track arrays, fetching the streams a .pls or .m3u entry lists.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: a stream entry that is a .pls or .m3u playlist URL is fetched and expanded.
     */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL: the user asked for the next track; AUTOMATIC: a track ended.
     */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    int size() {
        return items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            if (uri == null ? itemUri == null : uri.equals(itemUri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Goes one track back, from the first to the last.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Goes to the next track. A track that ended with repeat ONE_TRACK stays; past the last track
     * the list starts again when repeating all tracks or when the user asked, and otherwise ends
     * (false, the index is left as it was).
     */
    boolean advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && source != AdvanceSource.MANUAL) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    boolean isPlayable(int index) {
        String uri = uriAt(index);
        return uri != null && uri.length() > 0;
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    void shuffle() {
        AudioItem current = currentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same tracks (by uri), in any order.
     */
    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        List<String> rest = new ArrayList<String>();
        for (AudioItem item : other.items) {
            rest.add(item.uri);
        }
        for (AudioItem item : items) {
            if (!rest.remove(item.uri)) {
                return false;
            }
        }
        return true;
    }

    boolean matches(Playlist other) {
        return isSamePlaylist(other) && hasSameTracks(other);
    }

    /**
     * Playlists are changed on the main thread only.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * True when a stream entry of the track arrays is a .pls or .m3u playlist URL, which has to be
     * fetched and expanded.
     */
    static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (sourceOf(types[i]) == AudioItem.Source.STREAM && isPlaylistUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Source sourceOf(String type) {
        if ("stream".equals(type)) {
            return AudioItem.Source.STREAM;
        }
        if ("asset".equals(type)) {
            return AudioItem.Source.ASSET;
        }
        return AudioItem.Source.FILE;
    }

    private static boolean isPlaylistUrl(String uri) {
        String path = pathOf(uri);
        return path != null && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    /**
     * The lower-case http(s) URL without its query, or null when it is not one.
     */
    private static String pathOf(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.toLowerCase(Locale.US);
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            return null;
        }
        int end = path.indexOf('?');
        return end < 0 ? path : path.substring(0, end);
    }

    /**
     * Writes a playlist as JSON to the app's private files, with the time it was written, and reads
     * it back. Its loadState goes from IDLE to READING or WRITING and then DONE or FAILED; the
     * managers set CANCELLED from outside, which stops a read.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState loadState = LoadState.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long masterTimestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; FileNotFoundException when there is none.
         */
        void open(Context context, String fileName) throws IOException {
            setState(LoadState.READING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                masterTimestamp = json.getLong("masterTimestamp");
                setState(LoadState.DONE);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * The playlist that open parsed.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist(optString(json, "id"), optString(json, "title"));
                result.folder = optString(json, "folder");
                result.description = optString(json, "description");
                result.artwork = optString(json, "artwork");
                result.author = optString(json, "author");
                result.genre = optString(json, "genre");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(
                            optString(object, "uri"),
                            optString(object, "title"),
                            optString(object, "description"),
                            AudioItem.Source.valueOf(object.getString("source")));
                    item.artist = optString(object, "artist");
                    item.album = optString(object, "album");
                    item.year = optString(object, "year");
                    result.items.add(item);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                playlist = result;
                return result;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void write(Context context, String fileName) throws IOException {
            setState(LoadState.WRITING);
            try {
                long timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("masterTimestamp", timestamp);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("folder", playlist.folder);
                object.put("description", playlist.description);
                object.put("artwork", playlist.artwork);
                object.put("author", playlist.author);
                object.put("genre", playlist.genre);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("uri", item.uri);
                    itemObject.put("title", item.title);
                    itemObject.put("description", item.description);
                    itemObject.put("artist", item.artist);
                    itemObject.put("album", item.album);
                    itemObject.put("year", item.year);
                    itemObject.put("source", item.source.name());
                    array.put(itemObject);
                }
                object.put("items", array);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                masterTimestamp = timestamp;
                setState(LoadState.DONE);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        boolean isReading() {
            return loadState == LoadState.READING;
        }

        boolean isWriting() {
            return loadState == LoadState.WRITING;
        }

        /**
         * A cancel set from outside is kept.
         */
        private void setState(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        private static String optString(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }
    }

    /**
     * Builds a playlist from the track arrays (files or uris, titles, descriptions and type words
     * "asset", "file" or "stream"). With expandMode AUTOMATIC a stream entry that is a .pls or
     * .m3u URL is fetched over HTTP and replaced by the streams it lists, each with the entry's
     * title (or the listed one when the entry has none) and description; an entry whose fetch
     * fails is left out. cancel stops an expansion between entries.
     */
    public static class PlaylistExpander {

        public String path;
        public String id;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String genre;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * For a screen that builds its playlist itself on the main thread: the id is the screen's
         * class name and nothing is fetched unless expandMode is set to AUTOMATIC.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
            expandMode = ExpandMode.MANUAL;
        }

        PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(
                    resources.getStringArray(files),
                    resources.getStringArray(titles),
                    resources.getStringArray(descriptions),
                    resources.getStringArray(types));
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = sourceOf(types[i]);
                    if (expandMode == ExpandMode.AUTOMATIC
                            && source == AudioItem.Source.STREAM
                            && isPlaylistUrl(files[i])) {
                        try {
                            items.addAll(fetch(files[i], titles[i], descriptions[i]));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        Playlist build() {
            building = true;
            try {
                Playlist playlist = new Playlist(id, title);
                playlist.folder = path;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.genre = genre;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.items.addAll(items);
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                building = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }

        boolean isBuilding() {
            return building;
        }

        /**
         * The streams a .pls (FileN=, TitleN=) or .m3u (uri lines, #EXTINF titles) lists.
         */
        private static List<AudioItem> fetch(String url, String title, String description) throws IOException {
            boolean pls = pathOf(url).endsWith(".pls");
            Map<String, String> uris = new LinkedHashMap<String, String>();
            Map<String, String> listedTitles = new LinkedHashMap<String, String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String pendingTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls) {
                        int equals = line.indexOf('=');
                        String key = equals < 0 ? "" : line.substring(0, equals).toLowerCase(Locale.US);
                        if (key.startsWith("file")) {
                            uris.put(key.substring(4), line.substring(equals + 1).trim());
                        } else if (key.startsWith("title")) {
                            listedTitles.put(key.substring(5), line.substring(equals + 1).trim());
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String key = String.valueOf(uris.size());
                        uris.put(key, line);
                        listedTitles.put(key, pendingTitle);
                        pendingTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (Map.Entry<String, String> entry : uris.entrySet()) {
                String listedTitle = listedTitles.get(entry.getKey());
                String itemTitle = (title == null || title.length() == 0) ? listedTitle : title;
                result.add(new AudioItem(entry.getValue(), itemTitle, description, AudioItem.Source.STREAM));
            }
            return result;
        }
    }
}
