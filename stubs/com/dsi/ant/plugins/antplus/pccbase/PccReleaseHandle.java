// Stand-in for the ANT+ Plugins' PccReleaseHandle.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {

	private final T pcc;

	PccReleaseHandle(T pcc) {
		this.pcc = pcc;
	}

	public void close() {
		pcc.releaseAccess();
	}
}
