/*
 * Immutable holder of listener counts, stream status, bitrate and song title. The constructor
 * normalises a null title to an empty string, and all "nothing found" results share one
 * preallocated instance.
 */
package com.welrivik.brasileirosnew;

/**
 * What a track-info lookup found: a stream server's status page (listeners, stream status,
 * bitrate, song title), or what a file's tags give. {@link #empty()} is the one "nothing found"
 * value; the screens compare it by reference.
 */
public class TrackData
{
    /**
     * This is the only instance empty() returns; fromTags and the default Callback.onError both
     * hand it out.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // This normalisation is what lets getSongTitle never return null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static TrackData empty()
    {
        return EMPTY;
    }

    /** Never null; empty when there is no song title. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
