/*
 * Reads hours, minutes and a threshold from the time dialog. When the duration is not zero and an
 * equipment id is set, it launches MainActivity with path type 3 and finishes the hosting
 * activity. Empty fields count as zero.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;
import android.content.Intent;

class TimePreferenceOkListener implements DialogInterface.OnClickListener {

    final MultiListActivity.TimePreference timePreference;

    TimePreferenceOkListener (final MultiListActivity.TimePreference timePreference) {
        this.timePreference = timePreference;
    }

    public void onClick(DialogInterface dialog, int id) {
        int tmpHours;
        int tmpMinutes;
        String txtH = timePreference.txtHours.getText().toString();
        String txtM = timePreference.txtMinutes.getText().toString();
        if (txtH.isEmpty()) {
            tmpHours = 0;
        } else {
            // Text that is not an integer makes parseInt throw here, as parseFloat does for the
            // threshold below.
            tmpHours = Integer.parseInt(txtH);
        }
        if (txtM.isEmpty()) {
            tmpMinutes = 0;
        } else {
            tmpMinutes = Integer.parseInt(txtM);
        }
        String txtThr = timePreference.txtThreshold.getText().toString();
        float floThr;
        if (txtThr.isEmpty()) {
            floThr = 0;
        } else {
            floThr = Float.parseFloat(txtThr);
        }
        // A duration of 0 h 0 min, or an equipment id of -1, makes the click do nothing; unlike
        // the distance listener, this one never calls dismiss itself.
        if ((tmpHours != 0 || tmpMinutes != 0) && timePreference.chosenEquipmentConfiguration != -1) {
            Intent intent = new Intent(timePreference.getActivity(), MainActivity.class);
            intent.putExtra("PathType", 3);
            intent.putExtra("PathId", timePreference.pathId);
            // Numbers are sent unpadded; for example, 1 hour 5 minutes gives "1/5".
            intent.putExtra("PathTarget", tmpHours + "/" + tmpMinutes);
            intent.putExtra("PathSubTarget", floThr);
            intent.putExtra("Equipment", timePreference.chosenEquipmentConfiguration);
            timePreference.getActivity().startActivity(intent);
            timePreference.getActivity().finish();
        }
    }
}
