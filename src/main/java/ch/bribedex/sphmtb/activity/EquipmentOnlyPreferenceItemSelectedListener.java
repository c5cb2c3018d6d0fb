/*
 * Stores the equipment id from equipIds at the spinner position the user picks, so equipIds must
 * have an entry for every spinner position.
 */
package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

class EquipmentOnlyPreferenceItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference;

    EquipmentOnlyPreferenceItemSelectedListener(final MultiListActivity.EquipmentOnlyPreference equipmentOnlyPreference) {
        this.equipmentOnlyPreference = equipmentOnlyPreference;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
        equipmentOnlyPreference.chosenEquipmentConfiguration = equipmentOnlyPreference.equipIds[position];
    }

    /**
     * With nothing selected, the previously stored id remains.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
