/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, the playlist folder and the sound type. setSound then copies the track into the public
 * directory that directoryFor picks, registers it in the media store and makes it the default. Any
 * exception turns the result into ERROR instead of RINGTONE_SET. Exactly one local broadcast is
 * sent per handled intent, and none for a null intent.
 */
package com.welrivik.brasileirosnew;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset under the playlist folder, or a remote file) into the public folder for that kind of
 * sound, adds it to the media store and sets it with RingtoneManager. Broadcasts RINGTONE_SET or
 * ERROR locally when done.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * These are the intent extra keys for the track, its asset folder and the RingtoneManager
     * type; RINGTONE_SET and ERROR are the actions of the result broadcast.
     */
    static final String AUDIO_ITEM = "com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.welrivik.brasileirosnew.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.welrivik.brasileirosnew.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.welrivik.brasileirosnew.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, which also makes directoryFor pick the
        // ringtones directory.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try
        {
            setSound(item, folder, type);
        }
        catch (Exception e)
        {
            // Catching Exception rather than only IOException means runtime failures from the
            // media store or RingtoneManager are also reported as ERROR instead of propagating.
            e.printStackTrace();
            action = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        // The file name is the url's last path segment, e.g. "songs/a.mp3" gives "a.mp3". The same
        // name is used for the local copy and for the extension lookup.
        String name = (item != null && item.url != null) ? Uri.parse(item.url).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            throw new IOException("No track to set");
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // mkdirs is only tried when the directory is missing, and failing to create it aborts
        // before any source is opened.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Can't create " + dir);
        File file = new File(dir, name);

        InputStream in;
        // Assets are opened relative to the playlist folder when one is given, e.g. folder "pack"
        // and url "a.mp3" read "pack/a.mp3"; otherwise the url itself is the asset path.
        if (item.isAsset())
        {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        else
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            // Any status other than 200 fails the request before the output file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(item.url + " response code=" + connection.getResponseCode());
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output and then the input even when the copy throws,
        // and the input is still closed if opening the output fails.
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                // Copies in 8 KB chunks until read returns -1. FileOutputStream truncates an
                // existing file of the same name, so setting a track again replaces the old copy.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. Any other type value sets
        // all three false and is still stored in the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A file set before is replaced, not listed twice.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Rows are matched by the exact absolute path that is written into DATA above.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // A null uri means no row was made, so no default is set and onHandleIntent broadcasts
        // ERROR.
        if (uri == null)
            throw new IOException("Media store refused " + path);
        // The new row's content uri becomes the system default for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Notification and alarm types get their own public directories; every other value, including
     * TYPE_RINGTONE, goes to the ringtones directory.
     */
    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
