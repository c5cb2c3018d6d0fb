/*
 * Keeps the distance dialog's chosen equipment id in step with the spinner, using the picked
 * position as an index into equipIds.
 */
package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

class DistancePreferenceItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final MultiListActivity.DistancePreference distancePreference;

    DistancePreferenceItemSelectedListener (final MultiListActivity.DistancePreference distancePreference) {
        this.distancePreference = distancePreference;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id) {
        // The spinner entries must line up with equipIds, or the index is wrong or out of bounds.
        distancePreference.chosenEquipmentConfiguration = distancePreference.equipIds[position];
    }

    /**
     * Clearing the selection keeps the last chosen id.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
