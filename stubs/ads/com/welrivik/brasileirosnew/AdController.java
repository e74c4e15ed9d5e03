// STAND-IN for the app's ad service (not part of the app): it loads no ad and leaves the ad
// container empty. Ads are an outside service that is not rebuilt here.
package com.welrivik.brasileirosnew;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdController
{
    // loads no ad: the container stays empty
    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    // nothing is held between loads, so there is nothing to forget
    public static void reset()
    {
    }
}
