// Stand-in for the ANT+ Plugins' RequestAccessResult.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
	SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED, UNRECOGNIZED
}
