/*
 * Measures the view's natural height once, in the constructor. Each frame then moves bottomMargin
 * linearly from the start value to the end value and requests layout, so the content below
 * follows. Building an opening animation already changes the margin and the visibility, so it
 * should be started as soon as it is built.
 */
package me.disconnect.pro.ux.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view open or closed by animating its bottom margin between minus its height and 0.
 * Built on a visible view it closes it and leaves it GONE; built on a gone view it makes it
 * VISIBLE and opens it. The view's layout params must be margin layout params.
 */
public class ExpandAnimation extends Animation {

    private View mView;
    private ViewGroup.MarginLayoutParams mLayoutParams;
    private int mMarginStart;
    private int mMarginEnd;
    /**
     * Fixed at construction; an INVISIBLE view counts as not visible and is therefore opened.
     */
    private boolean mClosing;

    public ExpandAnimation(View aView, int aDurationMs) {
        setDuration(aDurationMs);
        mView = aView;
        mLayoutParams = (ViewGroup.MarginLayoutParams) aView.getLayoutParams();
        mClosing = aView.getVisibility() == View.VISIBLE;

        View parent = (View) aView.getParent();
        // Width is capped at the parent's width once the parent has been laid out, so wrapping
        // content measures to its real height; before that, the width is unbounded.
        int widthSpec = parent != null && parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        aView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = aView.getMeasuredHeight();

        if (mClosing) {
            mMarginStart = 0;
            mMarginEnd = -height;
        } else {
            mMarginStart = -height;
            mMarginEnd = 0;
            // Pushes the view fully out of its slot before it becomes visible, so it does not
            // flash at full size on the first frame.
            mLayoutParams.bottomMargin = mMarginStart;
            aView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float aInterpolatedTime, Transformation aTransformation) {
        super.applyTransformation(aInterpolatedTime, aTransformation);
        if (aInterpolatedTime < 1.0f) {
            // A linear step, truncated toward zero: closing a 200-pixel view at time 0.25 gives 0
            // + (int)(-200 * 0.25) = -50.
            mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * aInterpolatedTime);
        } else {
            mLayoutParams.bottomMargin = mMarginEnd;
            if (mClosing) {
                mView.setVisibility(View.GONE);
                // Resetting the margin after hiding means the view takes its normal space if
                // something later makes it visible directly.
                mLayoutParams.bottomMargin = 0;
            }
        }
        mView.requestLayout();
    }
}
