/*
 * Dismisses the equipment-only dialog on cancel; unlike its OK listener, it never launches
 * MainActivity or finishes the activity.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class EquipmentOnlyPreferenceCancelListener implements DialogInterface.OnClickListener {

    final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference;

    EquipmentOnlyPreferenceCancelListener(final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference) {
        this.equipmentOnlyPreference = equipmentOnlyPreference;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
