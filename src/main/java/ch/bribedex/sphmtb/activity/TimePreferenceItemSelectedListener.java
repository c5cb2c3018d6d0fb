/*
 * Stores in the time dialog the equipment id from equipIds at the spinner position picked, so the
 * two must line up.
 */
package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

class TimePreferenceItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final MultiListActivity.TimePreference timePreference;

    TimePreferenceItemSelectedListener (final MultiListActivity.TimePreference timePreference) {
        this.timePreference = timePreference;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
        timePreference.chosenEquipmentConfiguration = timePreference.equipIds[position];
    }

    /**
     * When the selection is cleared, the earlier id is kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
