/*
 * Plain mutable holder of three tag strings, any of which may be left null.
 */
package com.welrivik.brasileirosnew;

/**
 * A file's tags as the track-info dialog shows them.
 */
public class TrackMetadata
{
    public String artist;
    public String album;
    public String year;
}
