// Stand-in for the ANT Android SDK's PredefinedNetwork.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
	PUBLIC, ANT_PLUS
}
