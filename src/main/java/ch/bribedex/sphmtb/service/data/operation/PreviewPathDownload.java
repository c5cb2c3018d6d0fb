package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a big and a small static map of a Path's points and stores both as PNG files. The
 * result is true only if both are saved.
 */
public class PreviewPathDownload implements RequestService.Operation {
  
	public static final String TAG = "SPH." + PreviewPathDownload.class.getSimpleName();
  
	public static final String PATH_ID_PARAM = "pathId";
	
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		// Initialize response
		bundle = new Bundle(); 
		bundle.putBoolean("ch.bribedex.sphmtb.extra.pathPreviewResult", false);
		
		// Check if networkConnectivity is available using system services
		if (!SystemUtils.isGenericNetworkConnected(context)) { return bundle; }
		
		Log.d(TAG, "---> Downloading PathPreview image...");

		// Retrieve Path ID from request
		long pathId = request.getLong(PATH_ID_PARAM);
		
		if (!downloadPathPreview(context, pathId)) {
			return bundle;
		} else {
			bundle.putBoolean("ch.bribedex.sphmtb.extra.pathPreviewResult", true);
		}
		return bundle;
	}

	private boolean downloadPathPreview(Context context, long pathId) {
		
		String sourceURLbig = buildUrlForGoogleMapsAPI(context, pathId, true);
		String sourceURLsmall = buildUrlForGoogleMapsAPI(context, pathId, false);

		if (sourceURLbig.isEmpty() || sourceURLsmall.isEmpty()) { return false; }
		
		try
	    {
	        Bitmap   		newPreviewBig;
	        Bitmap  	    newPreviewSmall;
	        File  	        fileOutputBig;
	        FileOutputStream fileOutputStreamBig;
	        File  	        fileOutputSmall;
	        FileOutputStream fileOutputStreamSmall;
	        File    		dataDir = Environment.getDataDirectory();
	        
	        // Download and store BIG size map image
	        
	        URL    				urlDownload  			= new URL(sourceURLbig);
	        // The big image is fully written before the small one is requested. If the small step
	        // fails, the big file stays on disk and the result is false.
	        HttpURLConnection   httpURLConnectionBig  	= (HttpURLConnection) urlDownload.openConnection();
	        httpURLConnectionBig.setDoInput(true);
	        httpURLConnectionBig.connect();
	        InputStream inputStreamBig = httpURLConnectionBig.getInputStream();
	        // decodeStream yields null for undecodable data, which returns false before its file
	        // is opened.
	        newPreviewBig = BitmapFactory.decodeStream(inputStreamBig);
	        inputStreamBig.close();
	        httpURLConnectionBig.disconnect();
	        if (newPreviewBig == null) { return false; }
	        	        
	        String previewpathBig = "/data/ch.bribedex.sphmtb/files/pathPreviewBig_" + pathId  + ".png";     
	        
	        // The child path starts with "/", so File appends it to the data directory. For
	        // example, /data plus the child gives
	        // /data/data/ch.bribedex.sphmtb/files/pathPreviewBig_42.png for path 42.
	        fileOutputBig = new File(dataDir, previewpathBig);
	        
	        fileOutputStreamBig = new FileOutputStream(fileOutputBig);
	        try {
	            newPreviewBig.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStreamBig);
	        } finally {
	            fileOutputStreamBig.close();
	        }
	        
	        // Download and store SMALL size map image
	        URL    					urlDownloadSmall  			= new URL(sourceURLsmall);
	        HttpURLConnection  		httpURLConnectionSmall  	= (HttpURLConnection) urlDownloadSmall.openConnection();
	        httpURLConnectionSmall.setDoInput(true);
	        httpURLConnectionSmall.connect();
	        InputStream inputStreamSmall = httpURLConnectionSmall.getInputStream();
	        newPreviewSmall = BitmapFactory.decodeStream(inputStreamSmall);
	        inputStreamSmall.close();
	        httpURLConnectionSmall.disconnect();
	        if (newPreviewSmall == null) { return false; }
	        	        
	        String previewpathSmall = "/data/ch.bribedex.sphmtb/files/pathPreviewSmall_" + pathId  + ".png";	        
	        
	        fileOutputSmall = new File(dataDir, previewpathSmall);
	        
	        fileOutputStreamSmall = new FileOutputStream(fileOutputSmall);
	        // The quality argument 100 has no effect on PNG, which is lossless.
	        try {
	            newPreviewSmall.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStreamSmall);
	        } finally {
	            fileOutputStreamSmall.close();
	        }

	        
	        return true;
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    	return false;
	    }
		
	}
	
	/** 
	 * Returns the URL of the Google Maps static map showing the path coordinates.
	 * @param context	this context reference.
	 * @param pathId  	the ID of the path to be drawn.
	 * @param bigSized	true for a 500x500 picture, false for a 100x100 picture.
	 * @return	the url of the dynamic generated map.
	 */ 
	private String buildUrlForGoogleMapsAPI(Context context, long pathId, boolean bigSized) {
		
		TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
		List<PathPoint> pathPointList = tdtProviderUtils.getAllPathPoints(pathId);
				
		String size;
		if (bigSized) {
			size = "500x500";
		} else {
			size = "100x100";
		}
		String serviceUrl = System.getProperty("sphmtb.maps.base", "http://maps.googleapis.com/maps/api/staticmap") + "?size=" + size + "&format=png32&path=weight:3";
		
		// Calculate the interval between consecutive point
		int interval = 1;
		int pointsNumber = pathPointList.size();
		if (pointsNumber > 50) {
			// Integer division happens before Math.round, so the step is truncated. For example,
			// 120 points gives 120/50 = 2, which sends 60 points, and 149 points also gives 2,
			// which sends 75.
			interval = Math.round(pointsNumber / 50);		
		}
            		            				
		// An empty point list yields a URL with the path style but no coordinates.
		for (int i = 0; i < pointsNumber; i += interval) {
			PathPoint pathPoint = pathPointList.get(i);
			// Coordinates are rounded to 6 decimals to keep each URL entry short.
			String lati = String.valueOf(NumericUtils.round(pathPoint.getLatitude(),6));
			String longi = String.valueOf(NumericUtils.round(pathPoint.getLongitude(),6));
			serviceUrl +=  "%7C" + lati + "," + longi;				
		}

		return serviceUrl;
	}

}
