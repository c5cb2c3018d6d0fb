// Stand-in for the ANT Android SDK's AntChannel: its far end is a device that a test or a try drives.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntChannel {

	private static final List<AntChannel> OPEN = new CopyOnWriteArrayList<AntChannel>();
	private static volatile byte[] lastSent;

	private IAntChannelEventHandler handler;

	public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
		this.handler = handler;
	}

	public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException {
	}

	public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
	}

	public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
	}

	public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
	}

	public void open() throws RemoteException, AntCommandFailedException {
		OPEN.add(this);
	}

	public void setBroadcastData(byte[] data) throws RemoteException {
		lastSent = data.clone();
	}

	public void release() {
		OPEN.remove(this);
		handler = null;
	}

	/**
	 * Hands an 8-byte broadcast of the device to every open channel.
	 */
	public static void broadcastFromDevice(byte[] payload) {
		for (AntChannel channel : OPEN) {
			IAntChannelEventHandler h = channel.handler;
			if (h != null) h.onReceiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(payload));
		}
	}

	/**
	 * The data the app last gave a channel to send to the device.
	 */
	public static byte[] getLastSent() {
		return lastSent;
	}
}
