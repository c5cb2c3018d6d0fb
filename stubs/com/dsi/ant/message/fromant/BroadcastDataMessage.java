// Stand-in for the ANT Android SDK's BroadcastDataMessage.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BroadcastDataMessage {

	private final byte[] payload;

	public BroadcastDataMessage(AntMessageParcel parcel) {
		payload = parcel.getMessageContent();
	}

	public byte[] getPayload() {
		return payload;
	}
}
