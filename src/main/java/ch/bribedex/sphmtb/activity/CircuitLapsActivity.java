/*
 * Shows the laps of one recorded session: the session ID and three passthrough flags arrive as
 * Intent extras, the session's path length and lap list are loaded through the provider utilities,
 * and the best, worst and average lap times are shown above a list with one row per lap. Each row
 * is built by the inner cursor adapter, which works out the lap speed from the path length and the
 * lap time. Back and the home button both start ReportActivity for the same session and finish
 * this activity. The adapter's cursor is closed in onDestroy.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class CircuitLapsActivity extends SherlockFragmentActivity {
	
	/**
	 * The adapter reads these columns by index: from[0] is the lap time and from[1] is the lap
	 * counter, while the three view IDs receive the number, time and speed.
	 */
	private static final String[] lapsUiBindFrom = { "lap_time", "lap_counter"};
	private static final int[] lapsUiBindTo = { R.id.rCircuitLap_txtLapNumber, R.id.rCircuitLap_txtLapTime, R.id.rCircuitLap_txtLapSpeed};
	
	/**
	 * Sentinel kept for best and worst when no lap has a positive time, so the UI can show the
	 * not-available text instead.
	 */
	private static final int UNCOMPUTED=-1;
	private Activity activity;
	private ListView listLaps;	
	private TextView txtAvgLap,txtBestLap, txtWorstLap, txtSessionName;
    private List<CircuitLap> circuitLapList;
    private TDTrainerProviderUtils tdTrainerProviderUtils;
    private int measureUnits;
    private long sessionId;
    private Session session;
    /**
     * The total distance of the session's path, used as the length of every lap when the adapter
     * computes speed.
     */
    private float lapLenght;
    /**
     * These values are never read here, only copied back into the Intent that returns to
     * ReportActivity.
     */
    private boolean isPlaying_passthrough, inGps_passthrough;
    private int counter_passthrough;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_laps);
        activity = this;
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        // The adapter shows km/h when this is 0 and mph for any other value.
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key,0);        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txtSessionName = (TextView)findViewById(R.id.aCircuitLaps_txtSessionName);
        txtAvgLap = (TextView)findViewById(R.id.aCircuitLaps_lblAvgLap);
        txtBestLap = (TextView)findViewById(R.id.aCircuitLaps_lblBestLap);
        txtWorstLap = (TextView)findViewById(R.id.aCircuitLaps_lblWorstLap);
        listLaps=(ListView)findViewById(R.id.aCircuitLaps_List);   
        //Getting passed data
       
        Bundle bundle=getIntent().getExtras();
        if(bundle != null) {       	
        	sessionId = bundle.getLong("SessionId");
        	inGps_passthrough = bundle.getBoolean("ISGPS");
    		isPlaying_passthrough = bundle.getBoolean("PLAYING");
    		counter_passthrough = bundle.getInt("COUNTER"); 
        	// The path ID comes from the session, so the session must be loaded before the path
        	// length and laps.
        	session=tdTrainerProviderUtils.getSession(sessionId);
        	Path associatedPath=tdTrainerProviderUtils.getPath(session.getPathId());
        	lapLenght=associatedPath.getDistanceTot();
        	circuitLapList=tdTrainerProviderUtils.getCircuitLapsBySessionID(sessionId);      	        	
        }
    	
       LapsStatistics stats=computeLapsStatistics(circuitLapList);
       
       //Filling UI fields
       txtSessionName.setText(session.getSessionName());
       // The average is printed even with no valid laps, in which case computeLapsStatistics
       // returns 0.
       txtAvgLap.setText(StringUtils.formatStandardTime(stats.getAvg(), 0));
       
       if(stats.getMin()!=UNCOMPUTED)
    	   txtBestLap.setText(StringUtils.formatStandardTime(stats.getMin(), 0));
       else
    	   txtBestLap.setText(getString(R.string.various_not_available_data));

       if(stats.getMax()!=UNCOMPUTED)
    	   txtWorstLap.setText(StringUtils.formatStandardTime(stats.getMax(), 0));
       else
    	   txtWorstLap.setText(getString(R.string.various_not_available_data));
       
       //Filling Laps List
       String selection="session_id_fk=?";
		String[] selectionArgs={Long.toString(sessionId)};
		// The cursor is ordered by lap_counter, so rows appear in lap order; the adapter holds it
		// and onDestroy closes it.
		Cursor cursor=tdTrainerProviderUtils.getCircuitLapCursor(selection, selectionArgs, "lap_counter");
		ListAdapter mAdapter = new CircuitLapsCursorAdapter(activity,R.layout.row_circuit_lap,cursor,lapsUiBindFrom,lapsUiBindTo);
		listLaps.setAdapter(mAdapter);             
    }
    
    @Override
	public void onBackPressed(){
		backActivity();
	}
    
    @Override
    protected void onDestroy() {
    	// The cursor is reached through the adapter because the activity keeps no field for it.
    	ListAdapter adapter = listLaps.getAdapter();
    	if (adapter instanceof SimpleCursorAdapter) {
    		Cursor lapsCursor = ((SimpleCursorAdapter) adapter).getCursor();
    		if (lapsCursor != null)
    			lapsCursor.close();
    	}
    	super.onDestroy();
    }
    
    /**
     * Goes back to the report summary for this session with the passthrough values unchanged, then
     * finishes so this screen is not left on the back stack.
     */
    private void backActivity(){
		Intent intent = new Intent(activity, ReportActivity.class);
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID",sessionId);
		intent.putExtra("SourceActivity", "History");
		intent.putExtra("ISGPS", inGps_passthrough);
		intent.putExtra("PLAYING", isPlaying_passthrough);
		intent.putExtra("COUNTER", counter_passthrough);
		activity.startActivity(intent);
		activity.finish();
    }
    
    /**
     * Only laps with a positive time count. For times 0, 120 and 100, the 0 is skipped, so min is
     * 100, max is 120 and avg is round(220 / 2) = 110.
     */
    private LapsStatistics computeLapsStatistics(List<CircuitLap> lapsList){
    	
    	int min=UNCOMPUTED;
    	int max=UNCOMPUTED;
    	int sum=0;
    	int lapsNumber=0;
    	int lapDuration;
    	for(CircuitLap lap:lapsList){
    		lapDuration=lap.getLapTime();
    		if(lapDuration>0){
	    		sum+=lapDuration;
	    		lapsNumber++;
	    		// The UNCOMPUTED test lets the first valid lap set min and max, since -1 would
	    		// otherwise win every min comparison.
	    		if(lapDuration<min || min==UNCOMPUTED)
	    			min=lapDuration;
	    		if(lapDuration>max || max==UNCOMPUTED)
	    			max=lapDuration;	    		
    		}
    	}
    	
    	// This is float division. With no counted laps, 0 / 0f is NaN and Math.round(NaN) gives 0,
    	// so no exception is thrown.
    	LapsStatistics stats = new LapsStatistics(min, max, Math.round(sum/(float)lapsNumber));
    	return stats;
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {	
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	backActivity();	    	
			break;
	    }
	    // Returns true for every item, including ones not handled by the switch.
	    return true;
	}
    
    /**
     * Immutable holder for the three results; min and max may be UNCOMPUTED.
     */
    private class LapsStatistics{
    	
    	private int min;
    	private int max;
    	private int avg;
    	
    	public LapsStatistics(int min, int max, int avg){
    		this.min=min;
    		this.max=max;
    		this.avg=avg;
    	}
    	public int getMin() {
			return min;
		}
		public int getMax() {
			return max;
		}
		public int getAvg() {
			return avg;
		}  
    }
    
    public class CircuitLapsCursorAdapter  extends SimpleCursorAdapter {
       
    	private Cursor cursor;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;
        
		public CircuitLapsCursorAdapter( Context context,int layout,Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			this.cursor=cursor;
			this.context=context;
			this.layout=layout;
			this.from=from;
			this.to=to;
		}

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layout, null);
            }
            // The cursor is moved to the requested row before reading, because the adapter reads
            // the stored cursor directly.
            cursor.moveToPosition(pos);  
            
            int lapNumber=cursor.getInt(cursor.getColumnIndexOrThrow(from[1]));
            int lapTime=cursor.getInt(cursor.getColumnIndexOrThrow(from[0]));
            // Float division by a zero lap time gives Infinity or NaN rather than an exception,
            // and the value is used only when lapTime > 0.
            float lapSpeed=lapLenght/lapTime;
            String lapSpeedUM;
            float lapSpeedConverted;
            if(lapTime>0){            	
            	if(measureUnits==0){                		
            		// The factors treat the ratio as meters per second. For example, 1200 / 240 =
            		// 5, and 5 * 3.6 = 18 km/h, or about 11.2 mph with the other factor.
            		lapSpeedConverted=(float)(lapSpeed*3.6);
            		lapSpeedUM=getString(R.string.unit_kilometer_per_hour);
            	}else{
            		lapSpeedConverted=(float)(lapSpeed*2.23693629);
            		lapSpeedUM=getString(R.string.unit_mile_per_hour);
            	}
            	((TextView) v.findViewById(to[0])).setText(Integer.toString(lapNumber));
            	((TextView) v.findViewById(to[1])).setText(StringUtils.formatStandardTime(lapTime, 0));
            	((TextView) v.findViewById(to[2])).setText(NumericUtils.round(lapSpeedConverted, 1)+" "+lapSpeedUM);
            }else{
            	((TextView) v.findViewById(to[0])).setText(Integer.toString(lapNumber));
            	((TextView) v.findViewById(to[1])).setText(getString(R.string.various_not_available_data));
            	((TextView) v.findViewById(to[2])).setText("");	
            }
            v.setBackgroundResource(R.drawable.listitem_default);   
            return v;
        }
        
        @Override
		public boolean isEnabled(int position)
		{
			// Every row is disabled, so the list does not respond to taps on laps.
			return false;
		}
    }
}
