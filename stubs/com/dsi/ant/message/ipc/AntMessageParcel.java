// Stand-in for the ANT Android SDK's AntMessageParcel: carries the message payload only.
package com.dsi.ant.message.ipc;

public class AntMessageParcel {

	private final byte[] content;

	public AntMessageParcel(byte[] content) {
		this.content = content.clone();
	}

	public byte[] getMessageContent() {
		return content.clone();
	}
}
