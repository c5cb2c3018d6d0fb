/*
 * Builds a chart view from the samples of one recorded session, read through the provider. Each
 * sample becomes an eight-slot point in the user's measure units, and the view is created and
 * filled once per onCreateView.
 */
package ch.bribedex.sphmtb.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.views.ChartView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

/**
 * Chart of a recorded session (argument "id"), over the time from its first sample. Pace, the
 * inverse of the speed, is left out as in the live chart.
 */
public class StaticChartFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
		boolean metric = measureUnits == Constants.MEASURE_UNIT_METRIC;
		ChartView chartView = new ChartView(getActivity(), "Static");
		chartView.showTitle = true;
		chartView.setMeasureUnits(measureUnits);
		chartView.setChartValueSeriesEnabled(2, false);

		ArrayList<double[]> points = new ArrayList<double[]>();
		// -1 means no sample has been seen yet; the first sample's relative time becomes zero on
		// the x axis.
		long firstTime = -1;
		for (Location location : TDTrainerProviderUtils.Factory.get(getActivity())
				.getSessionSamplesBySessionId(getArguments().getLong("id", -1), false)) {
			// The cast requires every returned Location to be a TDTrainerLocation; any other type
			// throws ClassCastException.
			TDTrainerLocation sample = (TDTrainerLocation) location;
			if (firstTime < 0) {
				firstTime = sample.getTimeRelative();
			}
			// Slots 3 and 7 stay 0 for every sample.
			double[] point = new double[8];
			// The offset from the first sample is multiplied by 1000: relative times 120 and 210
			// give x = 0 and x = 90000.
			point[0] = (sample.getTimeRelative() - firstTime) * 1000.0;
			// The factor 3.28083989376 converts metres to feet when the units are not metric: 100
			// m shows as about 328.08.
			point[1] = sample.getAltitude() * (metric ? 1 : 3.28083989376);
			// Speed is converted from m/s, times 3.6 for km/h or 2.23693629 for mph: 10 m/s shows
			// as 36 or about 22.37.
			point[2] = sample.getSpeed() * (metric ? 3.6 : 2.23693629);
			point[4] = sample.getHeartrate();
			point[5] = sample.getCadence();
			point[6] = sample.getPower();
			points.add(point);
		}
		chartView.addDataPoints(points);
		return chartView;
	}
}
