/*
 * Builds a chart view of one test's samples loaded through the provider. Each point sits at the
 * running sum of the sample intervals. The arguments decide whether the power or the speed slot is
 * filled, and whether the heart rate or the lactic acid slot. A click hands control back to the
 * activity through backFromChart.
 */
package ch.bribedex.sphmtb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.TestSamplesListActivity;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.views.ChartView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;

/**
 * Chart of a test's samples, step after step: the load (power for "TestType" 2, otherwise speed
 * from m/s) with the heart rate ("TestMode" 1) or the lactic acid (2). A tap closes it; while it
 * is shown, the activity's chart action is hidden.
 */
public class TestChartFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call onPrepareOptionsMenu would not run for this fragment.
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		int measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
		ChartView chartView = new ChartView(getActivity(), "Test");
		chartView.showTitle = true;
		chartView.setMeasureUnits(measureUnits);

		ArrayList<double[]> points = new ArrayList<double[]>();
		double time = 0;
		for (TestSample sample : TDTrainerProviderUtils.Factory.get(getActivity()).getAllTestSamples(args.getLong("TestId"))) {
			// Intervals accumulate, so each point marks the end of its step: intervals 60, 60 and
			// 90 place points at 60000, 120000 and 210000.
			time += sample.getSampleInterval() * 1000.0;
			double[] point = new double[8];
			point[0] = time;
			// Any TestType other than 2 takes the speed branch.
			if (args.getInt("TestType") == 2) {
				point[6] = sample.getSampleValue();
			} else {
				// The value is taken as m/s: 5 m/s shows as 18 km/h, or about 11.18 mph when not
				// metric.
				point[2] = sample.getSampleValue() * (measureUnits == Constants.MEASURE_UNIT_METRIC ? 3.6 : 2.23693629);
			}
			// Any TestMode other than 1, not only 2, puts lactic acid in slot 7.
			if (args.getInt("TestMode") == 1) {
				point[4] = sample.getHeartrate();
			} else {
				point[7] = sample.getLacticAcid();
			}
			points.add(point);
		}
		chartView.addDataPoints(points);
		// The cast requires this fragment to be hosted by TestSamplesListActivity.
		chartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TestSamplesListActivity) getActivity()).backFromChart();
			}
		});
		return chartView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// getView is null before onCreateView and after the view is destroyed, and the item is
		// then visible.
		menu.findItem(R.id.action_show_chart).setVisible(getView() == null || !getView().isShown());
	}
}
