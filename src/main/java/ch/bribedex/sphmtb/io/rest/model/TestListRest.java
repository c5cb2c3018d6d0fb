package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the Test items to store.
 */
public class TestListRest {

	private List<TestRest> testRests;

	public List<TestRest> getTestRests() {
		return testRests;
	}
	public void setTestRests(List<TestRest> testRests) {
		this.testRests = testRests;
	}
}
