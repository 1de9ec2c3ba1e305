/*
 * A ListPreference whose dialog uses its own layout, with a title view, a single-choice list and
 * no OK button. A tap on a row records its index and closes the dialog as a positive result.
 * onDialogClosed then turns that index into a value, checks the change listener and saves it, and
 * setValue keeps the summary equal to the chosen entry's label.
 */
package me.disconnect.pro.ux.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.disconnect.pro.R;

public class DisconnectListPreference extends ListPreference implements AdapterView.OnItemClickListener {
    public static final String TAG = "DisconnectListPreference";

    public DisconnectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisconnectListPreference(Context context) {
        super(context);
    }

    /**
     * Row index that onDialogClosed maps to an entry value; it is -1 when the current value is not
     * among the entry values, and then the close saves nothing.
     */
    private int mClickedDialogEntryIndex;
    private CharSequence mDialogTitle;

    protected View onCreateDialogView() {
        View v = View.inflate(getContext(), R.layout.disconnect_list_preference, null);

        // The title goes into the layout's own view, falling back to the preference title when no
        // dialog title is set.
        mDialogTitle = getDialogTitle();
        if (mDialogTitle == null) {
            mDialogTitle = getTitle();
        }
        ((TextView) v.findViewById(R.id.dialog_title)).setText(mDialogTitle);

        ListView list = (ListView) v.findViewById(android.R.id.list);

        ListAdapter adapter = getAdapter();
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row for the stored value so the current choice shows as selected.
        list.setItemChecked(findIndexOfValue(getValue()), true);
        list.setOnItemClickListener(this);
        return v;
    }

    protected ListAdapter getAdapter() {
        return new ArrayAdapter<CharSequence>(getContext(), R.layout.disconnect_list_preference_btn, getEntries());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }
        mClickedDialogEntryIndex = findIndexOfValue(getValue());
        // Title and positive button are cleared because the custom view carries the title and a
        // row tap replaces the confirm step.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The negative button can be fetched and coloured only after super.showDialog has created
        // the dialog.
        Button negativeButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getContext().getResources().getColor(R.color.disconnect_red));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mClickedDialogEntryIndex = position;
        // Reporting BUTTON_POSITIVE to DialogPreference makes the following dismiss close the
        // dialog with positiveResult true.
        this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        getDialog().dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // ListPreference would save by its own index, which this dialog never sets, so the save
        // below is the only one.
        super.onDialogClosed(false);
        if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry()); // update summary every time our value (selected entry) changes
    }
}
