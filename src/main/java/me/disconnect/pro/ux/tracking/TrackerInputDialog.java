/*
 * Shows a title-less dialog with one text field and hands its text back to the hosting activity
 * when the keyboard's Done action is pressed. The activity must implement
 * TrackerInputDialogListener, because the result is delivered by casting getActivity() to it; then
 * the dialog closes itself.
 */
package me.disconnect.pro.ux.tracking;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import me.disconnect.pro.R;

/**
 * A simple fragment object from which an input to a text box is requested from the user
 */
public class TrackerInputDialog extends DialogFragment implements TextView.OnEditorActionListener {

    private EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before any content is set, so it is done here,
        // before onCreateView's layout is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracker_input_dialog, container);
        mEditText = (EditText) view.findViewById(R.id.website);
        mEditText.requestFocus();
        // Together with requestFocus, this makes the keyboard open at once on the website field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other action returns false, so the editor keeps its default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text to activity
            TrackerInputDialogListener activity = (TrackerInputDialogListener) getActivity();
            activity.onFinishTrackerInputDialog(mEditText.getText().toString());
            this.dismiss();
            return true;
        }
        return false;
    }

    public interface TrackerInputDialogListener {
        void onFinishTrackerInputDialog(String inputText);
    }
}
