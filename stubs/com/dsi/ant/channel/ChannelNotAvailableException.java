// Stand-in for the ANT Android SDK's ChannelNotAvailableException.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {

	public ChannelNotAvailableException(String message) {
		super(message);
	}
}
