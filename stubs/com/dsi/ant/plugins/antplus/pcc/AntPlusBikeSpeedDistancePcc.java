// Stand-in for the ANT+ Plugins' AntPlusBikeSpeedDistancePcc: a speed sensor whose wheel revolutions a test or a try hands in.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPluginPcc {

	public abstract static class CalculatedSpeedReceiver {

		private final BigDecimal wheelCircumference;

		/**
		 * @param wheelCircumference metres
		 */
		public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
			this.wheelCircumference = wheelCircumference;
		}

		public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
	}

	private CalculatedSpeedReceiver speedReceiver;

	public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber,
			int searchProximityThreshold, boolean isSpdCadCombinedSensor,
			IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		return grant(new AntPlusBikeSpeedDistancePcc(), antDeviceNumber, resultReceiver, stateReceiver);
	}

	public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
		speedReceiver = receiver;
	}

	/**
	 * Hands a wheel rate of the device to every subscriber, which gets it as speed (m/s) through
	 * its wheel circumference.
	 */
	public static void sendWheelRevolutions(long estTimestamp, BigDecimal revolutionsPerSecond) {
		for (AntPlusBikeSpeedDistancePcc pcc : live(AntPlusBikeSpeedDistancePcc.class)) {
			CalculatedSpeedReceiver r = pcc.speedReceiver;
			if (r != null) r.onNewCalculatedSpeed(estTimestamp, EnumSet.noneOf(EventFlag.class), revolutionsPerSecond.multiply(r.wheelCircumference));
		}
	}
}
