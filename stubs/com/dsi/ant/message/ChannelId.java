// Stand-in for the ANT Android SDK's ChannelId.
package com.dsi.ant.message;

public class ChannelId {

	public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
	}
}
