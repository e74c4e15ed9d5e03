/*
 * Gives the app's screens their shared setup. onCreate has the subclass set its layout, then shows
 * or hides the support action bar and turns on the up arrow only when the subclass reports its
 * parent reachable. It also schedules onDelayedAdLoad one second later, and onDestroy cancels that
 * callback. onPostCreate passes the theme's primary colour to onToolbarSwatchReady once the views
 * exist. Pressing up opens the first class named by getParentClassNamesArray with CLEAR_TOP and
 * finishes this screen, and ParentChecker tests that same first name.
 */
package com.welrivik.brasileirosnew;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, shows the action bar with the
 * screen's title and an up button leading to the first parent class the screen names, colours
 * the screen once the toolbar's colours are known and loads the ad after a delay.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * One second, counted from onCreate; the callback is dropped in onDestroy if it has not run
     * yet.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Created while the activity is constructed on the main thread, so the delayed callback runs
     * there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached with the up button.
     */
    public static class ParentChecker
    {
        // "material" is the look with an up button in the bar: API 21 and up. The parent must be
        // a class other than the screen's own.
        public boolean isReachable(AndromoActivity activity, String theme)
        {
            // Example: theme "material" on API 19 gives false whatever the parent names are; any
            // other theme string skips this check.
            if ("material".equals(theme) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;
            String[] names = activity.getParentClassNamesArray();
            // Fails for a null or empty array, or when the first name is this screen's own class,
            // so up never reopens the same screen.
            return names != null && names.length > 0
                    && !activity.getClass().getName().equals(names[0]);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    // sets the screen's layout
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.show();
                // The arrow shows only when isParentReachable agrees, the same test
                // onOptionsItemSelected makes before navigating.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
                actionBar.hide();
        }

        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The bar's colour is the theme's primary colour; -1 leaves the text colour to the
        // toolbar theme.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy()
    {
        // Without this the pending runnable would still fire after the screen is gone and call
        // onDelayedAdLoad on a destroyed activity.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    // called once the toolbar's background and text colours are known
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    // called a while after the screen is created
    public void onDelayedAdLoad()
    {
    }

    // finishes a screen's menu after it inflated its own items; the base adds none of its own,
    // whatever the flag asks
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is handled here, and only when the parent is reachable; every other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            try
            {
                // CLEAR_TOP brings an existing instance of the parent forward and closes the
                // screens above it, and finish then removes this one.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            catch (ClassNotFoundException e)
            {
                // A parent name with no matching class counts as not handled, so the screen stays
                // where it is.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
