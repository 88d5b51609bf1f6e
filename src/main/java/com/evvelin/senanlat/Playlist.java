/*
 * Holds a section's ordered AudioItem list and a current index, where -1 means no current track,
 * together with header fields and play modes. PlaylistExpander fills a private list from parallel
 * string arrays. Its build() then copies that list into a new Playlist whose first track is
 * current. PlaylistFile writes a Playlist to an app-private JSON file with a timestamp, or reads
 * one back, and tracks its progress in a volatile state. next, previous and shuffle move or
 * reorder only within the list and never add or remove tracks.
 */
package com.evvelin.senanlat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A section's track list with its current track, modes and header fields.
public class Playlist {

    /**
     * Modes are saved by their enum name and read back with valueOf. Renaming a constant therefore
     * makes older saved files fail to load, as a corrupt file.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Compared by matches(). build() sets it from the expander's path, and the folder is derived
     * from it when no folder is given.
     */
    public String id;
    public String title;
    public String folder;
    public String description;
    public String category;
    public String version;
    public String author;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does not check the range. Any out-of-range value simply makes getCurrentItem
     * return null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    // True when the section has a track that is not in the APK (a "url" or "stream" entry).
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the type array decides the result. One "url" or "stream" entry is enough for true,
        // and every other name counts as ASSET.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (trackType(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public static void prepareStateCopy() {
    }

    /**
     * Matching is exact and case-sensitive, so "URL", "Stream" or null fall through to ASSET.
     */
    static AudioItem.TrackType trackType(String name) {
        if ("url".equals(name)) {
            return AudioItem.TrackType.URL;
        }
        if ("stream".equals(name)) {
            return AudioItem.TrackType.STREAM;
        }
        return AudioItem.TrackType.ASSET;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing. getUri and
        // getCurrentItem rely on this.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first position that AudioItem.areSame accepts, or -1 when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose own uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // Same playlist: the same id (the playlist path).
    public boolean matches(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isEqualTo(Object o) {
        // Identity only: two distinct playlists with the same id and tracks are not equal here.
        return o == this;
    }

    /**
     * Compares item by item at each position. The same tracks in another order, as after
     * shuffle(), give false.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // Follows the list's own (possibly shuffled) order; wraps to the first track after the last.
    public void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Example with 3 items: index 2 becomes (2+1)%3 = 0. Index -1 becomes 0, so the first
            // call with no current track selects the first item.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    // Before the first track it wraps to the last one, as next() wraps to the first.
    public void previous() {
        if (!items.isEmpty()) {
            // Both 0 and -1 go to the last index. With 3 items, index 0 becomes 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    // Randomises the order of the list itself; the current item stays current.
    public void shuffle() {
        // The current item is captured before reordering and looked up again after, so the index
        // follows the track rather than its old slot. With no current item the index is left
        // unchanged.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    // Builds a Playlist from the section's track arrays (activity side) or from arrays a PlaylistManager read.
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String folder;
        public String description;
        public String category;
        public String version;
        public String author;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so another thread can watch progress or set cancelled while
         * expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * The four arrays are read in parallel by index. titles, descriptions and trackTypes must
         * be at least as long as files, or an ArrayIndexOutOfBoundsException is thrown. A second
         * call appends to the items already collected.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // cancelled is checked before each item, so a cancel from another thread stops the
            // loop between two items.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(trackTypes[i])));
            }
            running = false;
            return this;
        }

        // The built list, or null when the expansion was cancelled.
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The items are copied into the new playlist's own list, so a later expand on this
            // expander does not change a playlist already built.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.id = path;
            playlist.folder = folder;
            // Example: path "sections/rock/list.json" gives folder "sections/rock". A path with no
            // slash leaves folder null.
            if (folder == null && path != null && path.lastIndexOf('/') >= 0) {
                playlist.folder = path.substring(0, path.lastIndexOf('/'));
            }
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.author = author;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * True until expand is first called. Cancelling alone does not clear it.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    // Saves a Playlist to, or loads one from, an app-private JSON file.
    public static class PlaylistFile {

        public enum FileState { PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because other threads poll it. No method here sets CANCELLED: another thread
         * assigns it directly, and finish() then keeps it.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into memory before parsing. A cancel seen after reading returns
         * without parsing and leaves the held playlist as it was. A missing file, a missing key or
         * an unknown enum name all end as FAILED and are thrown as IOException.
         */
        public void open(Context context, String filename) throws IOException {
            state = FileState.READING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    // The loop stops when read returns -1 at the end of the stream, or 0.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == FileState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when "timestamp" is absent, so a file without it
                // counts as corrupt.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(FileState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(FileState.FAILED);
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /**
         * Returns the playlist loaded by open, or the one given to the constructor. It is null
         * when neither exists.
         */
        public Playlist read(Context context) throws IOException {
            return playlist;
        }

        /**
         * MODE_PRIVATE replaces any existing file of that name. The timestamp is set before
         * serialising, so the saved value and the field always agree.
         */
        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(FileState.FINISHED);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        // A cancel set from another thread is kept.
        private void finish(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("category", p.category);
            json.put("version", p.version);
            json.put("author", p.author);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playbackState", p.playbackState.name());
            // The index is saved as is, -1 included. fromJson restores it without checking it
            // against the item count.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /**
         * shuffleMode, repeatMode, playbackState, currentIndex, items and each item's type are
         * required. getString, getInt or getJSONArray throw JSONException when one is missing, and
         * valueOf throws IllegalArgumentException for an unknown name.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.description = string(json, "description");
            p.category = string(json, "category");
            p.version = string(json, "version");
            p.author = string(json, "author");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            return p;
        }

        // JSONObject.put drops null values, so an absent key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
