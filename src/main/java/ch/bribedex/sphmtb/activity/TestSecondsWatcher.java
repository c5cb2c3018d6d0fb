/*
 * Keeps the picker's seconds field within 0 to 59 while the user types, by rewriting out-of-range
 * text after each change. The other two TextWatcher callbacks do nothing.
 */
package ch.bribedex.sphmtb.activity;

import android.text.Editable;
import android.text.TextWatcher;

class TestSecondsWatcher implements TextWatcher
{
	final TestSetupActivity.TestMinSecPickerDialog pickerDialog;
	
	TestSecondsWatcher(TestSetupActivity.TestMinSecPickerDialog dialog)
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
			// Typing "90" replaces the text with "59" and moves the cursor to its end. The rewrite
			// fires this method again, but 59 is in range, so it stops there.
			int insertedValue = Integer.parseInt(s.toString());
			
			if (insertedValue > 59)
			{
				pickerDialog.txtSeconds.setText("59");
				pickerDialog.txtSeconds.setSelection(pickerDialog.txtSeconds.getText().length());
			}
			else if (insertedValue < 0)
			{
				pickerDialog.txtSeconds.setText("00");
				pickerDialog.txtSeconds.setSelection(pickerDialog.txtSeconds.getText().length());
			}	
		}
	}
	
}
