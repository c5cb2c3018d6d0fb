/*
 * Keeps the minutes field between 0 and 59 after each edit, replacing an out-of-range number with
 * the nearest bound.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class TimePreferenceMinutesTextWatcher implements TextWatcher {

    final MultiListActivity.TimePreference timePreference;

    TimePreferenceMinutesTextWatcher (final MultiListActivity.TimePreference timePreference) {
        this.timePreference = timePreference;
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
        if (!s.toString().isEmpty()) {
            // Runs only on non-empty text; text that is not an integer makes parseInt throw.
            int insertedValue = Integer.parseInt(s.toString());
            // For example, typing 75 rewrites the field to "59" and a negative number to "00".
            if (insertedValue > 59) {
                timePreference.txtMinutes.setText("59");
            } else if (insertedValue < 0) {
                timePreference.txtMinutes.setText("00");
            }
        }
    }
}
