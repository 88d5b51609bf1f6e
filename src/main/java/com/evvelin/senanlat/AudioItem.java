/*
 * One playlist track: a URI, title, description and type, with artist, album and year filled in
 * later from tags. Two items count as the same track when their URIs match, whatever their titles
 * or types. The type decides how the track is opened and whether it can be downloaded. Items
 * travel between components as parcels.
 */
package com.evvelin.senanlat;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist.
public class AudioItem implements Parcelable {

    // Track types as written in the sections' track-type arrays: "asset", "url", "stream".
    public enum TrackType {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this same instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when either side is null, so two nulls do not count as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Compares URIs only: items "a.mp3" titled "X" and "a.mp3" titled "Y" match, and so do two
        // items with null URIs.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // A network URL, shown in the now-playing and share texts.
    public boolean isStream() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    // A remote file (not a live stream) that can be downloaded to the cache.
    public boolean isDownloadable() {
        // Unlike isStream, STREAM is excluded here: a live stream plays from the network but is
        // never downloaded.
        return type == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name so valueOf can rebuild it; the type must be non-null here.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title, description and type are read
            // in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
