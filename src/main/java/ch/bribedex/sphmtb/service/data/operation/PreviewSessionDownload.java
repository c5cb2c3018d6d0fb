/*
 * Downloads two static-map previews of a recorded session, 500x500 and 100x100, and saves them as
 * PNG files under the device data directory. execute checks network connectivity, reads the
 * session ID from the request and calls downloadSessionPreview. That method builds both map URLs
 * from the session's stored samples through buildUrlForGoogleMapsAPI, then fetches, decodes and
 * writes the big image before the small one. The bundle's sessionPreviewResult flag becomes true
 * only when both files are written.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;

import ch.bribedex.sphmtb.Log;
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

public class PreviewSessionDownload implements RequestService.Operation {
  
	public static final String TAG = "SPH." + PreviewSessionDownload.class.getSimpleName();
  
	public static final String SESSION_ID_PARAM = "sessionId";
	
	/**
	 * Recreated on each execute call and returned as the result.
	 */
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		// Initialize response
		bundle = new Bundle(); 
		// Starts false, so a missing network connection and a failed download both report failure.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionPreviewResult", false);
		
		// Check if networkConnectivity is available using system services
		if (!SystemUtils.isGenericNetworkConnected(context)) { return bundle; }
		
		Log.d(TAG, "---> Downloading SessionPreview image...");

		// Retrieve Session ID from request
		long sessionId = request.getLong(SESSION_ID_PARAM);
		
		if (!downloadSessionPreview(context, sessionId)) {
			return bundle;
		} else {
			bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionPreviewResult", true);
		}
		return bundle;
	}

	/**
	 * Returns false when an image can't be decoded or any exception is thrown. The big image is
	 * written first, so a failure on the small image leaves the big file on disk while the method
	 * still returns false.
	 */
	private boolean downloadSessionPreview(Context context, long sessionId) {
		
		String sourceURLbig = buildUrlForGoogleMapsAPI(context, sessionId, true);
		String sourceURLsmall = buildUrlForGoogleMapsAPI(context, sessionId, false);

		if (sourceURLbig.isEmpty() || sourceURLsmall.isEmpty()) { return false; }
		
		try
	    {
	        Bitmap   		newPreviewBig;
	        Bitmap  	    newPreviewSmall;
	        File  	        fileOutputBig;
	        FileOutputStream fileOutputStreamBig;
	        File  	        fileOutputSmall;
	        FileOutputStream fileOutputStreamSmall;
	        // Root of the device data partition; both preview paths below are resolved against it.
	        File    		dataDir = Environment.getDataDirectory();
	        
	        // Download and store BIG size map image
	        
	        URL    				urlDownload  			= new URL(sourceURLbig);
	        HttpURLConnection   httpURLConnectionBig  	= (HttpURLConnection) urlDownload.openConnection();
	        httpURLConnectionBig.setDoInput(true);
	        httpURLConnectionBig.connect();
	        InputStream inputStreamBig = httpURLConnectionBig.getInputStream();
	        // A null bitmap from decodeStream reports false before its file is opened.
	        newPreviewBig = BitmapFactory.decodeStream(inputStreamBig);
	        // The stream and the connection are closed before the null check, so they are also
	        // released on the decode-failure return.
	        inputStreamBig.close();
	        httpURLConnectionBig.disconnect();
	        if (newPreviewBig == null) { return false; }
	        	        
	        String previewpathBig = "/data/ch.bribedex.sphmtb/files/sessionPreviewBig_" + sessionId  + ".png";     
	        
	        // The child path begins with "/", so it is appended to the data directory. For
	        // example, session 7 gives
	        // /data/data/ch.bribedex.sphmtb/files/sessionPreviewBig_7.png.
	        fileOutputBig = new File(dataDir, previewpathBig);
	        
	        fileOutputStreamBig = new FileOutputStream(fileOutputBig);
	        try {
	        	// Android ignores the quality value for PNG, because that format is lossless.
	        	newPreviewBig.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStreamBig);
	        } finally {
	        	// Closing in finally releases the file handle even if compress throws.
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
	        	        
	        // Follows the same scheme as the big file, so session 7 gives
	        // sessionPreviewSmall_7.png in the same folder.
	        String previewpathSmall = "/data/ch.bribedex.sphmtb/files/sessionPreviewSmall_" + sessionId  + ".png";	        
	        
	        fileOutputSmall = new File(dataDir, previewpathSmall);
	        
	        fileOutputStreamSmall = new FileOutputStream(fileOutputSmall);
	        try {
	        	newPreviewSmall.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStreamSmall);
	        } finally {
	        	fileOutputStreamSmall.close();
	        }

	        
	        // Reached only after both files have been written.
	        return true;
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    	return false;
	    }
		
	}
	
	/** 
	 * Returns the URL of the Google Maps static map showing the session sample coordinates.
	 * @param context	this context reference.
	 * @param sessionId  	the ID of the session to be drawn.
	 * @param bigSized	true for a 500x500 picture, false for a 100x100 picture.
	 * @return	the url of the dynamic generated map.
	 */ 
	private String buildUrlForGoogleMapsAPI(Context context, long sessionId, boolean bigSized) {
		
		TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
		// Samples come back as Location objects, and only their latitude and longitude are used
		// below.
		List<Location> sessionSampleList = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false);
				
		String size;
		if (bigSized) {
			size = "500x500";
		} else {
			size = "100x100";
		}
		// The sphmtb.maps.base system property can override the base URL. The query asks for png32
		// output and a path line of weight 3, and the loop below appends each coordinate after it.
		String serviceUrl = System.getProperty("sphmtb.maps.base", "http://maps.googleapis.com/maps/api/staticmap") + "?size=" + size + "&format=png32&path=weight:3";
		
		// Calculate the interval between consecutive point
		int interval = 1;
		int pointsNumber = sessionSampleList.size();
		// Above 50 samples the list is thinned. The integer division happens before Math.round, so
		// 120 samples give an interval of 120 / 50 = 2, and indices 0, 2, ..., 118 give 60 points.
		// With 50 or fewer samples every sample is used.
		if (pointsNumber > 50) {
			interval = Math.round(pointsNumber / 50);		
		}
            		            				
		for (int i = 0; i < pointsNumber; i += interval) {
			Location sessionSample = sessionSampleList.get(i);
			String lati = String.valueOf(NumericUtils.round(sessionSample.getLatitude(),6));
			String longi = String.valueOf(NumericUtils.round(sessionSample.getLongitude(),6));
			// %7C is the URL-encoded '|' that separates coordinates. Each latitude and longitude
			// is rounded to 6 decimals before it is appended.
			serviceUrl +=  "%7C" + lati + "," + longi;				
		}

		return serviceUrl;
	}

}
