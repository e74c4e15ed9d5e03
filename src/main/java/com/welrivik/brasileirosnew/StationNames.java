/*
 * Looks up station names from resources: getDefaultIndex gives the configured index, and getName
 * turns an index into a name, falling back to the app name outside the array.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;

/**
 * The station names the share text falls back to (res/values/stations.xml).
 */
public final class StationNames
{
    private StationNames()
    {
    }

    public static int getDefaultIndex(Context context)
    {
        // The index is not checked against station_names here; getName deals with an out-of-range
        // value.
        return context.getResources().getInteger(R.integer.default_station_index);
    }

    /** The name at index; the app's name for an index outside the list. */
    public static String getName(Context context, int index)
    {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        if (index >= 0 && index < names.length)
            return names[index];
        return context.getString(R.string.app_name);
    }
}
