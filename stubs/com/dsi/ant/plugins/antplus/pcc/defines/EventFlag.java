// Stand-in for the ANT+ Plugins' EventFlag.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
	UNRECOGNIZED_FLAG_PRESENT
}
