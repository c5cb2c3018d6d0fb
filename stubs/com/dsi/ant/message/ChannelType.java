// Stand-in for the ANT Android SDK's ChannelType.
package com.dsi.ant.message;

public enum ChannelType {
	BIDIRECTIONAL_SLAVE, BIDIRECTIONAL_MASTER
}
