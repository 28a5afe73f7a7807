package com.fenvetor.radioadultcontemporary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for bundled
 * tracks, and a URL otherwise; it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of track, as named in a station's track_types array.
     */
    public enum TrackType {
        /** A live radio stream: never downloaded, cached or made a ringtone. */
        STREAM,
        /** A file bundled in the app's assets under the playlist folder. */
        ASSET,
        /** A remote file that can be downloaded into the cache. */
        REMOTE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is never the same as a real track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.STREAM);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the track is not bundled, so it can be fetched into the cache (live streams are
     * excluded by the callers).
     */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /**
     * True when the uri is a web address, worth adding to shared text.
     */
    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
