package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the Path items to store.
 */
public class PathListRest {

	private List<PathRest> pathRests;

	public List<PathRest> getPathRests() {
		return pathRests;
	}
	public void setPathRests(List<PathRest> pathRests) {
		this.pathRests = pathRests;
	}
}
