/*
 * Each view is built from an attribute set and given a 200x100 drawable. It is measured with exact
 * specs and its measured size is checked. The second test nests views under an ancestor with id
 * recycler so the ratio caps taken from that ancestor's size apply.
 */
package com.welrivik.brasileirosnew;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView built from XML attributes (as in the README's layout example), measuring a
 * 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * One started Activity is the context for every view and, in the last case, the window the
     * view is attached to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // match is the aspectMatch flag value ("width", "height" or "width|height")
    private AspectRatioImageView view(String match, String widthRatio, String heightRatio)
    {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match);
        // Ratio attributes always come with the target id; a null widthRatio builds a view with no
        // target and no caps.
        if (widthRatio != null)
            b.addAttribute(R.attr.targetViewId, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        AspectRatioImageView v = new AspectRatioImageView(activity, b.build());
        ShapeDrawable d = new ShapeDrawable();
        // The intrinsic 200x100 size gives the 2:1 ratio that every expected size below is derived
        // from.
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    private static int[] measure(AspectRatioImageView v, int width, int height)
    {
        // Both sizes go in as EXACTLY specs, and the measured size is read back as {width,
        // height}.
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
    }

    private static void assertSize(int w, int h, int[] size)
    {
        assertEquals("width", w, size[0]);
        assertEquals("height", h, size[1]);
    }

    @Test
    public void measuresFromTheDrawablesRatio()
    {
        // width only: 300 wide gives 300*100/200 = 150 high
        assertSize(300, 150, measure(view("width", null, null), 300, 1000));
        // height only: 150 high gives 300 wide
        assertSize(300, 150, measure(view("height", null, null), 1000, 150));
        // both: 400x300 fits at scale min(2, 3) = 2, so 400x200
        assertSize(400, 200, measure(view("width|height", null, null), 400, 300));

        // padding is taken off before and added back after: (320-20)*100/200 + 10 = 160
        AspectRatioImageView padded = view("width", null, null);
        // The vertical padding, 5 + 5, is the 10 added back to the content height.
        padded.setPadding(10, 5, 10, 5);
        assertSize(320, 160, measure(padded, 320, 1000));
    }

    @Test
    public void targetAncestorCapsTheAvailableSpace()
    {
        // ancestor 1000x400 (id recycler) > plain layout > view; caps 0.5 * 1000 = 500 wide and
        // 0.25 * 400 = 100 high
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        // The ancestor is never laid out; its 1000x400 size is given only through its layout
        // params.
        target.setLayoutParams(new ViewGroup.LayoutParams(1000, 400));
        LinearLayout middle = new LinearLayout(activity);
        // Because of the LinearLayout in between, the view has to look past its direct parent to
        // find the id.
        target.addView(middle);

        AspectRatioImageView both = view("width|height", "0.5", "0.25");
        middle.addView(both);
        // 800x600 available is capped to 500x100: scale min(2.5, 1) = 1 gives 200x100
        assertSize(200, 100, measure(both, 800, 600));

        // a cap larger than the space leaves it: 300 < 500, so 300x150
        AspectRatioImageView small = view("width", "0.5", "0.5");
        // Views are swapped under the same ancestor, so each case sees the same 1000x400 size.
        middle.removeAllViews();
        middle.addView(small);
        assertSize(300, 150, measure(small, 300, 1000));

        // ratios of exactly 1.0 skip the cap
        AspectRatioImageView uncapped = view("width", "1.0", "1.0");
        middle.removeAllViews();
        middle.addView(uncapped);
        // With the caps skipped, 800 wide gives 800*100/200 = 400 high.
        assertSize(800, 400, measure(uncapped, 800, 1000));

        // no ancestor has the id: the walk ends at the window's root and nothing is capped
        AspectRatioImageView unmatched = view("width", "0.5", "0.5");
        // This is the same 800-wide case as the uncapped one, so the expected 800x400 shows the
        // 0.5 ratios had no effect.
        activity.setContentView(unmatched);
        assertSize(800, 400, measure(unmatched, 800, 1000));
    }
}
