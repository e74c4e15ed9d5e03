package com.welrivik.brasileirosnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. Its available space can optionally
 * be capped at a ratio of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;

    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a flag set. Bit 0x1 matches width and bit 0x2 matches height. Both bits
        // (value 3) fit the drawable inside both dimensions.
        this.matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1;

        this.matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;

        // View.NO_ID means no ancestor. onMeasure tests for exactly this value.
        this.targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);

        // Both ratios default to 1.0. If both are exactly 1.0, the ancestor cap is skipped even
        // when a target id is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every attribute is read before recycling, because the array must not be touched
        // afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingWidth  = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop()  + getPaddingBottom();

        // Padding is removed here. This can go negative when padding exceeds the spec size.
        double availableWidth  = MeasureSpec.getSize(widthMeasureSpec)
                - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
                - paddingHeight;

        if (targetViewId != View.NO_ID &&
                (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Attempt to locate the specified ancestor view and set the
            // maximum width/height of the available (width/height) boundary
            // using the specified width/height ratios.
            View view;
            // Walks up the parents and stops at the first ancestor whose id matches, or at the
            // window's root, whose parent is not a View.
            for (ViewParent viewParent = getParent();
                    (view = viewParent instanceof View ? (View)viewParent : null) != null;
                    viewParent = view.getParent()) {
                if (view.getId() == targetViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // Determine the maximum allowed width/height from the
                        // ancestor's layout (or measured) width/height and the
                        // client-specified width/height ratios ...
                        double maxWidth  = ((params.width > 0) ?
                                params.width : view.getMeasuredWidth())
                                * widthRatio - paddingWidth;
                        double maxHeight = ((params.height > 0) ?
                                params.height : view.getMeasuredHeight())
                                * heightRatio - paddingHeight;

                        // The cap can only shrink the available space. A non-positive maximum,
                        // e.g. from an ancestor still measured at 0, is ignored. Example: ancestor
                        // width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }

                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth) {
                if (!matchHeight) {
                    // Match width only; use drawable's aspect ratio ...
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    // A drawable with no intrinsic width (-1) falls through to default measuring.
                    if (intrinsicWidth > 0.0) {
                        // Example: available width 300 and a 200x100 drawable give 300*100/200 =
                        // 150, plus vertical padding. The width spec is passed on unchanged.
                        final int height = (int)(0.5 + availableWidth *
                                drawable.getIntrinsicHeight() / intrinsicWidth) +
                                    paddingHeight;

                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height,
                                    MeasureSpec.EXACTLY));
                        return;
                    }
                } else {
                    final double intrinsicWidth  = drawable.getIntrinsicWidth();
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                        //  Ensure that both width and height fit while
                        // observing the aspect ratio of the drawable ...

                        // Compute scale factor based on width and height ratios ...
                        final double scale = Math.min(
                                Math.abs(availableWidth  / intrinsicWidth),
                                Math.abs(availableHeight / intrinsicHeight));

                        // Uses the smaller of the two fits. Example: 400x300 available and a
                        // 200x100 drawable give min(2, 3) = 2, so 400x200 plus padding. Math.abs
                        // keeps the scale positive when padding exceeds the spec.
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec(
                                        (int)(intrinsicWidth  * scale + 0.5)
                                        + paddingWidth,  MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(
                                        (int)(intrinsicHeight * scale + 0.5)
                                        + paddingHeight, MeasureSpec.EXACTLY));
                        return;
                    }
                }
            } else if (matchHeight) {
                // Match height only; use drawable's aspect ratio ...
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // Mirror of the width-only case. The height spec is kept and the width is
                    // derived from it.
                    final int width = (int)(0.5 + availableHeight *
                            drawable.getIntrinsicWidth() / intrinsicHeight) +
                            paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Use default measurement capabilities of superclass ...
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
