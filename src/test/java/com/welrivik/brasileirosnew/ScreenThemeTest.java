/*
 * Builds both screens with Robolectric and reads back the playback bar. assertBar checks the tint
 * of the control buttons, the text colour of the title and time views, the fixed inactive tint of
 * the shuffle and repeat indicators, and the bar's background colour. Each screen goes through the
 * theme colours, then a swatch, then the -1 call meaning no swatch, in that order, because the
 * last step checks that the swatch's background is kept. The up test reads the parent class from a
 * string array and checks the intent, its flags and the finishing state.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The screens' base activity: toolbar title, the playback bar's colours from the toolbar theme and
 * the swatch, and up navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenThemeTest
{
    // ToolbarTheme (ThemeOverlay.AppCompat.Dark.ActionBar): primary and secondary text colours
    private static final int ACTIVE = 0xffffffff;
    private static final int INACTIVE = 0xb3ffffff;
    private static final int PRIMARY = 0xff3f51b5;     // AppTheme's colorPrimary

    // the screens bind AudioService in onStart
    @Before
    public void bindAudioService()
    {
        // Runs before any screen is built, so their onStart bind finds the service.
        TrackInfoTest.bindAudioService();
    }

    private static void assertTint(AndromoActivity a, int id, int color)
    {
        ImageView v = (ImageView) a.findViewById(id);
        // Filters are compared by equality with an SRC_IN filter of the expected colour; the
        // view's resource entry name is the message, so a failure names the view.
        assertEquals(a.getResources().getResourceEntryName(id),
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), v.getColorFilter());
    }

    private static void assertText(AndromoActivity a, int id, int color)
    {
        assertEquals(a.getResources().getResourceEntryName(id),
                color, ((TextView) a.findViewById(id)).getCurrentTextColor());
    }

    private static void assertBar(AndromoActivity a, int active, int background)
    {
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            assertTint(a, id, active);
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
            assertText(a, id, active);
        assertTint(a, R.id.indicator_shuffle, INACTIVE);
        assertTint(a, R.id.indicator_repeat, INACTIVE);
        // The background must be a ColorDrawable, or this cast throws.
        assertEquals(background,
                ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void toolbarShowsTitleAndBarTakesThemeThenSwatchColours()
    {
        AndromoActivity[] screens = {
                Robolectric.buildActivity(Audio423094.class).setup().get(),
                Robolectric.buildActivity(Audio423100.class).setup().get() };
        int[] titles = { R.string.Audio423094_activity_title, R.string.Audio423100_activity_title };
        for (int i = 0; i < screens.length; i++)
        {
            AndromoActivity a = screens[i];
            // Each screen's toolbar title is its own activity-title string.
            assertEquals(a.getString(titles[i]), a.getSupportActionBar().getTitle().toString());
            assertTrue(a.getSupportActionBar().isShowing());

            // once the toolbar's colours are known the bar takes the primary colour
            assertBar(a, ACTIVE, PRIMARY);

            // a swatch colours the bar's background and its active controls
            a.onToolbarSwatchReady(0xff123456, 0xff00ff00);
            // The swatch's first colour becomes the background and its second becomes the colour
            // of the active controls and text.
            assertBar(a, 0xff00ff00, 0xff123456);

            // -1: no swatch; the background stays and the theme's text colour returns
            a.onToolbarSwatchReady(-1, -1);
            // The background keeps 0xff123456 from the swatch, while the active colour goes back
            // to the theme's white.
            assertBar(a, ACTIVE, 0xff123456);
        }
    }

    @Test
    public void upFromAudio423100LeadsToTheClassNamedByActivity000Classes()
    {
        Audio423100 a = Robolectric.buildActivity(Audio423100.class).setup().get();
        ActionBar bar = a.getSupportActionBar();
        // The up arrow is shown because Audio423100 has a parent that differs from itself.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        // Element 0 of activity_000_classes names the parent screen.
        String parent = a.getResources().getStringArray(R.array.activity_000_classes)[0];
        assertEquals(parent, next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Up starts the parent with CLEAR_TOP and finishes this screen.
        assertTrue(a.isFinishing());

        // the start screen is its own parent: no up button, home does not navigate
        Audio423094 start = Robolectric.buildActivity(Audio423094.class).setup().get();
        // The parent named in the array is Audio423094 itself, which is why the start screen shows
        // no up arrow.
        assertEquals(Audio423094.class.getName(), parent);
        assertFalse((start.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        start.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Home on the start screen starts nothing.
        assertNull(Shadows.shadowOf(start).getNextStartedActivity());
    }
}
