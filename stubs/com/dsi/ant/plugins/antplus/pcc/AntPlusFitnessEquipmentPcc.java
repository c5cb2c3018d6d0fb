// Stand-in for the ANT+ Plugins' AntPlusFitnessEquipmentPcc: a trainer whose state, general data and power a test or a try hands in.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPluginPcc {

	public enum EquipmentType { GENERAL, TREADMILL, ELLIPTICAL, BIKE, ROWER, CLIMBER, NORDICSKIER, TRAINER, UNKNOWN, UNRECOGNIZED }
	public enum EquipmentState { READY, IN_USE }
	public enum HeartRateDataSource { HAND_CONTACT_SENSOR, EM_5KHz, ANTPLUS_HRM, UNKNOWN }
	public enum TrainerDataSource { TRAINER_DATA }
	public enum TrainerStatusFlag { BICYCLE_POWER_CALIBRATION_REQUIRED }

	public static class CommandStatus {
	}

	public static class Capabilities {
		public Integer maximumResistance;
		public boolean basicResistanceModeSupport;
		public boolean targetPowerModeSupport;
	}

	public static class CalibrationInProgress {
		public int temperatureCondition;
		public BigDecimal currentTemperature;
		public int speedCondition;
		public BigDecimal targetSpinDownTime;
	}

	public static class CalibrationResponse {
		public boolean zeroOffsetCalibrationSuccess;
		public boolean spinDownCalibrationSuccess;
	}

	public static class UserConfiguration {
		public BigDecimal userWeight;
		public BigDecimal bicycleWeight;
		public BigDecimal bicycleWheelDiameter;
	}

	public interface IFitnessEquipmentStateReceiver {
		void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
	}

	public interface IGeneralFitnessEquipmentDataReceiver {
		void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
				long cumulativeDistance, BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed,
				int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
	}

	public interface IGeneralSettingsReceiver {
		void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength, BigDecimal inclinePercentage, int resistanceLevel);
	}

	public interface ICapabilitiesReceiver {
		void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities);
	}

	public interface ICalibrationInProgressReceiver {
		void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationInProgress calibrationInProgress);
	}

	public interface ICalibrationResponseReceiver {
		void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse);
	}

	public interface IUserConfigurationReceiver {
		void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration);
	}

	public interface ICalculatedTrainerPowerReceiver {
		void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
	}

	public abstract static class CalculatedTrainerSpeedReceiver {
		/**
		 * The wheel circumference is ignored and no speed ever reaches this receiver in the stub;
		 * the plugin uses the circumference to turn trainer wheel data into speed.
		 */
		public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference) {
		}

		public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedSpeed);
	}

	public abstract static class CalculatedTrainerDistanceReceiver {
		/**
		 * Circumference ignored here too, while the plugin derives distance from it.
		 */
		public CalculatedTrainerDistanceReceiver(BigDecimal wheelCircumference) {
		}

		public abstract void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedDistance);
	}

	public interface IRawTrainerDataReceiver {
		void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower);
	}

	public interface IRawTrainerTorqueDataReceiver {
		void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque);
	}

	public interface ITrainerStatusReceiver {
		void onNewTrainerStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, EnumSet<TrainerStatusFlag> trainerStatusFlags);
	}

	public interface ICommandStatusReceiver {
		void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus);
	}

	public interface IBasicResistanceReceiver {
		void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
	}

	public interface ITargetPowerReceiver {
		void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower);
	}

	public interface ITrackResistanceReceiver {
		void onNewTrackResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal grade, BigDecimal rollingResistanceCoefficient);
	}

	public interface IWindResistanceReceiver {
		void onNewWindResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal windResistanceCoefficient, int windSpeed, BigDecimal draftingFactor);
	}

	/**
	 * The trainer part of the equipment; of its events only the calculated power is handed in.
	 */
	public class TrainerMethods {
		private ICalculatedTrainerPowerReceiver powerReceiver;

		public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver receiver) { powerReceiver = receiver; }
		/**
		 * This and every later subscribe method in TrainerMethods drops its receiver, so only
		 * calculated trainer power is ever delivered here; the plugin delivers each of these
		 * events from the trainer.
		 */
		public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver receiver) { }
		public void subscribeCalculatedTrainerDistanceEvent(CalculatedTrainerDistanceReceiver receiver) { }
		public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) { }
		public void subscribeRawTrainerTorqueDataEvent(IRawTrainerTorqueDataReceiver receiver) { }
		public void subscribeTrainerStatusEvent(ITrainerStatusReceiver receiver) { }
		public void subscribeCommandStatusEvent(ICommandStatusReceiver receiver) { }
		public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver) { }
		public void subscribeTargetPowerEvent(ITargetPowerReceiver receiver) { }
		public void subscribeTrackResistanceEvent(ITrackResistanceReceiver receiver) { }
		public void subscribeWindResistanceEvent(IWindResistanceReceiver receiver) { }
	}

	private final TrainerMethods trainerMethods = new TrainerMethods();
	private IFitnessEquipmentStateReceiver stateReceiver;
	private IGeneralFitnessEquipmentDataReceiver generalDataReceiver;

	public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewPersonalSessionAccess(Context context,
			IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
			IFitnessEquipmentStateReceiver equipmentStateReceiver, int channelDeviceId) {
		AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
		pcc.stateReceiver = equipmentStateReceiver;
		return grant(pcc, channelDeviceId, resultReceiver, stateReceiver);
	}

	public TrainerMethods getTrainerMethods() { return trainerMethods; }
	public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) { generalDataReceiver = receiver; }
	/**
	 * This and the next four subscribe methods drop their receivers, so settings, capabilities,
	 * calibration and user configuration never arrive in the stub, unlike the plugin.
	 */
	public void subscribeGeneralSettingsEvent(IGeneralSettingsReceiver receiver) { }
	public void subscribeCapabilitiesEvent(ICapabilitiesReceiver receiver) { }
	public void subscribeCalibrationInProgressEvent(ICalibrationInProgressReceiver receiver) { }
	public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver receiver) { }
	public void subscribeUserConfigurationEvent(IUserConfigurationReceiver receiver) { }

	/**
	 * Hands the equipment type and state of the device to every holder of an access.
	 */
	public static void sendEquipmentState(long estTimestamp, EquipmentType type, EquipmentState state) {
		for (AntPlusFitnessEquipmentPcc pcc : live(AntPlusFitnessEquipmentPcc.class)) {
			if (pcc.stateReceiver != null) pcc.stateReceiver.onNewFitnessEquipmentState(estTimestamp, EnumSet.noneOf(EventFlag.class), type, state);
		}
	}

	/**
	 * Hands general data of the device (speed m/s, heart rate) to every subscriber.
	 */
	public static void sendGeneralData(long estTimestamp, BigDecimal speed, int heartRate) {
		for (AntPlusFitnessEquipmentPcc pcc : live(AntPlusFitnessEquipmentPcc.class)) {
			// Elapsed time and distance are fixed at zero, the virtual-speed flag at false and the
			// heart-rate source at ANTPLUS_HRM, whereas the plugin reports each of them from the
			// equipment.
			if (pcc.generalDataReceiver != null) pcc.generalDataReceiver.onNewGeneralFitnessEquipmentData(estTimestamp,
					EnumSet.noneOf(EventFlag.class), BigDecimal.ZERO, 0, speed, false, heartRate, HeartRateDataSource.ANTPLUS_HRM);
		}
	}

	/**
	 * Hands a trainer power (W) of the device to every subscriber.
	 */
	public static void sendTrainerPower(long estTimestamp, BigDecimal power) {
		for (AntPlusFitnessEquipmentPcc pcc : live(AntPlusFitnessEquipmentPcc.class)) {
			ICalculatedTrainerPowerReceiver r = pcc.trainerMethods.powerReceiver;
			if (r != null) r.onNewCalculatedTrainerPower(estTimestamp, EnumSet.noneOf(EventFlag.class), TrainerDataSource.TRAINER_DATA, power);
		}
	}
}
