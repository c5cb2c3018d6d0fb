/*
 * Clamps the value of the small distance field after each edit, with the upper limit depending on
 * the unit setting passed in. The field is rewritten only when the number is out of range.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class DistancePreferenceTextWatcher implements TextWatcher {

    final MultiListActivity.DistancePreference distancePreference;
    private final int measureUnits;

    DistancePreferenceTextWatcher (final MultiListActivity.DistancePreference distancePreference, final int measureUnits) {
        this.distancePreference = distancePreference;
        this.measureUnits = measureUnits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // don't do anything
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // don't do anything
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is skipped so the field can be cleared; text that is not an integer makes
        // parseInt throw.
        if (!s.toString().isEmpty()) {
            int insertedValue = Integer.parseInt(s.toString());
            // Units 0 caps at 999 and any other units value caps at 1759; for example, 1800
            // becomes "1759" with units 1 and "999" with units 0.
            if (measureUnits == 0) {
                if (insertedValue >= 1000) {
                    distancePreference.txtDistanceSmall.setText("999");
                } else if (insertedValue < 0) {
                    distancePreference.txtDistanceSmall.setText("0");
                }
            } else {
                if (insertedValue >= 1760) {
                    distancePreference.txtDistanceSmall.setText("1759");
                } else if (insertedValue < 0) {
                    distancePreference.txtDistanceSmall.setText("0");
                }
            }
        }
    }
}
