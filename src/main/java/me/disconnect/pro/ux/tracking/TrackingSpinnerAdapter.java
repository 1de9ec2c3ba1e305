/*
 * Adapts the fragment's referrer list for a spinner and can place a prompt row with no referrer at
 * position 0, which shifts every other position by one. The collapsed first row can instead show a
 * searching message or a typed website.
 */
package me.disconnect.pro.ux.tracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.disconnect.pro.R;
import me.disconnect.pro.comms.TrackerReferrer;

public class TrackingSpinnerAdapter extends ArrayAdapter<TrackerReferrer> {

    private boolean mIsSearching;
    private boolean mInputPrompt;
    private String mOverrideString;
    private LayoutInflater mInflater;

    public TrackingSpinnerAdapter(Context context, List<TrackerReferrer> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        final int count = super.getCount();
        // With the prompt on, 3 referrers give a count of 4.
        return mInputPrompt ? count + 1 : count;
    }

    @Override
    public TrackerReferrer getItem(int position) {
        // The prompt row returns null, which the fragment treats as a request to open the input
        // dialog; with the prompt on, position 2 maps to list index 1.
        return (mInputPrompt && position == 0) ? null : super.getItem(mInputPrompt ? position - 1 : position);
    }

    public void setIsSearching(boolean aSearching) {
        mIsSearching = aSearching;
    }

    public void setOverride(String aUrl) {
        mOverrideString = aUrl;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, R.layout.tracker_spinner_item, false);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int aResourceId, boolean aDropDown) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(aResourceId, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        // The searching text and the override string replace only the collapsed row; the
        // dropdown's first row always shows the website prompt when the prompt is on.
        if (position == 0 && mIsSearching && !aDropDown) {
            textView.setText(R.string.searching_spinner_prompt);
        } else if (position == 0 && mInputPrompt) {
            if (mOverrideString != null && !aDropDown) {
                textView.setText(mOverrideString);
            } else {
                textView.setText(R.string.enter_website_spinner_prompt);
            }
        } else {
            // Other rows show the referrer's mReferrer text, with getItem applying the prompt
            // offset.
            final TrackerReferrer item = getItem(position);
            textView.setText(item.mReferrer);
        }
        return textView;
    }

    public void setShowInputPrompt(boolean aInputPrompt) {
        mInputPrompt = aInputPrompt;
    }
}
