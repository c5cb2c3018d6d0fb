/*
 * Launches MainActivity with path type 6 for the dialog's session and chosen equipment, then
 * finishes the hosting activity and closes the dialog.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;
import android.content.Intent;

class EquipmentOnlyPreferenceOkListener implements DialogInterface.OnClickListener {

    final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference;

    EquipmentOnlyPreferenceOkListener(final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference) {
        this.equipmentOnlyPreference = equipmentOnlyPreference;
    }

    public void onClick(DialogInterface dialog, int id) {
        // A value of -1 makes OK do nothing, so the dialog stays open until the spinner has stored
        // an equipment id.
        if (equipmentOnlyPreference.chosenEquipmentConfiguration != -1) {
            // Uses the preference's activity field rather than getActivity(), unlike the distance
            // and time listeners.
            Intent intent = new Intent(equipmentOnlyPreference.activity, MainActivity.class);
            intent.putExtra("PathType", 6);
            intent.putExtra("SessionId", equipmentOnlyPreference.sessionId);
            intent.putExtra("Equipment", equipmentOnlyPreference.chosenEquipmentConfiguration);
            equipmentOnlyPreference.activity.startActivity(intent);
            equipmentOnlyPreference.activity.finish();
            dialog.dismiss();
        }
    }
}
