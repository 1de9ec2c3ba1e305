/*
 * Shows a single-choice dialog of locations, preselecting the index saved in DisconnectPrefs.
 * Choosing a different entry stores it and, when prefs report protection is on, asks a new
 * VpnManager to connect. Choosing the current entry or the dismiss button only closes the dialog.
 */
package me.disconnect.pro.ux.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.vpn.VpnManager;

public class LocationFragment extends DialogFragment {

    public static LocationFragment getInstance() {
        return new LocationFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final DisconnectPrefs prefs = new DisconnectPrefs(getActivity());
        // Read once when the dialog is built; the click listener compares against this value, not
        // against prefs at click time.
        final int locationIndex = prefs.getLocationIndex();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_dialog_title)
               .setNegativeButton(R.string.location_fragment_dismiss, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                       LocationFragment.this.getDialog().cancel();
                   }
        })
               .setSingleChoiceItems(R.array.location_descriptions, prefs.getLocationIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: with saved index 2, tapping 2 writes nothing and connects
                        // nothing; tapping 0 saves location 0 before any connect.
                        if (locationIndex != which) {
                            prefs.setLocation(which);
                            if (prefs.isProtected()) {
                                VpnManager vpnManager = new VpnManager(LocationFragment.this.getActivity());
                                vpnManager.connectVPN();
                            }
                        }
                        // Every tap closes the dialog, so there is no confirm button.
                        LocationFragment.this.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
