/*
 * Keeps download state per remote URI, in insertion order, behind the CacheLoader interface.
 * Lookups never return null: getItem hands back a fresh default item for an unknown URI without
 * storing it, while every setter creates and stores the entry on first use. The saved file and the
 * parcel both use the same field order: URI, state name, downloaded flag, file path, progress.
 * Only setStatus and setProgressStatus notify the status listener.
 */
package com.evvelin.senanlat;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The audio cache entries by URI. Parcelled to and from the saver/loader services.
public class AudioCacheMap implements CacheLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The listener is neither parcelled nor saved, so a map rebuilt by readFrom or CREATOR starts
     * without one.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, used by the setters and both readers. A URI that appears twice in a stream
     * overwrites its earlier entry instead of adding a second one.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a new default item on each call, so changes made to it are not kept;
        // record state through the setters instead.
        return item != null ? item : CacheItem.createEmpty();
    }

    // The app's own cache folder on external storage (needs no permission).
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.example.ringtonesnokia3310/cache/audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        entry(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        entry(fromUri).state = status;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        entry(fromUri).filePath = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean isCached(String fromUri) {
        // True once any setter has touched the URI, even if it only set progress.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        String path = getItem(fromUri).filePath;
        // A null path becomes "", and getFileName then gives "" as well.
        return path != null ? path : "";
    }

    @Override
    public String getFileName(String fromUri) {
        // Keeps only the last path element, e.g. "/x/cache/audio/a.mp3" gives "a.mp3".
        return new File(getFilePath(fromUri)).getName();
    }

    // Unique per URI; keeps the URI's file name for readability.
    @Override
    public String getTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirPath(),
                Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "")).getPath();
    }

    // File format of AudioCacheSaver / AudioCacheLoader.
    void writeTo(DataOutputStream out) throws IOException {
        // The entry count comes first, so readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            // writeUTF cannot take null, so a null path is stored as "" and comes back as "".
            // Strings over 65535 encoded bytes throw UTFDataFormatException, which the saver
            // reports as ERROR.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.entry(in.readUTF());
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader reports as
            // ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            // The flag travels as an int 1 or 0 and is read back as "not 0".
            dest.writeInt(item.downloaded ? 1 : 0);
            // Unlike writeUTF, writeString accepts null, so a null path stays null across a
            // parcel.
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.entry(source.readString());
                // Fields must be read in exactly the order writeToParcel wrote them.
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.filePath = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
