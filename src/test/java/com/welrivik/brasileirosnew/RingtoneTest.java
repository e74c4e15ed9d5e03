/*
 * Exercises Audio423094's context and options menus against Robolectric shadows. select() sends
 * the screen a menu item whose group picks the action and whose id picks the row. The test then
 * answers any confirm dialog, plays the write-settings screen and the storage permission flow by
 * hand, and finally runs the SetRingtoneService intent the screen started. MediaStoreDouble
 * records every row the service inserts, so assertSet can compare the default sound URI, the
 * stored columns and the copied file with the bundled asset. A local receiver collects the
 * service's result actions in the order they arrive.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio423094's context menu: a bundled tone (row 0) or the live stream (row 2) as ringtone (group
 * 1), notification (2) or alarm sound (3), share (4); and its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The system's media store: keeps the rows the service adds, and their types. */
    public static class MediaStoreDouble extends ContentProvider
    {
        /**
         * Rows kept in insert order, one list for the whole test, so the n-th sound set in a test
         * gets id n.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        /**
         * Query, update and delete do nothing; the tests need only insert and getType.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The id is the list size after the add, so the first insert returns ".../1" and the
            // third ".../3".
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Reverses the id scheme of insert: id 3 reads rows.get(2). An id that was never
            // inserted, or id 0, throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaStoreDouble media = new MediaStoreDouble();
    private final List<String> broadcasts = new ArrayList<String>();
    private Audio423094 screen;
    private AudioService player;

    @Before
    public void setUp()
    {
        // The same instance serves both authorities, so rows inserted under either one are visible
        // through the other.
        ShadowContentResolver.registerProviderInternal("media", media);
        // RingtoneManager stores the uri with the user id in its authority
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Storage starts out mounted so the storage check passes; refusalsSetNothing changes this
        // for one case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Records each RINGTONE_SET or ERROR action in arrival order; assertSet looks only at the
        // last entry.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Bound before the screen is built, because the screen binds the service in onStart;
        // shareGotoAndStop reads its stop action from this instance.
        player = TrackInfoTest.bindAudioService();
        screen = Robolectric.buildActivity(Audio423094.class).setup().get();
    }

    private void writeSettings(boolean allowed)
    {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Switching this op between MODE_ALLOWED and MODE_ERRORED is how each step turns the
        // write-settings grant on or off.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int row)
    {
        // The item id carries the row index and the group id carries the action, which matches how
        // the screen's context menu reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Lets the dialogs, toasts and started intents that the handler posted appear before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerConfirm(int button, String message)
    {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the message before clicking, so a leftover dialog from an earlier step fails the
        // test instead of being answered.
        assertEquals(message, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's storage permission request, which must carry this request code. */
    private void grantStorage(int requestCode)
    {
        ShadowActivity shadow = shadowOf(screen);
        // The request code must be the sound type that was chosen, for example 1 for a ringtone
        // and 2 for a notification.
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The permission is granted at the application level before the result arrives, so a check
        // made while handling it already sees the grant.
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric models the request as an activity started for a result; returning RESULT_OK
        // with the names and results extras delivers a granted result to the screen.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { PackageManager.PERMISSION_GRANTED }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started SetRingtoneService, if the screen started one. */
    private Intent runRingtoneService()
    {
        Intent started;
        // Empties the started-service queue up to the first SetRingtoneService intent; intents for
        // other services are consumed and lost, and null means none was started.
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName()))
            {
                // Runs the work synchronously on the test thread, then idles so the broadcast it
                // sends reaches the receiver.
                Robolectric.buildIntentService(SetRingtoneService.class, started).create().get()
                        .onHandleIntent(started);
                shadowOf(Looper.getMainLooper()).idle();
                return started;
            }
        }
        return null;
    }

    private void assertSet(int type, String folder, int row) throws Exception
    {
        assertTrue(runRingtoneService() != null);
        // The last broadcast must be RINGTONE_SET; an ERROR sent after an earlier success would
        // fail this.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // row is the 1-based insert count within the test, so the second sound set must point at
        // ".../2".
        assertEquals("content://media/external/audio/media/" + row, String.valueOf(uri));
        ContentValues values = media.rows.get(row - 1);
        // The asset is copied under its own file name into the public folder for that sound type,
        // for example DIRECTORY_NOTIFICATIONS for a notification.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "tone_440.wav");
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone 440 Hz", values.getAsString(MediaStore.MediaColumns.TITLE));
        // IS_ALARM must be true for the alarm and false for the other types.
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        try (InputStream in = app.getAssets().open("Audio423094/playlist_853125_647135_423094/tone_440.wav"))
        {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception
    {
        // ringtone: no write-settings grant yet, so the confirm dialog leads to the system screen
        writeSettings(false);
        select(1, 0);
        answerConfirm(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.write_settings_permission_request));
        ShadowActivity shadow = shadowOf(screen);
        Intent system = shadow.getNextStartedActivityForResult().intent;
        // The system screen is requested for this package alone, through a "package:" data URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
        assertEquals("package:com.welrivik.brasileirosnew", system.getDataString());
        writeSettings(true);
        // The grant is switched on before the result comes back, so the screen finds write access
        // on return and goes on to the storage permission.
        shadow.receiveResult(system, Activity.RESULT_OK, null);
        // back from it, storage permission is asked for with the sound type as request code
        grantStorage(1);
        // This is the first insert of the test, so the ringtone gets row 1.
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, 1);

        // notification: the permission is missing and its rationale is due, so it is explained
        shadowOf(app).denyPermissions(STORAGE);
        // With the rationale due, the screen shows its explanation dialog before it asks for the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 0);
        answerConfirm(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.file_save_permission_request));
        grantStorage(2);
        // The second insert gets row 2.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 2);

        // alarm: everything granted, set at once
        select(3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, 3);
        // Setting the alarm and notification sounds leaves the ringtone at row 1.
        assertEquals("content://media/external/audio/media/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void refusalsSetNothing()
    {
        writeSettings(true);
        // Everything is granted, so each refusal below comes only from the condition set up just
        // before it.
        shadowOf(app).grantPermissions(STORAGE);

        // Row 2 is the live stream, and a stream cannot be used as an alarm sound.
        select(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone choice is refused with the wifi message.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(runRingtoneService());

        // a declined write-settings grant leaves nothing to resume
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(false);
        select(2, 0);
        answerConfirm(DialogInterface.BUTTON_NEGATIVE, app.getString(R.string.write_settings_permission_request));
        writeSettings(true);
        // Once the grant was declined, a later activity result, even with write access now
        // allowed, must not resume the set or ask for storage.
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(runRingtoneService());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The receiver heard nothing in this test, so no service run even reported an error.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void shareGotoAndStop()
    {
        // options menu, nothing playing: the current track
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // With nothing playing, the first row's track, Tone 440 Hz, is shared.
        assertEquals(app.getString(R.string.listening_to, "Tone 440 Hz"), send.getStringExtra(Intent.EXTRA_TEXT));

        // no track at all (Audio423100's list still loading): the station name
        Audio423100 loading = Robolectric.buildActivity(Audio423100.class).setup().get();
        loading.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        send = shadowOf(loading).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // a row's context menu: that track
        select(4, 1);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 1 of the list is Tone 550 Hz.
        assertEquals(app.getString(R.string.listening_to, "Tone 550 Hz"), send.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing there is no current track to scroll to, so a toast is shown.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Clears earlier service starts, such as the screen's own, so the next started service is
        // the stop request.
        shadowOf(app).clearStartedServices();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), stop.getComponent().getClassName());
        // The stop request carries the action the bound service reports as its stop action.
        assertEquals(player.getStopAction(), stop.getAction());
    }
}
