// Stand-in for the ANT Android SDK's AntCommandFailedException.
package com.dsi.ant.channel;

public class AntCommandFailedException extends Exception {

	public AntCommandFailedException(String message) {
		super(message);
	}
}
