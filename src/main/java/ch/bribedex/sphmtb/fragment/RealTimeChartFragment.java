/*
 * Plots workout data in a ChartView that the fragment creates itself and adds to, and removes
 * from, a container in the host activity's layout. onCreate builds the chart with the user's
 * metric or imperial setting. onStart attaches it with a height taken from the "Bottom" argument,
 * and onStop detaches it. One updateChart overload appends one live point per call to
 * pendingPoints, and the other rebuilds pendingPoints from a full location list. Both reset the
 * chart, hand it every pending point, turn off series 2 and 4, and post a redraw that runs only
 * while the fragment is resumed.
 */
package ch.bribedex.sphmtb.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.views.ChartView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class RealTimeChartFragment extends SherlockFragment {
	
	private static final String TAG = "SPH." + RealTimeChartFragment.class.getSimpleName();	

	private ChartView chartView;
	
	/**
	 * Picks the x value: the distance when true, elapsed time in milliseconds when false.
	 */
	private boolean chartByDistance = false;
	
	/* Which chart series are currently enabled */
	private final boolean[] chartShow = { true, true, true, true, true, true, true};

	// 0 is metric, anything else imperial
	private int measureUnits = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        chartView = new ChartView(getActivity(), "RealTime");
        chartView.setChartByDistance(false);
        chartView.showTitle = true;
        
        // The unit setting is read once here, and every later point is converted with it.
        measureUnits = PrefUtils.getInt(getActivity(),
				R.string.settings_profile_user_measure_units_key,
				0);
        chartView.setMeasureUnits(measureUnits);
    }   

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_real_time_chart, container, false);
        setHasOptionsMenu(true);
		return view;
    }

    
    @Override
    public void onStart() {
            super.onStart();
            // The "Bottom" argument must be present; the chart is given that height minus 90, so
            // 800 gives 710.
            int bottom = getArguments().getInt("Bottom");
            ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.real_time_chart_view_layout);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom-90);
            layout.addView(chartView, layoutParams);
            return;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
            super.onStop();
            ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.real_time_chart_view_layout);
            // Removing the view here lets onStart add the same ChartView again later; adding a
            // view that still has a parent throws IllegalStateException.
            layout.removeView(chartView);
    }

	/**
	 * Points given to the chart. The live overload only appends, so the list grows for the whole
	 * session, while the list overload clears it first.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	   /**
	    * This will show the graph of the current workout.
	    */
	    public void updateChart(final TrainingStatistics stats, TDTrainerLocation newLocation, int sec, 
	    												int min, int hourTimer, long lastHeartrate) {
	    	// Builds and attaches the chart if it is missing, with the same settings as onCreate
	    	// and onStart.
	    	if (chartView == null) {
    	        chartView = new ChartView(getActivity(), "RealTime");
    	        chartView.setChartByDistance(false);
    	        chartView.showTitle = true;
    	        
    	        measureUnits = PrefUtils.getInt(getActivity(),
    					R.string.settings_profile_user_measure_units_key,
    					0);
    	        chartView.setMeasureUnits(measureUnits);
	            ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.real_time_chart_view_layout);
	            int bottom = getArguments().getInt("Bottom");
	        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottom-90);
	            layout.addView(chartView, layoutParams);	    		
	    	}
	    	
	    	
	        double elevation = newLocation.getAltitude();
	        // Metres per second to km/h: 5 m/s gives 18.
	        double speed = newLocation.getSpeed() * 3.6;
	        double hr;
	        // A heart rate of 0 means none was passed in, so the location's own value is used.
	        if (lastHeartrate == 0) {
	        	hr = newLocation.getHeartrate();        	
	        } else {
		        hr = lastHeartrate;
	        }
	        
	        double cadence = 0;
	        double power = newLocation.getPower();
	        // Hours, minutes and seconds become milliseconds: 1 h 2 min 3 s gives 3 723 000.
	        double time = (3600000 * hourTimer) + (60000 * min) + (1000 * sec);
	        double distance = stats.getTotalDistance(); // The distance from the db
	        // Filling the chart with data...
	        chartView.reset();
	        if (distance < 0) {
	        	distance = 0;
	        }
	        
	        if (time < 0) {
	        	time = 0;
	        }

	        if (measureUnits != 0) {
	        	// Metres to feet.
	        	elevation *= 3.28083989376;
	        }
	        
	        if (elevation < 0) {
	        	elevation = 0;
	        }

	        if (measureUnits != 0) {
	        	// km/h to mph: 18 km/h gives about 11.18.
	        	speed *= 0.621371192;
	        }
	        double pace;
	        // Zero speed skips the division and gives pace 0.
	        if (speed == 0) {
	        	pace = 0;
	        } else {
		        // Pace is taken in the same unit as the shown speed, km/h or mph.
		        pace = 60 / speed; // 10 km a hour = 6 minutes a km
	        }
	        
	        if (speed < 0) {
	        	speed = 0;
	        }
	        if (power < 0) {
	        	power = 0;
	        }
	        if (hr < 0) {
	        	hr = 0;
	        }
	        if (cadence < 0) {
	        	cadence = 0;
	        }
	        
	        double[] data = new double[8];
	        if (measureUnits == 0) {
	        	// Metric distances above 1000 m switch to km and set the axis flag: 2500 m becomes
	        	// 2.5.
	        	if (distance > 1000) {
	        		distance *= 0.001;
	                chartView.setXAxisUnit(true);
	        	} else {
	                chartView.setXAxisUnit(false);	        		
	        	}
	        } else {
	        	// Imperial: above 5280 feet the value is scaled to miles and the axis flag is set;
	        	// otherwise it is scaled to feet.
	        	if (distance * 3.28083989376 > 5280) {
	        		// 2000 m is about 6562 ft, so it becomes about 1.243 mi; 1000 m is about 3281
	        		// ft and stays in feet.
	        		distance *= 0.000621371192;
	                chartView.setXAxisUnit(true);
	        	} else {
	        		distance *= 3.28083989376;
	                chartView.setXAxisUnit(false);	        		
	        	}
	        }
	        
	        data[0] = (chartByDistance) ? distance : time;
	        data[1] = elevation;
	        data[2] = speed;
	        data[3] = pace;
	        data[4] = hr;
	        data[5] = cadence;
	        data[6] = power;
	        
	        // setSeriesEnabled only touches the chart when the state changes, so repeating this on
	        // every update costs nothing.
	        setSeriesEnabled(2, false);
	        setSeriesEnabled(4, false);
	        pendingPoints.add(data);

	        chartView.addDataPoints(pendingPoints);
	        // runOnUiThread runs the redraw at once when already on the UI thread and posts it
	        // otherwise.
	        getActivity().runOnUiThread(updateChart);
	    }
	    
	    /**
	     * This will show the graph of the current workout.
	     */
	    public void updateChart(final List<Location> locationList, int sec, 
	    												int min, int hourTimer)
	    {
                // Unlike the live overload, this one does not create a missing chart and returns
                // instead.
                if (chartView == null)
                {
                        Log.e(TAG, "Not updated as ChartView is null!");
                        return;
                }
 
                        double time = 0;
                        double distance = 0;
                        double timeMax = (3600000 * hourTimer) + (60000 * min) + (1000 * sec);
                        boolean isFirstTime = true;
                        
                        // Splits the total time into equal steps: 4 locations over 60 000 ms give
                        // 20 000 ms steps, so the points sit at 0, 20 000, 40 000 and 60 000.
                        timeMax = timeMax/(locationList.size()-1);
                        chartView.reset();
                        // Cleared so the list replaces any points collected before.
                        pendingPoints.clear();
                        for (int c = 0; c < locationList.size(); c++)
                        {
                                double[] data = new double[8];

	                            // Each element must be a TDTrainerLocation, otherwise the cast
	                            // throws ClassCastException.
	                            final TDTrainerLocation t = (TDTrainerLocation)locationList.get(c);
	                            if (chartByDistance){
	                                // In distance mode the x value is the running sum of each
	                                // location's distance.
	                                distance+= t.getDistance();
		                        	time = distance;
	                            } else {
	                            	if (isFirstTime) {
	                            		time = 0;
	                            		isFirstTime = false;
	                            	} else {
		                            	time += timeMax;
	                            	}
	                            }
                              
                              double elevation = t.getAltitude();
                              if (measureUnits != 0) {
                            	  elevation *= 3.28083989376;
                              }
                              
                              // Values in this overload are converted but not clamped at zero or
                              // rescaled like in the live overload.
                              double speedKmh = (t.getSpeed() * 3.6);

	                          if (measureUnits != 0) {
	                            speedKmh *= 0.621371192;
	                          }
                              
                              double pace;
	                          if (speedKmh == 0) {
	                        	pace = 0;
	                          } else {
	                        	pace = 60 / speedKmh; // 10 km a hour = 6 minutes a km
	                          }
	                          // Heart rate comes straight from the location, with no fallback
	                          // value.
	                          double hr = t.getHeartrate();

	                          final double cadence = 0;
	                          final double power = t.getPower();
                              
                              data[0] = time;
                              data[1] = elevation;
                              data[2] = speedKmh;
                              data[3] = pace;
                              data[4] = hr;
                              data[5] = cadence;
                              data[6] = power;
                        
                              pendingPoints.add(data);
                        }
                        
                        setSeriesEnabled(2, false);
                        setSeriesEnabled(4, false);

                        chartView.addDataPoints(pendingPoints);
                        getActivity().runOnUiThread(updateChart);
	    }

	    private final Runnable updateChart = new Runnable()
	    	{
                @Override
                public void run()
                {
                        // Only redraw while the fragment is resumed.
                        if (!isResumed()){
                                return;
                        }
                        chartView.showTitle = true;
                                
                        // invalidate schedules the chart to draw the points it was given.
                        chartView.invalidate();
 
                }
    };
        
    /**
     * Returns true only when the state changes: the first setSeriesEnabled(2, false) returns true,
     * and each repeat returns false without calling the chart.
     */
    private boolean setSeriesEnabled(final int seriesIndex, final boolean enabled) {
        if (chartShow[seriesIndex] == enabled) {
            return false;
        }
        chartShow[seriesIndex] = enabled;
        chartView.setChartValueSeriesEnabled(seriesIndex, enabled);
        return true;
    }
}
