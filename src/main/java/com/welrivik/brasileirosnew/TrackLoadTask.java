/*
 * Subclasses implement load for a single parameter. doInBackground turns an exception into a
 * stored message, and onPostExecute passes either that message or the data to the callback exactly
 * once, then drops it. fromTags is the shared conversion from file tags to TrackData.
 */
package com.welrivik.brasileirosnew;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: reads one track's data off the main thread and hands it to the
 * callback on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackLoadTask<Params> extends AsyncTask<Params, Void, TrackData>
{
    public interface Callback
    {
        void onTrackLoaded(TrackData data);

        /** The lookup failed; unless overridden, that is reported as no data. */
        default void onError(String msg)
        {
            onTrackLoaded(TrackData.empty());
        }

        /** True when the receiver is going away and wants nothing more. */
        default boolean wantClear()
        {
            return false;
        }
    }

    /**
     * The callback is cleared on delivery or cancel, so the task reports at most once and keeps no
     * reference to its receiver afterwards.
     */
    private Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    private String error;

    protected TrackLoadTask(Callback callback)
    {
        this.callback = callback;
    }

    /** Reads the data of one track; a thrown exception's message is reported as the error. */
    protected abstract TrackData load(Params param) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackData doInBackground(Params... params)
    {
        try
        {
            // Only the first parameter is used; any others are ignored.
            return load(params[0]);
        }
        catch (Exception e)
        {
            // Exceptions without a message fall back to toString, which at least names the
            // exception class.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData data)
    {
        Callback cb = callback;
        callback = null;
        // wantClear is asked at delivery time, so a receiver that went away while the task ran
        // gets neither data nor error.
        if (cb == null || cb.wantClear())
            return;
        if (error != null)
            cb.onError(error);
        else
            cb.onTrackLoaded(data);
    }

    @Override
    protected void onCancelled()
    {
        callback = null;
    }

    /**
     * The file's tags as track data: artist and title as the song title, the bitrate in kbit/s.
     * No tags at all give {@link TrackData#empty()}.
     */
    static TrackData fromTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Artist and title are joined, e.g. artist "A" and title "B" give "A - B"; if only one is
        // present, just that one is used.
        String song = "";
        if (artist != null && artist.length() > 0)
            song = artist;
        if (title != null && title.length() > 0)
            song = (song.length() > 0) ? song + " - " + title : title;
        int bitrate = 0;
        try
        {
            // The tag is in bits per second, so "128000" becomes 128; a non-numeric tag leaves the
            // bitrate at 0.
            if (rate != null)
                bitrate = Integer.parseInt(rate.trim()) / 1000;
        }
        catch (NumberFormatException e)
        {
            bitrate = 0;
        }
        // Only when neither a song nor a bitrate was found is the shared empty value returned.
        if (song.length() == 0 && bitrate == 0)
            return TrackData.empty();
        return new TrackData(0, 0, 0, 0, 0, bitrate, song);
    }
}
