// Stand-in for the ANT Android SDK's MessageFromAntType.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
	BROADCAST_DATA, ACKNOWLEDGED_DATA, CHANNEL_EVENT
}
