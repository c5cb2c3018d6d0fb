/*
 * Keeps the minutes field of the min/sec picker dialog between 0 and 59 while the user types, by
 * rewriting the field's text after each edit; only afterTextChanged does any work.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class MinutesInputWatcher implements TextWatcher {

    final SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog;

    MinutesInputWatcher( SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog ) {
        this.pickerDialog = pickerDialog;
    }

    @Override
    public void afterTextChanged( Editable s ) {
        // Empty text is skipped so the field can be cleared. Otherwise the text is parsed as a
        // decimal int and, for example, "75" is replaced by "59", which is itself in range, so a
        // repeat call with it changes nothing.
        if ( !( s.toString().isEmpty() ) ) {
            int    insertedValue    = Integer.parseInt( s.toString() );

            if ( insertedValue > 59 ) {
                pickerDialog.txtMinutes.setText( "59" );
            }
            else if ( insertedValue < 0 ) {
                pickerDialog.txtMinutes.setText( "00" );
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
