package com.obvavik.shelat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist track.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named by the screens' track type values (asset, url, live, feed).
     */
    public enum Type {
        /* Bundled file under the playlist's asset folder */
        ASSET,
        /* Downloadable track at an http address */
        URL,
        /* Live stream at an http address */
        LIVE,
        /* Feed at an http address that the PlaylistManager expands into tracks */
        FEED;

        static Type of(String value) {
            return valueOf(value.trim().toUpperCase(java.util.Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    /* Asset path relative to Playlist.folder, or an http address */
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /* Shared "no item" */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /* The track is at an http address */
    public boolean isRemote() {
        return (type == Type.URL) || (type == Type.LIVE);
    }

    /* The track has an http address to share */
    public boolean hasUrl() {
        return isRemote();
    }

    /* The track may be downloaded into the cache */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    //
    // Parcelable
    //

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
