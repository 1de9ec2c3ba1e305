/*
 * Builds an alert dialog titled with a referrer's name that lists the tracker requests made for
 * it, one expandable row per request. getInstance packs the referrer name, the request list and a
 * connected flag into the fragment arguments. onCreateDialog unpacks them, stores the flag in
 * mConnected and fills the list through the inner adapter. The adapter reads mConnected when it
 * binds rows, so it relies on onCreateDialog having run first.
 */
package me.disconnect.pro.ux.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import me.disconnect.pro.R;
import me.disconnect.pro.comms.TrackerReferrer;
import me.disconnect.pro.comms.TrackerRequest;
import me.disconnect.pro.ux.common.ExpandAnimation;

/**
 * A dialog fragment listing the tracker requests made for a referrer
 */
public class TrackerListDialogFragment extends DialogFragment {

    private static final String REQUESTS = "requests";
    private static final String REFERRER = "referrer";
    private static final String CONNECTED = "connected";
    private boolean mConnected;

    /**
     * Only the referrer's mReferrer string is kept, not the referrer object, and all values go
     * through the arguments bundle so the dialog can be rebuilt from them.
     */
    public static TrackerListDialogFragment getInstance(TrackerReferrer aReferrer, ArrayList<TrackerRequest> aRequests, boolean aConnected) {

        TrackerListDialogFragment df = new TrackerListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(REQUESTS, aRequests);
        args.putString(REFERRER, aReferrer.mReferrer);
        args.putBoolean(CONNECTED, aConnected);
        df.setArguments(args);

        return df;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the trackers
        String title = getArguments().getString(REFERRER);
        // The list comes back from the arguments rather than a field, which is why TrackerRequest
        // has to be parcelable.
        ArrayList<TrackerRequest> requests = getArguments().getParcelableArrayList(REQUESTS);
        mConnected = getArguments().getBoolean(CONNECTED);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.tracker_list_dialog, null);
        builder.setView(view);

        // Add the requests to the list view
        ListView list = (ListView) view.findViewById(R.id.listView);
        TrackerRequestAdapter adapter = new TrackerRequestAdapter(getActivity(), requests);
        list.setAdapter(adapter);

        // Add the title to the dialog
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        builder.setNegativeButton(R.string.tracker_list_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel is called on the fragment's own dialog, the one built by onCreateDialog
                // below.
                TrackerListDialogFragment.this.getDialog().cancel();
            }
        });

        return builder.create();

    }

    /**
     * Binds each TrackerRequest to a recycled or newly inflated tracker_list_item row. Every view
     * it touches is set on each call, so a reused row never shows the previous item's state.
     */
    private class TrackerRequestAdapter extends ArrayAdapter<TrackerRequest> {

        private LayoutInflater mInflater;

        public TrackerRequestAdapter(Context context, List<TrackerRequest> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rootView = convertView;

            if (null == rootView) {
                rootView = mInflater.inflate(R.layout.tracker_list_item, parent, false);
            }

            TrackerRequest item = getItem(position);

            TextView nameView = (TextView) rootView.findViewById(R.id.name);
            nameView.setText(item.mName);

            TextView domainView = (TextView) rootView.findViewById(R.id.domain);
            domainView.setText(item.mDomain);
            // The domain is stored as the view's tag so that the one shared click listener can
            // read it back on click.
            domainView.setTag(item.mDomain);
            domainView.setOnClickListener(mDomainOnClickListener);

            final ToggleButton moreInfoButton = (ToggleButton) rootView.findViewById(R.id.more_info_button);
            final View moreInfoView = rootView.findViewById(R.id.more_info);
            // Each bind starts with the details section collapsed and the toggle unchecked,
            // whatever the reused row showed before.
            moreInfoView.setVisibility(View.GONE);
            // A recycled row still has the previous item's listener, which must not see this reset.
            moreInfoButton.setOnCheckedChangeListener(null);
            moreInfoButton.setChecked(false);

            moreInfoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle, on or off, starts an ExpandAnimation of length 500 on the
                    // details view.
                    ExpandAnimation expandAni = new ExpandAnimation(moreInfoView, 500);
                    moreInfoView.startAnimation(expandAni);
                }
            });

            TextView description = (TextView) rootView.findViewById(R.id.connection_description);
            // A null or empty description hides the field; otherwise it is shown with the text.
            if((item.mDescription == null) || ("".equals(item.mDescription))) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(item.mDescription);
                description.setVisibility(View.VISIBLE);
            }

            TextView connDescription = (TextView) rootView.findViewById(R.id.connection_description_title);

            ImageView icon = (ImageView) rootView.findViewById(R.id.secure_unsecure_icon);

            // The branch order decides the status. Secure wins even if the request was also
            // blocked. Blocked is shown only while connected. Everything else, including a blocked
            // request while not connected, gets the unsecure warning, icon and border.
            if (item.mSecure) {
                connDescription.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.secure_connection_icon);
                rootView.setBackgroundResource(R.drawable.secure_tracker_list_border);
            } else if ((item.mBlocked == true) && mConnected) { // only let the user know if we've blocked if we're connected
                connDescription.setVisibility(View.VISIBLE);
                connDescription.setText(R.string.tracker_connection_was_blocked_warning);
                connDescription.setTextColor(getResources().getColor(R.color.blocked_border));
                icon.setImageResource(R.drawable.blocked_connection_icon);
                rootView.setBackgroundResource(R.drawable.blocked_tracker_list_border);
            } else {
                connDescription.setVisibility(View.VISIBLE);
                connDescription.setText(R.string.tracker_connection_is_unsecure_warning);
                icon.setImageResource(R.drawable.unsecured_connection_icon);
                connDescription.setTextColor(getResources().getColor(R.color.unsecure_border));
                rootView.setBackgroundResource(R.drawable.unsecure_tracker_list_border);
            }

            // Return the completed view to render on screen
            return rootView;
        }

        /**
         * One listener serves every row; it reads the domain from the clicked view's tag instead
         * of capturing an item, so it stays right when rows are recycled.
         */
        private View.OnClickListener mDomainOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                String url = (String) aView.getTag();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
                getActivity().startActivity(browserIntent);
            }
        };

    }

}
