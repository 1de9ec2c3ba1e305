/*
 * Builds the rows of the upgrade info list from parallel resource arrays, where position n takes
 * the n-th title, summary, description, background and icon. The row count comes from the titles
 * array alone, so the other four arrays need at least as many entries or getView fails on the
 * later positions. Every row shares one ExpandOnClickHandler, built with the description view id,
 * as its click listener.
 */
package me.disconnect.pro.ux.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.disconnect.pro.R;
import me.disconnect.pro.ux.common.ExpandOnClickHandler;

public class UpgradeExpandableListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private String[] mTitles;
    private String[] mSummaries;
    private String[] mDescriptions;
    /**
     * Hold drawable references, read per row with getDrawable(position) rather than as plain
     * strings.
     */
    private TypedArray mBackgrounds;
    private TypedArray mIcons;

    private ExpandOnClickHandler mExpandOnClickHandler;

    public UpgradeExpandableListAdapter(Context aContext) {
        mLayoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = aContext.getResources();
        mTitles = res.getStringArray(R.array.upgrade_page_titles);
        mSummaries = res.getStringArray(R.array.upgrade_page_summaries);
        mDescriptions = res.getStringArray(R.array.upgrade_page_descriptions);
        mBackgrounds = res.obtainTypedArray(R.array.upgrade_page_backgrounds);
        mIcons = res.obtainTypedArray(R.array.upgrade_page_icons);
        mExpandOnClickHandler = new ExpandOnClickHandler(R.id.description);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int aPosition) {
        return null;
    }

    @Override
    public long getItemId(int aPosition) {
        return 0;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aViewGroup) {
        final View view;
        // A recycled row already has its top-section height and click listener from when it was
        // inflated, so only the content below is rebound.
        if (aConvertView != null) {
            view = aConvertView;
        } else {
            view = mLayoutInflater.inflate(R.layout.upgrade_page_item, null);
            View topSection = view.findViewById(R.id.top_section);
            // The top section gets a quarter of the list's height at inflation time, for example
            // 250 px when the list is 1000 px tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    aViewGroup.getHeight() / 4);
            topSection.setLayoutParams(params);
            view.setOnClickListener(mExpandOnClickHandler);
        }

        // Every field is set on each call, for new and recycled views alike, so no content from a
        // previous position is left behind.
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageDrawable(mIcons.getDrawable(aPosition));

        ImageView topSectionBackground = (ImageView) view.findViewById(R.id.top_section_background);
        topSectionBackground.setImageDrawable(mBackgrounds.getDrawable(aPosition));

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mTitles[aPosition]);

        TextView summary = (TextView) view.findViewById(R.id.summary);
        summary.setText(mSummaries[aPosition]);

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(mDescriptions[aPosition]);

        return view;
    }
}
