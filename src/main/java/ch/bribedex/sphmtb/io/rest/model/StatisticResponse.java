/*
 * Wraps a downloaded list of StatisticRest totals together with the fields inherited from
 * BaseResponse; the list is null until set.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the Statistic items.
 */
public class StatisticResponse extends BaseResponse {

	private List<StatisticRest> statistics;

	public List<StatisticRest> getStatistics() {
		return statistics;
	}
	public void setStatistics(List<StatisticRest> statistics) {
		this.statistics = statistics;
	}
}
