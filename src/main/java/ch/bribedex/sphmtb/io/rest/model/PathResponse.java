/*
 * Adds the downloaded Path items to the shared reply envelope; the list is null when absent.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the Path items.
 */
public class PathResponse extends BaseResponse {

	private List<PathRest> paths;

	public List<PathRest> getPaths() {
		return paths;
	}
	public void setPaths(List<PathRest> paths) {
		this.paths = paths;
	}
}
