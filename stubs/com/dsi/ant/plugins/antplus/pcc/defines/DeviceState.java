// Stand-in for the ANT+ Plugins' DeviceState.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
	DEAD, SEARCHING, TRACKING
}
