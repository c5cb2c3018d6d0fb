// Stand-in for the ANT+ Plugins' AntPlusHeartRatePcc: a heart-rate monitor whose readings a test or a try hands in.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {

	public enum DataState {
		LIVE_DATA, ZERO_DETECTED
	}

	public interface IHeartRateDataReceiver {
		void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
				long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
	}

	private IHeartRateDataReceiver heartRateReceiver;

	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
			int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
			IDeviceStateChangeReceiver stateReceiver) {
		// The proximity threshold is ignored in this stub; the plugin uses it to restrict the
		// search to nearby monitors.
		return grant(new AntPlusHeartRatePcc(), antDeviceNumber, resultReceiver, stateReceiver);
	}

	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity activity, Context context,
			boolean skipPreferredSearch, int searchProximityThreshold,
			IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		// Grants device 1 at once with no search, unlike the plugin's Activity form, which shows a
		// device picker.
		return grant(new AntPlusHeartRatePcc(), 0, resultReceiver, stateReceiver);
	}

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
		heartRateReceiver = receiver;
	}

	/**
	 * Hands a heart-rate reading of the device to every subscriber.
	 */
	public static void sendHeartRate(long estTimestamp, int computedHeartRate) {
		for (AntPlusHeartRatePcc pcc : live(AntPlusHeartRatePcc.class)) {
			if (pcc.heartRateReceiver != null) pcc.heartRateReceiver.onNewHeartRateData(estTimestamp,
					EnumSet.noneOf(EventFlag.class), computedHeartRate, 0, BigDecimal.ZERO, DataState.LIVE_DATA);
		}
	}
}
