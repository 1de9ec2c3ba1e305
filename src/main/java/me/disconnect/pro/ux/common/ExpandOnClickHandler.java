/*
 * Click handler for list rows that each contain a child view with the given id, opened and closed
 * through ExpandAnimation. One instance remembers the last view it opened, so opening a row first
 * closes the previously opened one. After an open animation ends, the parent ListView is scrolled
 * if the opened view is hidden or cut off at the list's bottom edge. Each clicked row must be a
 * direct child of a ListView.
 */
package me.disconnect.pro.ux.common;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

/**
 * Handles {@link android.view.View.OnClickListener Clicks} on List View items that expand
 */
public class ExpandOnClickHandler implements View.OnClickListener {

    private int mExpandViewResId;
    /**
     * The last opened view, shared across every row that uses this handler instance.
     */
    private View mExpandView;

    public ExpandOnClickHandler(int aExpandViewResId) {
        mExpandViewResId = aExpandViewResId;
    }

    @Override
    public void onClick(View aView) {
        final View expandView = aView.findViewById(mExpandViewResId);
        // A visible child means the row is open, so only that row is closed and mExpandView stays
        // as it is.
        if (expandView.getVisibility() == View.VISIBLE) {
            ExpandAnimation closeAni = new ExpandAnimation(expandView, 500);
            expandView.startAnimation(closeAni);
        } else {
            if (mExpandView != null && mExpandView.getVisibility() == View.VISIBLE) {
                ExpandAnimation closeAnim = new ExpandAnimation(mExpandView, 500);
                mExpandView.startAnimation(closeAnim);
            }
            mExpandView = aView.findViewById(mExpandViewResId);
            // The row's direct parent is cast to ListView, so the cast fails if the row is wrapped
            // in another layout.
            final ListView listView = (ListView) aView.getParent();
            ExpandAnimation openAni = new ExpandAnimation(mExpandView, 500);
            openAni.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // getBottom is measured from the top of the row, so the scroll distance equals
                    // how far the view's lower edge sits inside its row.
                    int movement = mExpandView.getBottom();
                    Rect viewRect = new Rect();
                    boolean isVisible = mExpandView.getGlobalVisibleRect(viewRect);
                    Rect listViewVisible = new Rect();
                    listView.getGlobalVisibleRect(listViewVisible);
                    // scroll the list when the expanded view is hidden or cut off at the bottom
                    if (!isVisible) {
                        listView.smoothScrollBy(movement, 500);
                    } else if (listViewVisible.bottom == viewRect.bottom) {
                        listView.smoothScrollBy(movement, 500);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mExpandView.startAnimation(openAni);
        }
    }
}
