// Stand-in for the ANT Android SDK's AntChannelProvider: hands out channels of the device in this process.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

public class AntChannelProvider {

	public AntChannel acquireChannel(Context context, PredefinedNetwork network) throws ChannelNotAvailableException, RemoteException {
		return new AntChannel();
	}

	public int getNumChannelsAvailable() throws RemoteException {
		return 8;
	}

	public boolean isLegacyInterfaceInUse() throws RemoteException {
		return false;
	}
}
