/*
 * Describes one playlist track and how to match it. The type decides whether url is an asset path
 * or a web address. areSame and isSameAs treat two items as one track when type and url agree. The
 * share and download checks accept only http or https urls outside assets. Items travel between
 * components as Parcelables, with the type written as its enum name and read back through
 * fromName.
 */
package com.welrivik.brasileirosnew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. For an asset the url is relative to the playlist folder under
 * assets/; for the other types it is a full url.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track is. The names are the values of the screens' track_types arrays.
     */
    public enum Type
    {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist()
        {
            return this == PLAYLIST;
        }

        /**
         * The type named by a track_types entry; an unknown or empty name is a remote file.
         */
        public static Type fromName(String name)
        {
            if (name != null)
            {
                for (Type type : values())
                {
                    // Case and surrounding spaces are ignored: " live_stream " gives LIVE_STREAM.
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    public Type type;
    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public AudioItem(Type type, String url, String title, String description)
    {
        // A null type falls back to REMOTE_FILE, so type is set after construction, which isSameAs
        // and writeToParcel rely on.
        this.type = (type != null) ? type : Type.REMOTE_FILE;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side without the
     * other scrambles the item.
     */
    protected AudioItem(Parcel in)
    {
        // A type name the enum lacks becomes REMOTE_FILE instead of throwing.
        this.type = Type.fromName(in.readString());
        this.url = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
    }

    /**
     * The item that stands for "nothing playing": no row matches it.
     */
    public static AudioItem empty()
    {
        return new AudioItem(Type.REMOTE_FILE, "", "", "");
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a single null never matches.
        if (a == b)
            return true;
        return (a != null) && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other)
    {
        if (other == null)
            return false;
        if (other == this)
            return true;
        // Title and other text are ignored. Example: two ASSET items with url "a.mp3" are the same
        // despite different titles, while an ASSET and a REMOTE_FILE with that url are not. A null
        // url matches no other item.
        return (type == other.type) && (url != null) && url.equals(other.url);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * A remote url can be shown and shared; an asset path means nothing outside the app.
     */
    public boolean shouldShareUrl()
    {
        return !isAsset() && isRemoteUrl();
    }

    /**
     * Any remote track can be fetched over the network (callers exclude live streams).
     */
    public boolean isDownloadable()
    {
        return !isAsset() && !type.isPlaylist() && isRemoteUrl();
    }

    private boolean isRemoteUrl()
    {
        if (url == null)
            return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(type.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
