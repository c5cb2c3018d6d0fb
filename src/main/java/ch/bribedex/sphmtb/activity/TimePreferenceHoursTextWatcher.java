/*
 * Keeps the hours field between 0 and 23 after each edit by rewriting it with the nearest bound
 * when the typed number falls outside that range.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class TimePreferenceHoursTextWatcher implements TextWatcher {

    final MultiListActivity.TimePreference timePreference;

    TimePreferenceHoursTextWatcher (final MultiListActivity.TimePreference timePreference) {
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
            // Empty text is skipped; text that is not an integer makes parseInt throw.
            int insertedValue = Integer.parseInt(s.toString());
            // For example, 30 is rewritten as "23" and a negative number as "00".
            if (insertedValue > 23) {
                timePreference.txtHours.setText("23");
            } else if (insertedValue < 0) {
                timePreference.txtHours.setText("00");
            }
        }
    }
}
