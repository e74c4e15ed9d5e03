/*
 * Turns a millisecond count into minutes-and-seconds text.
 */
package com.welrivik.brasileirosnew;

import java.util.Locale;

/**
 * Formats track times for the playback bar.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as m:ss, e.g. 0 gives "0:00" and 75500 gives "1:15".
     */
    public static String format(int millis)
    {
        // Integer division drops the fraction, so 1999 ms shows as "0:01". Minutes are never
        // wrapped into hours, e.g. 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
