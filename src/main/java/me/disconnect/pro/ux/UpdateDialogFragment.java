/*
 * Shows a dialog telling the user that a newer version exists. getInstance stores the version in
 * the fragment's arguments, which onCreateDialog reads back to fill the message. The update button
 * opens the download URL with an ACTION_VIEW intent, and the cancel button only closes the dialog.
 */
package me.disconnect.pro.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.R;

public class UpdateDialogFragment extends DialogFragment {

    private static final String VERSION_STRING = "version_string";

    /**
     * Create instances through this factory: the arguments bundle is kept by the framework when
     * the fragment is recreated, while constructor fields would be lost.
     */
    public static UpdateDialogFragment getInstance(String aVersionString) {
        UpdateDialogFragment frag = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(VERSION_STRING, aVersionString);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        String versionString = b.getString(VERSION_STRING);
        // The message resource is a format string whose specifier receives the version.
        String updateString = String.format(
                getActivity().getString(R.string.update_dialog_message),
                versionString);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_dialog_title)
                .setMessage(updateString)

                .setPositiveButton(R.string.update_dialog_update_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent browserIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(DisconnectConfig.UPDATE_DOWNLOAD_URL));
                                startActivity(browserIntent);
                            }
                        })
                .setNegativeButton(R.string.update_dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            // Left empty because AlertDialog dismisses itself on any button click.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();
    }
}
