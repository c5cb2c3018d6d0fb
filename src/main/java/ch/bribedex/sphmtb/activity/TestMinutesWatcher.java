/*
 * Keeps the picker's minutes field within 0 to 59 while the user types, by rewriting out-of-range
 * text after each change. The other two TextWatcher callbacks do nothing.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class TestMinutesWatcher implements TextWatcher
{
	final TestSetupActivity.TestMinSecPickerDialog pickerDialog;
	
	TestMinutesWatcher(TestSetupActivity.TestMinSecPickerDialog dialog)
	{
		pickerDialog = dialog;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		if (!(s.toString().isEmpty()))
		{
			// Typing "75" replaces the text with "59" and moves the cursor to its end. The rewrite
			// fires this method again, but 59 is in range, so it stops there.
			int insertedValue = Integer.parseInt(s.toString());
			
			if (insertedValue > 59)
			{
				pickerDialog.txtMinutes.setText("59");
				pickerDialog.txtMinutes.setSelection(pickerDialog.txtMinutes.getText().length());
			}
			else if (insertedValue < 0)
			{
				pickerDialog.txtMinutes.setText("00");
				pickerDialog.txtMinutes.setSelection(pickerDialog.txtMinutes.getText().length());
			}	
		}
	}
	
}
