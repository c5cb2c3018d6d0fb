/*
 * Sets the recording_low_battery_key preference to true through PrefUtils on every received
 * broadcast, ignoring the intent's contents; nothing here ever sets it back to false.
 */
package ch.bribedex.sphmtb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.bribedex.sphmtb.util.PrefUtils;

public class BatteryBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Save the current battery state as  low battery
		PrefUtils.setBoolean(context,R.string.recording_low_battery_key,true);

	}
}
