package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The playback bar, the track list and AudioService, driven through the real screens. The screens'
 * startService/bindService calls are delivered to one AudioService built by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final int TRACK_MILLIS = 10000;

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown()
    {
        serviceController.destroy();
    }

    /** Runs the main looper and hands the AudioService intents the screens started to the service. */
    private void pump()
    {
        Intent intent;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        while (intent != null);
    }

    private void advance(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private ActivityController<Audio423094> open094()
    {
        ActivityController<Audio423094> controller = Robolectric.buildActivity(Audio423094.class).setup();
        pump();
        return controller;
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity a, int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(Activity a, int position)
    {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tappingRowPlaysTrackAndBarFollows()
    {
        try { android.content.res.AssetFileDescriptor afd = app.getAssets().openFd("Audio423094/playlist_853125_647135_423094/tone_550.wav");
        System.err.println("DBG afd=" + afd + " " + afd.getLength());
        android.media.MediaPlayer mp = new android.media.MediaPlayer(); mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); System.err.println("DBG ok");
        } catch (Exception e) { e.printStackTrace(); }
        Audio423094 a = open094().get();
        assertFalse(visible(a, R.id.pause));

        System.err.println("DBG playlist=" + service.getPlaylist() + " state=" + service.getState());
        row(a, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).peekNextStartedService();
        System.err.println("DBG intent=" + i);
        pump();
        System.err.println("DBG state=" + service.getState() + " item=" + service.getCurrentItem() + " title=" + text(a, R.id.track_title));

        assertTrue(service.isPlaying());
        assertEquals("Tone 550 Hz", service.getCurrentItem().title);
        assertEquals("Tone 550 Hz", text(a, R.id.track_title));
        assertTrue(visible(a, R.id.pause));
        assertFalse(visible(a, R.id.play));
        assertEquals("0:10", text(a, R.id.time_total));

        advance(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        assertEquals(3, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
        // The playing row is marked
        assertTrue(row(a, 1).findViewById(R.id.audio_row_state).getVisibility() == View.VISIBLE);
        assertFalse(row(a, 0).findViewById(R.id.audio_row_state).getVisibility() == View.VISIBLE);
    }
}
