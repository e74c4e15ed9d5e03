/*
 * One-method callback that delivers a file's artist, album and year.
 */
package com.welrivik.brasileirosnew;

/**
 * Receives a file's tags for the track-info dialog; null when there are none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackMetadata metadata);
}
