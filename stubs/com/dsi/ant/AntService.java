// Stand-in for the ANT Android SDK's AntService: the ANT radio service of a device in this process.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {

	private final AntChannelProvider channelProvider = new AntChannelProvider();

	public AntService(IBinder binder) {
	}

	/**
	 * Connects on the main looper, as the radio service would answer a bind.
	 */
	public static boolean bindService(Context context, final ServiceConnection connection) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connection.onServiceConnected(new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService"), new Binder());
			}
		});
		return true;
	}

	public AntChannelProvider getChannelProvider() throws RemoteException {
		return channelProvider;
	}
}
