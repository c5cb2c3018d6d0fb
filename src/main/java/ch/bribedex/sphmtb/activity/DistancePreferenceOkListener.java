/*
 * Turns the distance dialog's input into a launch of MainActivity with path type 2. It passes the
 * path id, the distance target, the threshold and the chosen equipment, then finishes the hosting
 * activity. The click does nothing unless some distance is given and equipment has been chosen.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;
import android.content.Intent;

class DistancePreferenceOkListener implements DialogInterface.OnClickListener {

    final MultiListActivity.DistancePreference distancePreference;

    DistancePreferenceOkListener (final MultiListActivity.DistancePreference distancePreference) {
        this.distancePreference = distancePreference;
    }

    public void onClick(DialogInterface dialog, int id) {
        String txtBig = distancePreference.txtDistanceBig.getText().toString();
        String txtSmall = distancePreference.txtDistanceSmall.getText().toString();
        // Empty distance fields become "0" here, so the check below and the target string always
        // have two parts.
        if (txtBig.isEmpty()) {
            txtBig = "0";
        }
        if (txtSmall.isEmpty()) {
            txtSmall = "0";
        }
        String txtThr = distancePreference.txtThreshold.getText().toString();
        float floThr;
        if (txtThr.isEmpty()) {
            floThr = 0;
        } else {
            // Text that is not a number makes parseFloat throw NumberFormatException, which
            // nothing here catches.
            floThr = Float.parseFloat(txtThr);
        }
        // A chosenEquipmentConfiguration of -1 blocks the launch, as do two fields both reading
        // exactly "0".
        if ((!txtBig.equals("0") || !txtSmall.equals("0")) && distancePreference.chosenEquipmentConfiguration != -1) {
            Intent intent = new Intent(distancePreference.getActivity(), MainActivity.class);
            intent.putExtra("PathType", 2);
            intent.putExtra("PathId", distancePreference.pathId);
            // Sent as "big/small" text; for example, 5 and 250 give "5/250", and an empty small
            // field gives "5/0".
            intent.putExtra("PathTarget", txtBig + "/" + txtSmall);
            intent.putExtra("PathSubTarget", floThr);
            intent.putExtra("Equipment", distancePreference.chosenEquipmentConfiguration);
            distancePreference.getActivity().startActivity(intent);
            distancePreference.getActivity().finish();
            dialog.dismiss();
        }
    }
}
