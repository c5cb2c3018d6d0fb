// Stand-in for the ANT+ Plugins' AntPlusBikePowerPcc: a power meter whose power a test or a try hands in.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPluginPcc {

	public enum DataSource {
		POWER_ONLY_DATA
	}

	public interface ICalculatedPowerReceiver {
		void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
	}

	private ICalculatedPowerReceiver powerReceiver;

	public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber,
			int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		// The proximity threshold is ignored here; the plugin uses it to limit which nearby
		// sensors its search accepts.
		return grant(new AntPlusBikePowerPcc(), antDeviceNumber, resultReceiver, stateReceiver);
	}

	public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Activity activity, Context context,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		// This form skips any search and grants device 1 at once, unlike the plugin, which lets
		// the user choose a sensor.
		return grant(new AntPlusBikePowerPcc(), 0, resultReceiver, stateReceiver);
	}

	public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
		powerReceiver = receiver;
	}

	/**
	 * Hands a power (W) of the device to every subscriber.
	 */
	public static void sendPower(long estTimestamp, BigDecimal power) {
		for (AntPlusBikePowerPcc pcc : live(AntPlusBikePowerPcc.class)) {
			if (pcc.powerReceiver != null) pcc.powerReceiver.onNewCalculatedPower(estTimestamp, EnumSet.noneOf(EventFlag.class), DataSource.POWER_ONLY_DATA, power);
		}
	}
}
