/*
 * Handles the OK button of the minutes/seconds picker. It reads both fields and, when at least one
 * has text, passes them to TestSetupActivity.communicationDialogToActivity and closes the dialog.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class TestMinSecPickerOkListener implements DialogInterface.OnClickListener
{
	final TestSetupActivity.TestMinSecPickerDialog pickerDialog;
	
	TestMinSecPickerOkListener(TestSetupActivity.TestMinSecPickerDialog dialog)
	{
		pickerDialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		String minutes = pickerDialog.txtMinutes.getText().toString();
		String seconds = pickerDialog.txtSeconds.getText().toString();

		// A blank field next to a filled one becomes "0", so "" and "30" are passed on as "0" and
		// "30". When both fields are blank, nothing is passed on.
		if (!(minutes.isEmpty()) || !(seconds.isEmpty()))
		{
			if (minutes.isEmpty())
				minutes = "0";
			else if (seconds.isEmpty())
				seconds = "0";
			
			((TestSetupActivity) pickerDialog.getActivity()).communicationDialogToActivity(minutes, seconds);
			dialog.dismiss();
		}
	}
	
}
