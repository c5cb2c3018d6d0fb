// Stand-in for the ANT+ Plugins' AntPluginPcc: a device in this process grants every access request at once.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AntPluginPcc {

	public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}

	public interface IDeviceStateChangeReceiver {
		void onDeviceStateChange(DeviceState newDeviceState);
	}

	private static final List<AntPluginPcc> LIVE = new CopyOnWriteArrayList<AntPluginPcc>();

	private int deviceNumber;
	private IDeviceStateChangeReceiver stateReceiver;

	/**
	 * Device number 0 (any) or -1 (search) finds device 1.
	 */
	protected static <T extends AntPluginPcc> PccReleaseHandle<T> grant(T pcc, int deviceNumber,
			IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		AntPluginPcc base = pcc;
		base.deviceNumber = deviceNumber > 0 ? deviceNumber : 1;
		base.stateReceiver = stateReceiver;
		LIVE.add(base);
		// Access is granted at once and reported as SUCCESS with TRACKING before the handle is
		// returned; the plugin's own requestAccess searches first and reports its result later
		// through the receiver.
		resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
		return new PccReleaseHandle<T>(pcc);
	}

	protected static <T extends AntPluginPcc> List<T> live(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (AntPluginPcc pcc : LIVE) {
			if (type.isInstance(pcc)) list.add(type.cast(pcc));
		}
		return list;
	}

	public static String getMissingDependencyName() {
		return "ANT+ Plugins Service";
	}

	public String getDeviceName() {
		return getClass().getSimpleName() + " " + deviceNumber;
	}

	public int getAntDeviceNumber() {
		return deviceNumber;
	}

	public void releaseAccess() {
		LIVE.remove(this);
	}

	/**
	 * Hands a state change of the device to the holder of this access.
	 */
	public void changeDeviceState(DeviceState state) {
		if (stateReceiver != null) stateReceiver.onDeviceStateChange(state);
	}
}
