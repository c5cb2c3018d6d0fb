/*
 * Shows a recorded or live ride on a Google map and colours the route by a chosen per-point value.
 * Callers hand in point arrays through passArrayPoints or live locations through passAllPoints,
 * and the "index" argument picks a display mode when the view is created. createPathColored cuts
 * the route into same-colour polylines stored in paths; createPath and createPlayingPath then draw
 * those polylines up to the point at counter. centerMap places the position marker and moves the
 * camera with an offset that depends on inGps, isPathLocked and the layout sizes measured on the
 * first layout pass. The map reference is fetched lazily, and every drawing method first retries
 * getMap.
 */
package ch.bribedex.sphmtb.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.MainActivity;
import ch.bribedex.sphmtb.activity.MainHistoryActivity;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.util.ApiAdapterFactory;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SherlockMapFragment;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class StaticMapFragment extends SherlockMapFragment {
	
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
	/**
	 * Zoom used by createPath, the location button and the path drawers; centerMap also compares
	 * the live zoom against it to pick the precomputed latitude offset.
	 */
	private static final float DEFAULT_ZOOM_LEVEL = 17.5f;

	private View layout;
	private View mapView;
	
	/**
	 * When true, centerMap puts the current point at the exact camera centre, using the computed
	 * bearing and no offset.
	 */
	public boolean inGps = false;
	
	boolean reloadPaths = true;
	
	/**
	 * When true, centerMap draws an arrow marker turned to the heading between the last two points
	 * and pulls the camera back along that heading.
	 */
	public boolean isPathLocked = false;
	
	/**
	 * Index into arrPoints of the current position; createPath, createPlayingPath and centerMap
	 * all read the point at this index.
	 */
	private int counter = 0;
	/**
	 * Column of each point array that drives the colour (2 to 5); column 0 is latitude, 1
	 * longitude and 6 the distance since the previous point.
	 */
	private int numField = 3;
	/**
	 * Palette of 16 colour resource ids chosen from numField; getColorByValue picks entry 15 for
	 * the lowest values and entry 0 for the highest.
	 */
	private int[] arrColori;
	
	/**
	 * Display mode read from the "index" argument: "MainHistoryActivity", "MainActivity" or
	 * "MapDetail".
	 */
	private String activity;
	
	/**
	 * Route points as double arrays; history and detail modes append through passArrayPoints,
	 * while passAllPoints rebuilds it with two-entry arrays holding only latitude and longitude.
	 */
	private ArrayList<double[]> arrPoints = new ArrayList<double[]>();
	
	/**
	 * Holds the maximum at index 0 and the minimum at index 1 of the colour column, as returned by
	 * getMinMax.
	 */
	private double[] minMax;
	private GoogleMap googleMapRef;
	private ImageButton myLocationImageButton;	
	/**
	 * The single position marker; centerMap removes it before adding the next, so only one is on
	 * the map at a time.
	 */
	private Marker marker;
	
	private int mapHeight;
	private int mapWidth;
	
	/**
	 * Screen y, in pixels, where the current point should appear in history mode: two thirds of
	 * the way down the map area below the tachymeter.
	 */
	private int middlePosition;
	
	/**
	 * Scratch list that createPathColored fills with the points of the segment being built and
	 * clears after each segment.
	 */
	private ArrayList<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Same-colour route segments in route order; createPath and createPlayingPath search them for
	 * the current point.
	 */
	private ArrayList<PolylineOptions> paths = new ArrayList<PolylineOptions>();
	
	/**
	 * Live polyline on the map; passAllPoints removes it and adds a new one each time the live
	 * route grows.
	 */
	private Polyline polylineAttualeRealTime;
	
	/**
	 * Accumulates the deduplicated live points; passAllPoints compares its size with the location
	 * count to decide what to add.
	 */
	private PolylineOptions realTimePolylineOptions = new PolylineOptions();
	
	/** Variables for Center zoom **/
	
	private double maxLat = -90;
	/**
	 * Bounding box of every point passed to getMaxMinLatLng, seeded with opposite extremes so the
	 * first point sets all four; the box is only widened, never reset.
	 */
	private double minLat = 90;
	private double maxLng = -180;
	private double minLng = 180;
	
	/**
	 * Map height minus tachymeter height, measured once on the first layout; centerMap uses its
	 * offset branch only when this is positive.
	 */
	private int availableMap;
	private int tachymeterHeight;
	
	private double prevLat = 0;
	/**
	 * Latitude shift computed at first layout that puts the point at middlePosition; centerMap
	 * reuses it while the zoom equals DEFAULT_ZOOM_LEVEL.
	 */
	private double originalLatDifference = 0;
	
	public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        ApiAdapterFactory.getApiAdapter().invalidMenu( getActivity() );
    }
	
	/**
	 * Wraps the map view in a layout with a location button, reads the mode from the arguments,
	 * prepares the colours for that mode and registers a one-shot layout listener that positions
	 * the camera once sizes are known.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu( true );
		
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		// A view kept from an earlier call is detached from its old parent before a new one is
		// returned.
		if(layout != null) {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null)
				parent.removeView(layout);
		}
		
		try {
			layout = inflater.inflate(R.layout.fragment_static_map, container, false);
		} catch ( InflateException e ) { 
			// the exception is raised when the layout is already 
			// set and the layout is inflated
		}
		
		RelativeLayout mapContainer = (RelativeLayout) layout.findViewById( R.id.statics_map_container );
		// Index 0 puts the map beneath the container's other children, so the button is drawn on
		// top.
		mapContainer.addView( mapView, 0 );

		// Runs on a later layout pass, after activity has been set further below, because the
		// bounds and screen-position maths need the real pixel size of the layout.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				
				mapHeight = layout.getHeight();
				mapWidth = layout.getWidth();

				// Removed right away so the camera is positioned only on the first layout, not on
				// every relayout.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				if("MapDetail".equals(activity)) {
					if (counter == 0 && googleMapRef != null) {
						
						// disegna le polylines
						for(int i= 0; i<paths.size(); i++)
							googleMapRef.addPolyline(paths.get(i));
							
						LatLng max = new LatLng(maxLat, maxLng);
						LatLng min = new LatLng(minLat, minLng);
						
						LatLngBounds latLngBounds = new LatLngBounds.Builder().
								include(max).include(min).build();
						
						int mapPadding = 5;
						// Fits the bounding box from getMaxMinLatLng into the measured size with 5
						// px padding; this form of newLatLngBounds needs the width and height,
						// which is why it waits for layout.
						googleMapRef.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
									mapWidth, mapHeight, mapPadding));
					}
				} else if ("MainHistoryActivity".equals(activity)) {
					// The camera is first centred on the current point so the projection below
					// reflects that view.
					if (counter == 0 && googleMapRef != null && arrPoints.size() > counter) {
						CameraPosition cameraPosition = new CameraPosition.Builder().target(
								new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1])).tilt(30f).bearing(0).zoom(17f).build();
						
						googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						
						prevLat = 0;
						
						tachymeterHeight = ((MainHistoryActivity) getActivity()).
									tachimeterSopra.getHeight();
					
						// Example: mapHeight 1200 and tachymeter 300 give availableMap 900 and
						// middlePosition 300 + 600 = 900.
						availableMap = mapHeight - tachymeterHeight;
						
						if (availableMap > 0) {
			
							middlePosition = tachymeterHeight + ((availableMap * 2)/3);
							
							Point pos = new Point(mapWidth/2, middlePosition);
							
							Projection projection = googleMapRef.getProjection();
							
							LatLng midPos = projection.fromScreenLocation(pos);
							double latMiddlePosition = midPos.latitude;
							
							// The current point sits at the screen centre, so this difference is
							// the latitude gap between the centre and middlePosition; adding it to
							// the target moves the point down to that row.
							prevLat = arrPoints.get(counter)[0] - latMiddlePosition;
							
							originalLatDifference = prevLat;
							
							cameraPosition = new CameraPosition.Builder().target(
									new LatLng(arrPoints.get(counter)[0] + prevLat, arrPoints.get(counter)[1])).tilt(30f).bearing(0).zoom(17f).build();
							
							googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						}
					}
				}				
			}
		});
		
		myLocationImageButton = (ImageButton) layout.findViewById(R.id.map_static_location);
		// Animates back to the current point at DEFAULT_ZOOM_LEVEL; does nothing while the map is
		// missing or counter is past the end of arrPoints.
		myLocationImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(googleMapRef != null) {
					if (arrPoints.size() > counter) {
						CameraPosition cameraPosition = new CameraPosition.Builder().target(
								new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1])).tilt(30f).
								bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
						
						googleMapRef.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			}
		});

		// arrPoints must already hold points for history and detail modes, since getMinMax reads
		// the first entry.
		activity  = getArguments().getString("index");
		
		if ("MainHistoryActivity".equals(activity)) {
			
			counter = getArguments().getInt("COUNTER");
			numField = getArguments().getInt("CampoColore");
			
			// Values outside 2 to 5 leave arrColori and minMax unset.
			switch(numField){
			case 2:
				arrColori = Constants.colorBlueArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 3:
				arrColori = Constants.colorGreenArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 4:
				arrColori = Constants.colorOrangeArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			case 5:
				arrColori = Constants.colorRedArray;
				minMax = getMinMax(arrPoints, numField);
				break;
			default:
				break;
			}
			
			createPathColored();
			
		} else if ("MainActivity".equals(activity))
			myLocationImageButton.setVisibility(View.INVISIBLE);
		 else if ("MapDetail".equals(activity)) {
			// Detail mode always colours by column 2 with the green palette.
			numField = 2;
			arrColori = Constants.colorGreenArray;
			minMax = getMinMax(arrPoints, numField);
			createPathColored();
		}
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The map may not be ready at view creation, so the reference is fetched again on every
		// resume.
		getGoogleMapReference();
	}
	
	/**
	 * 
	 * Correctly update the current location to begin the tracking of the path
	 * 
	 * @param count
	 */
	public void updateLocation(int count){
		
		// createPath clears the map and redraws everything up to the new index.
		counter = count;
		
		createPath();
	}
	
	/**
	 * 
	 * Correctly update the current location playing the recording session
	 * 
	 * @param count
	 */
	public void updatePlayingLocation(int count){
		
		// Unlike updateLocation, only the segment holding the new point is drawn; earlier drawings
		// stay on the map.
		counter = count;
		
		createPlayingPath();
		
	}
	
	/**
	 * Draws each whole segment before the one holding the current point, then the part of that
	 * segment up to and including the point, and recentres at DEFAULT_ZOOM_LEVEL.
	 */
	private void createPath(){

		if(googleMapRef == null)
			getGoogleMapReference();
		
		if(googleMapRef != null && arrPoints.size() > counter){
			
			googleMapRef.clear();

			int c = 0;
			
			LatLng start;
			
			int i = 0;
			
			// LatLng equality is by value, so contains and equals below find the segment that
			// holds these exact coordinates.
			start = new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]);
			
			while(i < paths.size() && !paths.get(i).getPoints().contains(start)){
				googleMapRef.addPolyline(paths.get(i));
				i++;
			}
			
			if(i < paths.size()){

				List<LatLng> currentPaths = paths.get(i).getPoints();
				
				PolylineOptions currentPolylineOptions = new PolylineOptions();
				
				currentPolylineOptions.color(paths.get(i).getColor());
				currentPolylineOptions.geodesic(true);
				currentPolylineOptions.width(15);
				
				// Cannot run off the end, because the segment was chosen for containing start.
				while(!currentPaths.get(c).equals(start)){
					currentPolylineOptions.add(currentPaths.get(c));
					c++;
				}
				
				currentPolylineOptions.add(currentPaths.get(c));
				
				googleMapRef.addPolyline(currentPolylineOptions);
			
			}
			centerMap(DEFAULT_ZOOM_LEVEL);
		}
	}
	
	/**
	 * Playback step: clears the map only at index 0, then adds the partial segment ending at the
	 * current point on top of what is already drawn.
	 */
	private void createPlayingPath(){

		if(googleMapRef == null)
			getGoogleMapReference();
		
		if(googleMapRef != null && arrPoints.size() > counter) {			
			
			if (counter == 0)
				googleMapRef.clear();
			
			int c = 0;
			
			LatLng start;
			
			int i = 0;
			
			start = new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]);
			
			while(i < paths.size() && !paths.get(i).getPoints().contains(start)){
				i++;
			}			
			if(i < paths.size()){

				List<LatLng> currentPaths = paths.get(i).getPoints();
				
				PolylineOptions currentPolylineOptions = new PolylineOptions();
				
				currentPolylineOptions.color(paths.get(i).getColor());
				currentPolylineOptions.geodesic(true);
				currentPolylineOptions.width(15);
				
				while(!currentPaths.get(c).equals(start)){
					currentPolylineOptions.add(currentPaths.get(c));
					c++;
				}
				
				currentPolylineOptions.add(currentPaths.get(c));
				
				googleMapRef.addPolyline(currentPolylineOptions);				
			}

			// A zero token makes centerMap keep the user's current zoom during playback.
			centerMap(0f);
		}
	}
	
	/**
	 * 
	 * @param zoomLevelToken - pass "0/0f" to maintain the current zoom
	 */
	public void centerMap(float zoomLevelToken) {

		if(googleMapRef == null)
			getGoogleMapReference();
		
		// Places the marker on the current point, then moves the camera to that point or to an
		// offset target, depending on the flags and measured sizes.
		if(googleMapRef != null && arrPoints.size() > counter) {
			
			CameraPosition cameraPosition;
			
			float zoomLevel;
			
			// Positive tokens are used as given; zero or less reads the current zoom, capped at
			// the map's maximum.
			if (zoomLevelToken > 0.0f)
				zoomLevel = zoomLevelToken;
			else {
				zoomLevel = googleMapRef.getCameraPosition().zoom;
		
				if(zoomLevel > googleMapRef.getMaxZoomLevel())
					zoomLevel = googleMapRef.getMaxZoomLevel();
			}
				
			double lat1,lat2,lng1,lng2;
			
			lat2 = arrPoints.get(counter)[0];
			lng2 = arrPoints.get(counter)[1];
			
			/** Else the markerOptions is an arrow with a specific rotation calculated **/
			double brng = 0;
		
			if(isPathLocked) {
				
				// Needs counter of at least 2; at 0 or 1 the bearing stays 0.
				if(counter - 1 > 0) {
				
					lat1 = arrPoints.get(counter - 1)[0];
					lng1 = arrPoints.get(counter - 1)[1];
					
					/** calculate the rotation of the arrow **/
					double m = Math.abs(lat2-lat1)/Math.abs(lng2-lng1);
					// Equal latitudes give m 0 and the method returns early, leaving the marker
					// and camera unchanged; equal longitudes make m infinite and the check below
					// returns instead.
					if(m == 0)
						return;
					double atanm = Math.atan(m);
					brng = atanm*180/Math.PI;
					lat1 = lat2 - lat1;
					lng1 = lng2 - lng1;
					if(lat1 == 0 || lng1 == 0)
						return;
					
					// Example: a step of +1 lat and +1 lng gives m 1, atan 45 degrees, bearing 90
					// - 45 = 45; +1 lat and -1 lng gives 45 - 90 = -45.
					if( lat1>0 && lng1>0)
						brng = 90-brng;
					else if ( lat1>0 && lng1<0 )
						brng = brng-90;
					else if( lat1<0 && lng1<0 )
						brng = -90-brng;
					else if( lat1<0 && lng1>0)
						brng = 90+brng;
				}
				
				if(marker != null)
					marker.remove();
				
				marker = googleMapRef.addMarker(new MarkerOptions()
						.position(new LatLng(lat2,lng2))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_arrow))
						.anchor(0.5f, 0.5f));
				
			} else {
				if(marker != null)
					marker.remove();
				
				marker = googleMapRef.addMarker(new MarkerOptions()
						.position(new LatLng(lat2,lng2))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_sphere))
						.anchor(0.5f, 0.5f));
			}
			
			// Equal to zoom divided by zoom raised to zoom/5.4, since (1/z)^-k is z^k; at zoom 16
			// that is about 16 / 3700, near 0.0043 degrees.
			double distFact = zoomLevel/Math.pow((1/zoomLevel),-(zoomLevel/5.4)); 

			if (inGps) {
				cameraPosition = new CameraPosition.Builder().target(
						new LatLng(lat2, lng2)).tilt(30f).
						bearing((float)brng).zoom(zoomLevel).build();
			} else if (isPathLocked) {
				// Uses 3.14 as the value of pi; the target moves back along the heading by
				// distFact, so with camera bearing brng the point shows ahead of the centre.
				double r = 3.14 * brng / 180;
				double changeLat = lat2 - (Math.cos(r))*distFact;
				double changeLng = lng2 - (Math.sin(r))*distFact;
				
						cameraPosition = new CameraPosition.Builder().target(
						new LatLng(changeLat, changeLng)).tilt(30f).
						bearing((float)brng).zoom(zoomLevel).build();
			
			} else if (availableMap > 0) {
				// At the default zoom the offset from the first layout is reused; any other zoom
				// recomputes it from the current projection.
				if (zoomLevel == DEFAULT_ZOOM_LEVEL)
					cameraPosition = new CameraPosition.Builder().target(
							new LatLng(lat2 + originalLatDifference, lng2)).tilt(30f).
							bearing((float)brng).zoom(zoomLevel).build();
				else{
					Point pos = new Point(mapWidth/2, middlePosition);
					
					Point center = new Point(mapWidth/2, mapHeight/2);

					Projection projection = googleMapRef.getProjection();
					double latMiddlePosition = projection.fromScreenLocation(pos).latitude;
					double prevLatMiddlePosition = projection.fromScreenLocation(center).latitude;
	
					// Positive when middlePosition lies below the screen centre, so adding it to
					// the target puts the point on that row.
					prevLat = prevLatMiddlePosition - latMiddlePosition;
					
					cameraPosition = new CameraPosition.Builder().target(
							new LatLng(lat2 + prevLat, lng2)).tilt(30f).
							bearing((float)brng).zoom(zoomLevel).build();	
				}
			} else
				cameraPosition = new CameraPosition.Builder().target(
						new LatLng(lat2 - distFact, lng2)).tilt(30f).bearing((float)brng).zoom(zoomLevel).build();
			
			// moveCamera jumps with no animation, which suits repeated calls during tracking and
			// playback.
			googleMapRef.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	/**
	 * 
	 * Draw a path on the map to follow
	 * 
	 * @param pathList
	 */
	public void drawPathIfNeeded(List<PathPoint> pathList) {
		
		if(googleMapRef == null)
			getGoogleMapReference();
		
		// Expects at least one point, since the camera is placed on pathList.get(0) after drawing.
		if(googleMapRef != null) {
			
			int[] pathcolors = Constants.colorOrangeArrayInverse;
			// Splits the path into 10 polylines with colours from the inverse orange palette, each
			// starting at the previous one's last point so they join. Example with 25 points: i =
			// 2, chunk 1 covers indices 0 to 1, chunk 2 covers 1 to 3, and chunk 10 covers 17 to
			// 24.
			int i = pathList.size()/10;
			int t = 0;
			int e = 0;
			
			for(int c = 1; c <= 10; c++) {
				PolylineOptions pathToFollowPolylineOptions = new PolylineOptions();
				
				// Without an attached activity getResources is unavailable, so the polyline keeps
				// its default colour.
				if(isAdded())
					pathToFollowPolylineOptions.color(getResources().getColor(pathcolors[c-1]));
				
				pathToFollowPolylineOptions.geodesic(true);
				pathToFollowPolylineOptions.width(5);
				
				// With fewer than 10 points i is 0, chunks 1 to 9 get no points and chunk 10 holds
				// the whole list.
				t = i*(c-1);
				if(t == 0)
					t = 1;
				
				if(c < 10)
					e = i*c;
				else
					e = pathList.size();
				
				for(int cont = t-1; cont < e; cont++)
					pathToFollowPolylineOptions.add(new LatLng(pathList.get(cont).getLatitude(), pathList.get(cont).getLongitude()));
				
				googleMapRef.addPolyline(pathToFollowPolylineOptions);
			}
			
			/** center the view **/
			double distFact = DEFAULT_ZOOM_LEVEL/Math.pow((1/DEFAULT_ZOOM_LEVEL), -3.4653465346534653); 

			// The target is distFact degrees south of the first point, so the start shows above
			// the centre; at 17.5 and this exponent distFact is about 0.00086.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(
					new LatLng(pathList.get(0).getLatitude() - distFact, pathList.get(0).getLongitude())).tilt(30f).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
			
			googleMapRef.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}	
	}
	
	/**
	 * 
	 * Draw a path over the map from the recorded session
	 * 
	 * @param samplesList
	 */
	public void drawSessionIfNeeded (final List<Location> samplesList) {
		
		if(googleMapRef == null)
			getGoogleMapReference();
		
		if(googleMapRef != null) {
			
			int[] pathcolors = Constants.colorOrangeArrayInverse;
			// Same 10-chunk split and colours as drawPathIfNeeded, drawn 10 px wide; also expects
			// a non-empty list.
			int i = samplesList.size()/10;
			int t = 0;
			int e = 0;
			
			for(int c = 1; c <= 10; c++) {
				PolylineOptions pathToFollowPolylineOptions = new PolylineOptions();
				
				if(isAdded())
					pathToFollowPolylineOptions.color(getResources().getColor(pathcolors[c-1]));
				
				pathToFollowPolylineOptions.geodesic(true);
				pathToFollowPolylineOptions.width(10);
				
				t = i*(c-1);
				if(t == 0)
					t = 1;
				
				if(c < 10)
					e = i*c;
				else
					e = samplesList.size();
				
				for(int cont = t-1; cont < e; cont++)
					pathToFollowPolylineOptions.add(new LatLng(samplesList.get(cont).getLatitude(), samplesList.get(cont).getLongitude()));
				
				googleMapRef.addPolyline(pathToFollowPolylineOptions);
			}
			
			/** center the view **/
			double distFact = DEFAULT_ZOOM_LEVEL/Math.pow((1/DEFAULT_ZOOM_LEVEL), -3.4653465346534653); 

			CameraPosition cameraPosition = new CameraPosition.Builder().target(
					new LatLng(samplesList.get(0).getLatitude() - distFact, samplesList.get(0).getLongitude())).tilt(30f).bearing(0).zoom(DEFAULT_ZOOM_LEVEL).build();
			
			googleMapRef.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}	
	}
	
	/**
	 * 
	 * Draw a real time single polyline that's connect the passed live locations
	 * 
	 * @param allPoints
	 */
	public void passAllPoints(List<Location> allPoints) {
		
		boolean toDraw = false;
		
		// counter becomes the index of the newest location; an empty list gives -1, and nothing is
		// drawn.
		counter = allPoints.size()-1;
		
		// Number of points already in the live polyline; consecutive duplicates are skipped, so it
		// can be smaller than the location count.
		int polysize = realTimePolylineOptions.getPoints().size();
		
		// arrPoints is rebuilt from all locations only while the polyline holds fewer points than
		// there are locations.
		if(polysize <  counter+1) {
			
			arrPoints.clear();
			
			for(int i = 0; i <= counter; i++) {																
				double[] l = new double[2];
				l[0] = allPoints.get(i).getLatitude();
				l[1] = allPoints.get(i).getLongitude();
				arrPoints.add(l);
			}
		}
		
		// A fresh polyline takes the first point plus every point that differs from the one before
		// it.
		if(polysize == 0) {
			
			realTimePolylineOptions = new PolylineOptions();
			realTimePolylineOptions.color(Color.BLUE);
			realTimePolylineOptions.geodesic(true);
			realTimePolylineOptions.width(15);
			
			if(counter == 0) {
				realTimePolylineOptions.add(new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]));
				toDraw = true;
			}
			else if(counter > 0) {
				for( int c = 0; c <= counter; c++) {
					
					if(c <= 0){
						realTimePolylineOptions.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));		
						toDraw = true;
					}
					else if(arrPoints.get(c)[0] != arrPoints.get(c-1)[0] ||
						arrPoints.get(c)[1] != arrPoints.get(c-1)[1]) {
						
						realTimePolylineOptions.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
						toDraw = true;
					}
				}
			}
			
		} else if (polysize == counter){
			// Usual case of one new location: it is added only if it moved from the previous
			// location.
			if(arrPoints.get(counter)[0] != arrPoints.get(counter-1)[0] ||
					arrPoints.get(counter)[1] != arrPoints.get(counter-1)[1]){
				realTimePolylineOptions.add(new LatLng(arrPoints.get(counter)[0], arrPoints.get(counter)[1]));
				toDraw = true;
			}
		} else if(polysize < counter){
			// Several new locations: each from index polysize on is appended unless equal to its
			// predecessor.
			for( int c = polysize; c <= counter; c++){
				
				if(c-1 >= 0 && (arrPoints.get(c)[0] != arrPoints.get(c-1)[0] ||
					arrPoints.get(c)[1] != arrPoints.get(c-1)[1])){
					
					realTimePolylineOptions.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
					toDraw = true;
				}
			}
		}
		
		// The whole polyline is replaced rather than extended, and the camera follows at zoom 16.
		if(toDraw && googleMapRef != null){
			
			if(polylineAttualeRealTime != null)
				polylineAttualeRealTime.remove();
				
			polylineAttualeRealTime = googleMapRef.addPolyline( realTimePolylineOptions );
			
			centerMap(16.0f);
		}
	}
	
	/**
	 * Re-colours the route by another column; values outside 2 to 5 keep the previous palette and
	 * range while numField still changes.
	 */
	public void updateFieldSelected(int field){
		numField = field;
		
		switch(numField){
		case 2:
			arrColori = Constants.colorBlueArray;
			minMax = getMinMax(arrPoints, numField);
			break;
		case 3:
			arrColori = Constants.colorGreenArray;
			minMax = getMinMax(arrPoints, numField);
			break;
		case 4:
			arrColori = Constants.colorOrangeArray;
			minMax = getMinMax(arrPoints, numField);
			break;
		case 5:
			arrColori = Constants.colorRedArray;
			minMax = getMinMax(arrPoints, numField);
			break;	
		default:
			break;				
		}
		createPathColored(); 
	}
	
	/**
	 * Rebuilds paths from arrPoints, cutting a new segment wherever the colour bucket changes,
	 * collects distance markers, resets the map with start and end markers, and either draws
	 * everything (counter 0) or defers to createPath.
	 */
	private void createPathColored() {

		if(googleMapRef == null)
			getGoogleMapReference();
		
		if(googleMapRef != null && arrPoints.size() > counter) {
			
			// Setting 0 means metric, with a marker every 1000 distance units; any other value
			// uses 5280.
			int measureUnits = PrefUtils.getInt( getActivity(), R.string.settings_profile_user_measure_units_key, 0 );
			boolean isMetric;
			
			if(measureUnits == 0)
				isMetric = true;
			else
				isMetric = false;
			
			LatLng start;
			
			// Holds a resolved colour, while coloreNuovo holds the raw value, so comparisons pass
			// coloreNuovo through getColorByValue.
			int coloreAttuale = getColorByValue((int) arrPoints.get(0)[numField]);
			int coloreNuovo;
			
			int countDistance;
			
			double totalDistance = 0;
			
			if(isMetric){
				countDistance = 1000;
			} else {
				countDistance = 5280;
			}
			
			List<LatLng> markerDistancePosition = new ArrayList<LatLng>();
			
			points.clear();
			
			paths.clear();
			
			MarkerOptions markerEnd;
			
			for(int c = 0; c < arrPoints.size(); c++) {
				
				getMaxMinLatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]);
				
				coloreNuovo = (int) arrPoints.get(c)[numField];
				
				// Detail mode has no distance markers.
				if(!"MapDetail".equals(activity)){
					
					double partialDistance = arrPoints.get(c)[6];
					
					totalDistance = totalDistance + partialDistance;
					
					// Example: threshold 1000, running total 980 and step 50 give 1030; overshoot
					// 30 is more than the 20 still needed before, so the marker goes on the
					// previous point.
					if(totalDistance > countDistance){
						// Points at index 0 and 1 get no marker, but the threshold still advances;
						// a single step longer than one interval advances it only once.
						if(c-1 > 0){
							double previousDistance = totalDistance - partialDistance;
							if((totalDistance - countDistance) > (countDistance - previousDistance)){
								markerDistancePosition.add(new LatLng(arrPoints.get(c-1)[0], arrPoints.get(c-1)[1]));
							} else {
								markerDistancePosition.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
							}
						}
						if(isMetric)
							countDistance = countDistance + 1000;
						else
							countDistance = countDistance + 5280;
					}
				}
				
				if(coloreAttuale == getColorByValue(coloreNuovo))
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
				else {
					// On a colour change the old segment ends at the next point and the new one
					// starts at this point, so neighbouring segments overlap.
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
					
					if(c < arrPoints.size()-1)
						points.add(new LatLng(arrPoints.get(c+1)[0], arrPoints.get(c+1)[1]));
					
					PolylineOptions polylineOptiones = new PolylineOptions().addAll(points)
							.geodesic(true).width(15).color(coloreAttuale);
					
					paths.add(polylineOptiones);
					
					points.clear();
					
					coloreAttuale = getColorByValue(coloreNuovo);
					
					points.add(new LatLng(arrPoints.get(c)[0], arrPoints.get(c)[1]));
				}
				
			}
			
			// Closes the last segment, which the loop never closes.
			PolylineOptions polylineOptiones = new PolylineOptions().addAll(points)
					.geodesic(true).width(15).color(coloreAttuale);
			
			paths.add(polylineOptiones);
			
			points.clear();
			// Clears before adding the start and end markers so repeated calls do not stack
			// drawings.
			googleMapRef.clear();
			
			MarkerOptions markerOptions = new MarkerOptions();
			
			start = new LatLng(arrPoints.get(0)[0], arrPoints.get(0)[1]);
			markerOptions.position(start);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start));
			googleMapRef.addMarker(markerOptions);
			
			markerEnd = new MarkerOptions();
			
			start = new LatLng(arrPoints.get(arrPoints.size()-1)[0], arrPoints.get(arrPoints.size()-1)[1]);
			markerEnd.position(start);
			markerEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end));
			googleMapRef.addMarker(markerEnd);
			
			if(counter == 0) {
				//draw the polylines
				for(int i = 0; i< paths.size(); i++)
					googleMapRef.addPolyline(paths.get(i));
				
				for(int countMarkers = 0; countMarkers < markerDistancePosition.size(); countMarkers++){
					MarkerOptions markerDistance = new MarkerOptions();
					
					markerDistance.position(markerDistancePosition.get(countMarkers));
					// Numbered from 1 in the order the thresholds were crossed, each drawn onto a
					// copy of the small thumb image.
					markerDistance.icon(BitmapDescriptorFactory.fromBitmap(
							writeTextOnDrawable(R.drawable.btn_thumb_extra_small, Integer.toString(countMarkers + 1))));
					markerDistance.anchor(0.5f, 0.5f);
					
					googleMapRef.addMarker(markerDistance);
				}
				
			} else 
				createPath();
			
		}
	}
	
	/**
	 * Widens the bounds used by the MapDetail camera fit to include this point.
	 */
	private void getMaxMinLatLng(double lat, double lng){
		if(lat > maxLat)
			maxLat = lat;
		if(lat < minLat)
			minLat = lat;
		if(lng > maxLng)
			maxLng = lng;
		if(lng < minLng)
			minLng = lng;
	}
	
	private Bitmap writeTextOnDrawable(int drawableId, String text) {
		// The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can only draw into a
		// mutable bitmap.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy( Bitmap.Config.ARGB_8888, true);

		Typeface tf = Typeface.create("Sans", Typeface.BOLD);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(0.5f+SystemUtils.getPixelsFromDp(getActivity(), 12));

		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);
		
		Canvas canvas = new Canvas(bm);
		// Text that leaves fewer than 4 px to spare is shrunk from 12 dp to 7 dp.
		if (textRect.width() >= (canvas.getWidth() - 4))
			paint.setTextSize(0.5f+SystemUtils.getPixelsFromDp(getActivity(), 7));
		

		int xPos = Math.round(canvas.getWidth()/2.0f) - 2;
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs sit in the vertical middle.
		int yPos = Math.round((canvas.getHeight()/2.0f) - ((paint.descent()+paint.ascent()) / 2.0f)); 

		canvas.drawText(text, xPos, yPos, paint);

		return bm;
	}
	
	/**
	 * 
	 * @param isScreenLocked deactivate or activate touch on the map
	 */
	public void setScreenLocked(boolean isScreenLocked){
		
		// A locked screen turns off every gesture, so the camera moves only through the methods
		// above.
		if(googleMapRef == null)
			getGoogleMapReference();
		
		if(googleMapRef != null) {
			googleMapRef.getUiSettings().setAllGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setRotateGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setScrollGesturesEnabled(!isScreenLocked);
			googleMapRef.getUiSettings().setZoomGesturesEnabled(!isScreenLocked);
		}
	}
	
	/**
	 * 
	 * Remove all elements on the map
	 */
	public void clearMap(){
		// Only clears when the map is already available; no fetch is attempted here.
		if(googleMapRef != null)
			googleMapRef.clear();
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		
	    inflater.inflate(R.menu.map, menu);
	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		// Checks the menu item that matches the saved map type; other saved values leave every
		// item unchecked.
		int mapType = PrefUtils.getInt( 
					getActivity(), R.string.map_type_visualization_key, GoogleMap.MAP_TYPE_NORMAL);
		
		switch (mapType){
		
			case GoogleMap.MAP_TYPE_NORMAL:
				menu.findItem(R.id.menu_map).setChecked(true);
				break;
				
			case GoogleMap.MAP_TYPE_SATELLITE:
				menu.findItem(R.id.menu_satellite).setChecked(true);
				break;
				
			case GoogleMap.MAP_TYPE_TERRAIN:
				menu.findItem(R.id.menu_terrain).setChecked(true);
				break;
				
			case GoogleMap.MAP_TYPE_HYBRID:
				menu.findItem(R.id.menu_satellite_with_streets).setChecked(true);
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		
		// Each choice is applied to the map if present and saved, so getGoogleMapReference
		// restores it next time.
		switch ( menuItem.getItemId() ) {
		
			case R.id.menu_map: {
				
				int type = GoogleMap.MAP_TYPE_NORMAL;
				
				if (googleMapRef != null)
					googleMapRef.setMapType(type);
				
				PrefUtils.setInt( getActivity(), R.string.map_type_visualization_key, type);
				menuItem.setChecked(true);
				break;
			} case R.id.menu_terrain: {
				
				int type = GoogleMap.MAP_TYPE_TERRAIN;
				
				if (googleMapRef != null)
					googleMapRef.setMapType(type);
				
				PrefUtils.setInt( getActivity(), R.string.map_type_visualization_key, type);
				menuItem.setChecked(true);
				break;
			} case R.id.menu_satellite_with_streets: {
				
				int type = GoogleMap.MAP_TYPE_HYBRID;
				
				if (googleMapRef != null)
					googleMapRef.setMapType(type);
				
				PrefUtils.setInt( getActivity(), R.string.map_type_visualization_key, type);
				menuItem.setChecked(true);
				break;
			} case R.id.menu_satellite: {
				
				int type = GoogleMap.MAP_TYPE_SATELLITE;
				
				if (googleMapRef != null)
					googleMapRef.setMapType(type);
				
				PrefUtils.setInt( getActivity(), R.string.map_type_visualization_key, type);
				menuItem.setChecked(true);
				break;
			}
			
		}
	
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	/**
	 * 
	 * Pass an array list of points from the main activity to this static map fragment
	 * in this points are contained all the informations recorded into the single
	 * session
	 * 
	 * @param pendingPoints
	 */
	public void passArrayPoints(ArrayList<double[]> pendingPoints) {
		
		// Appends without clearing, so repeated calls accumulate points; history modes read
		// columns up to 6 of each array.
		for(int c = 0; c < pendingPoints.size(); c++) {
			arrPoints.add(pendingPoints.get(c));
		}
	}
	
	/**
	 * Splits the range from min to max into 16 equal bands, checked from the bottom. Example with
	 * min 0 and max 160: value 5 is at most 10 and gets arrColori[15], 25 is at most 30 and gets
	 * arrColori[13], and 160 is above 150 and gets arrColori[0].
	 */
	private int getColorByValue(int col) {
		
		return col <= (((minMax[0]-minMax[1])/16) + minMax[1]) ?  getResources().
			getColor(arrColori[15]) : col <= (((minMax[0]-minMax[1])*2/16) + minMax[1]) ?
			getResources().getColor(arrColori[14]) : col <= (((minMax[0]-minMax[1])*3/16) + minMax[1]) ?
			getResources().getColor(arrColori[13]) : col <= (((minMax[0]-minMax[1])*4/16) + minMax[1]) ?
			getResources().getColor(arrColori[12]) : col <= (((minMax[0]-minMax[1])*5/16) + minMax[1]) ?
			getResources().getColor(arrColori[11]) : col <= (((minMax[0]-minMax[1])*6/16) + minMax[1]) ?
			getResources().getColor(arrColori[10]) : col <= (((minMax[0]-minMax[1])*7/16) + minMax[1]) ?
			getResources().getColor(arrColori[9]) : col <= (((minMax[0]-minMax[1])*8/16) + minMax[1]) ?
			getResources().getColor(arrColori[8]) : col <= (((minMax[0]-minMax[1])*9/16) + minMax[1]) ?
			getResources().getColor(arrColori[7]) : col <= (((minMax[0]-minMax[1])*10/16) + minMax[1]) ?
			getResources().getColor(arrColori[6]) : col <= (((minMax[0]-minMax[1])*11/16) + minMax[1]) ?
			getResources().getColor(arrColori[5]) : col <= (((minMax[0]-minMax[1])*12/16) + minMax[1]) ?
			getResources().getColor(arrColori[4]) : col <= (((minMax[0]-minMax[1])*13/16) + minMax[1]) ?
			getResources().getColor(arrColori[3]) : col <= (((minMax[0]-minMax[1])*14/16) + minMax[1]) ?
			getResources().getColor(arrColori[2]) : col <= (((minMax[0]-minMax[1])*15/16) + minMax[1]) ?
			getResources().getColor(arrColori[1]) : getResources().getColor(arrColori[0]);
	}
	
	/**
	 * Returns max at index 0 and min at index 1 of the given column; an empty list makes get(0)
	 * throw.
	 */
	private double[] getMinMax(ArrayList<double[]> pendingPoints,int val){
		
		double[] minMax = new double[2];
		
		minMax[0] = pendingPoints.get(0)[val];
		minMax[1] = pendingPoints.get(0)[val];
		
		for(int c = 0; c < pendingPoints.size();c++){
			if(minMax[0] < pendingPoints.get(c)[val])
				minMax[0] = pendingPoints.get(c)[val];
			if(minMax[1] > pendingPoints.get(c)[val])
				minMax[1] = pendingPoints.get(c)[val];
		}
		
		return minMax;
	}
	
	private void getGoogleMapReference() {
		
		Log.d(TAG, "Avviato la ricerca della mappa...");
		
		int retryCounter = 0;
		
		// Calls getMap up to 10 times in a row with no wait, stopping at the first non-null
		// result.
		while(googleMapRef == null && retryCounter < 10) {
			retryCounter++;
			googleMapRef = getMap();
		}
		
		if(googleMapRef != null) {
			
			// The zoom buttons are turned off, and the saved map type is applied whenever a
			// reference is obtained.
			googleMapRef.getUiSettings().setZoomControlsEnabled(false);
			
			googleMapRef.setMapType(PrefUtils.getInt( getActivity(), 
						R.string.map_type_visualization_key, GoogleMap.MAP_TYPE_NORMAL));
			
		} else
			Log.e(TAG, "Impossibile recuperare un riferimento alla mappa!");
	}
}
