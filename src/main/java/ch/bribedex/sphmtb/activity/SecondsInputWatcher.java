/*
 * Keeps the seconds field of the min/sec picker dialog between 0 and 59 while the user types, by
 * rewriting the field's text after each edit; the other two callbacks are empty.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class SecondsInputWatcher implements TextWatcher {

    final SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog;

    SecondsInputWatcher( SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog ) {
        this.pickerDialog = pickerDialog;
    }

    @Override
    public void afterTextChanged( Editable s ) {
        // Empty text passes unchanged so the field can be cleared. Otherwise, for example, "90" is
        // parsed to 90 and replaced by "59"; the rewritten "59" parses in range, so a repeated
        // callback leaves it as is.
        if ( !( s.toString().isEmpty() ) ) {
            int    insertedValue    = Integer.parseInt( s.toString() );

            if ( insertedValue > 59 ) {
                pickerDialog.txtSeconds.setText( "59" );
            }
            else if ( insertedValue < 0 ) {
                pickerDialog.txtSeconds.setText( "00" );
            }
        }
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        // unused
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {
        // unused
    }
}
