/*
 * Wraps the downloaded TestRest list with the BaseResponse fields; the list is null until set.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the Test items.
 */
public class TestResponse extends BaseResponse {

	private List<TestRest> tests;

	public List<TestRest> getTests() {
		return tests;
	}
	public void setTests(List<TestRest> tests) {
		this.tests = tests;
	}
}
