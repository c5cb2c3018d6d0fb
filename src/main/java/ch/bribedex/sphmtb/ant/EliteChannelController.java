package ch.bribedex.sphmtb.ant;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import ch.bribedex.sphmtb.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * ANT channel to an Elite trainer. The first data from the trainer sends the
 * "channel_opened_msg3" broadcast the simulator services wait for; after each message from the
 * trainer the current resistance goes back to it.
 *
 * The trainer's channel parameters and resistance payload are not given by the app; this class
 * uses device type 17 (fitness equipment), transmission type 0 (any), period 8192 (4 Hz), RF
 * channel 57 (2457 MHz), and sends the resistance as a "basic resistance" page: byte 0 = 0x30,
 * bytes 1..6 = 0xFF, byte 7 = the 0..255 level scaled to 0..200 half-percent steps.
 */
public class EliteChannelController {

	private static final String TAG = "SPH." + EliteChannelController.class.getSimpleName();

	private static final int DEVICE_TYPE = 17;
	private static final int TRANSMISSION_TYPE = 0;
	private static final int CHANNEL_PERIOD = 8192;
	private static final int RF_FREQUENCY = 57;
	private static final int PAGE_BASIC_RESISTANCE = 0x30;

	public interface ChannelBroadcastListener {
		void onBroadcastChanged(EliteChannelInfo info);
	}

	private final Context context;
	private final boolean isMaster;
	private final int deviceNumber;
	private final ChannelBroadcastListener listener;
	private final EliteChannelInfo channelInfo;
	private AntChannel antChannel;

	private volatile int resistance = -1;
	private boolean communicationStarted;

	public EliteChannelController(Context context, AntChannel antChannel, boolean isMaster, int deviceNumber, ChannelBroadcastListener listener) {
		this.context = context;
		this.antChannel = antChannel;
		this.isMaster = isMaster;
		this.deviceNumber = deviceNumber;
		this.listener = listener;
		channelInfo = new EliteChannelInfo(deviceNumber, isMaster);
	}

	public boolean openChannel() {
		try {
			antChannel.setChannelEventHandler(eventHandler);
			antChannel.assign(isMaster ? ChannelType.BIDIRECTIONAL_MASTER : ChannelType.BIDIRECTIONAL_SLAVE);
			antChannel.setChannelId(new ChannelId(deviceNumber, DEVICE_TYPE, TRANSMISSION_TYPE));
			antChannel.setPeriod(CHANNEL_PERIOD);
			antChannel.setRfFrequency(RF_FREQUENCY);
			antChannel.open();
			return true;
		} catch (RemoteException e) {
			fail("Apertura canale fallita: " + e.getMessage());
		} catch (AntCommandFailedException e) {
			fail("Apertura canale fallita: " + e.getMessage());
		}
		return false;
	}

	/**
	 * 0..255; sent after the next message from the trainer.
	 */
	public void setResistanceValue(int resistance) {
		this.resistance = resistance;
	}

	public synchronized void close() {
		if (antChannel != null) {
			antChannel.release();
			antChannel = null;
		}
	}

	static byte[] resistancePage(int resistance) {
		byte[] page = { (byte) PAGE_BASIC_RESISTANCE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0 };
		page[7] = (byte) Math.round(resistance * 200 / 255f);
		return page;
	}

	private void fail(String error) {
		Log.e(TAG, error);
		channelInfo.die(error);
		listener.onBroadcastChanged(channelInfo);
	}

	private synchronized void onTrainerData(byte[] payload) throws RemoteException {
		if (!communicationStarted) {
			communicationStarted = true;
			context.sendBroadcast(new Intent("channel_opened_msg3"));
		}
		channelInfo.broadcastData = payload;
		listener.onBroadcastChanged(channelInfo);
		int value = resistance;
		if (value >= 0 && antChannel != null) antChannel.setBroadcastData(resistancePage(value));
	}

	private final IAntChannelEventHandler eventHandler = new IAntChannelEventHandler() {

		@Override
		public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
			if (messageType != MessageFromAntType.BROADCAST_DATA) return;
			try {
				onTrainerData(new BroadcastDataMessage(antParcel).getPayload());
			} catch (RemoteException e) {
				fail("Invio resistenza fallito: " + e.getMessage());
			}
		}

		@Override
		public void onChannelDeath() {
			fail("Canale ANT perso");
		}
	};
}
