package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

/**
 * OK button of the minutes/seconds picker. The dialog's host must be a SubsessionModelActivity,
 * because the values are handed to it by cast.
 */
class TimeMinSecPickerOkListener implements DialogInterface.OnClickListener {

    final SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog;

    TimeMinSecPickerOkListener( SubsessionModelActivity.TimeMinSecPickerDialog pickerDialog ) {
        this.pickerDialog = pickerDialog;
    }

    @Override
    public void onClick( DialogInterface dialog, int id ) {
        //OK clicked, communication with activity
        String minutes = pickerDialog.txtMinutes.getText().toString();
        String seconds = pickerDialog.txtSeconds.getText().toString();
        // With both fields empty nothing is sent. If only one is empty, that one is sent as "0".
        if ( !(minutes.isEmpty() ) || !(seconds.isEmpty() ) ) { //anyway a least one is not empty
            if ( minutes.isEmpty() ) { minutes = "0"; }
            else if ( seconds.isEmpty() ) { seconds = "0"; }
        }
        else { return; } //do nothing: minutes and seconds are empty
        //communication with parent activity
        ( (SubsessionModelActivity)pickerDialog.getActivity() ).communicationDialogToActivity( minutes, seconds, pickerDialog.editText );
        dialog.dismiss();
    }

}
