// Stand-in for the ANT+ Plugins' AntPlusBikeCadencePcc: a combined speed and cadence sensor whose cadence a test or a try hands in.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {

	public interface ICalculatedCadenceReceiver {
		void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
	}

	private ICalculatedCadenceReceiver cadenceReceiver;

	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber,
			int searchProximityThreshold, boolean isSpdCadCombinedSensor,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		return grant(new AntPlusBikeCadencePcc(), antDeviceNumber, resultReceiver, stateReceiver);
	}

	/**
	 * The preferred-search form grants device 1 at once here; the plugin's Activity form shows a
	 * search for the user to pick a sensor from.
	 */
	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Activity activity, Context context,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		return grant(new AntPlusBikeCadencePcc(), 0, resultReceiver, stateReceiver);
	}

	public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
		cadenceReceiver = receiver;
	}

	/**
	 * Always true in this stub, while the plugin answers from the sensor actually connected.
	 */
	public boolean isSpeedAndCadenceCombinedSensor() {
		return true;
	}

	/**
	 * Hands a cadence (rpm) of the device to every subscriber.
	 */
	public static void sendCadence(long estTimestamp, BigDecimal cadence) {
		for (AntPlusBikeCadencePcc pcc : live(AntPlusBikeCadencePcc.class)) {
			if (pcc.cadenceReceiver != null) pcc.cadenceReceiver.onNewCalculatedCadence(estTimestamp, EnumSet.noneOf(EventFlag.class), cadence);
		}
	}
}
