/*
 * Downloads every test from the remote service and mirrors it into the local content provider,
 * then queues a follow-up request for orphaned equipment. execute checks that a download sync is
 * active, stores the provider helper in a field that downloadAllTest relies on, and reports the
 * outcome in the returned bundle. downloadAllTest makes one authenticated call and, for each
 * returned test, either inserts a new local test or overwrites the matching one, replacing its
 * samples and recording the first and last sample row ids and the sample count. The response
 * timestamp is saved as the latest test update time only after every test has been written.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.TestResource;
import ch.bribedex.sphmtb.io.rest.model.TestResponse;
import ch.bribedex.sphmtb.io.rest.model.TestRest;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

public class TestAllDownload implements RequestService.Operation {
	
	//Tag for logging
	public static final String TAG = "SPH." + TestAllDownload.class.getSimpleName();

	/**
	 * Set by execute before downloadAllTest runs, so calling downloadAllTest directly on a fresh
	 * instance would dereference null.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        
    	// The variables we will prepare for the response
    	bundle = new Bundle();
    	
    	// The result stays false unless the whole download succeeds, so every early return reports
    	// failure.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.testDownloadResult", false); //default value
    	
    	//synchronization check
    	if(!SyncUtils.isSyncActiveAndValid(context, false)) {
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}
    	
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
        Log.d(TAG,"Downloading all new test...");

        if (!downloadAllTest(context)){
        	// Completion is signalled with the same arguments on both the failure and success
        	// paths; only the bundle's boolean tells them apart.
        	SyncUtils.signalSyncDwlOperationCompleted(context, TestAllDownload.class.getSimpleName(), 1);
        	return bundle;
        }
        
        SyncUtils.signalSyncDwlOperationCompleted(context, TestAllDownload.class.getSimpleName(), 1);

        bundle.putBoolean("ch.bribedex.sphmtb.extra.testDownloadResult", true);

        return bundle;
    }
    
    // Accessing remote REST service
    public boolean downloadAllTest(Context context) {
		
		// Credentials are read on every call and default to empty strings when no account is
		// stored, so the request is still sent with empty basic-auth values.
		ClientResource myResource = new ClientResource(EndPoints.generateDownloadAllTestEndpoint(context));
    	
   	  	String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
   	  	String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
   	  
   	  	ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
   	  	
   	  	ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
   	  	myResource.setChallengeResponse(authentication);

        try {
            // HTTP call
        	TestResource myTestListRestResource = myResource.wrap(TestResource.class);
        	TestResponse testListRestResponse = myTestListRestResource.download();
        	
        	Log.d(TAG,"New test data downloaded");

        	List<TestRest> testListRest = testListRestResponse.getTests();
        	
        	// Each remote test is matched to a local one by its remote id; -1 from the lookup is
        	// treated as no local match.
        	for(TestRest myTest: testListRest) {
        		
        		long localTestId = tdtProviderUtils.getTestIdByRid(myTest.getRemoteId());
        		
        		if(localTestId==-1) {

        			Log.d(TAG,"Inserisco il test remoto: "+myTest.getRemoteId());

        			Test test = new Test();
        			test.setRid(myTest.getRemoteId());
        			// The synctime of every test comes from the single response timestamp, not
        			// from a per-test value.
        			test.setSynctime(testListRestResponse.getTimestamp());
        			test.setSamplesCount(myTest.getSamplesCount());
        			test.setSamplesDuration(myTest.getSamplesDuration());
        			test.setSamplesIncrement(myTest.getSamplesIncrement());
        			test.setTestType(myTest.getTestType());
        			test.setTestMode(myTest.getTestMode());
        			test.setStartTimestamp(myTest.getStartTimestamp());
        			test.setStopTimestamp(myTest.getStopTimestamp());
        			test.setSamplesOffset(myTest.getSamplesOffset());
        			test.setCreateTimestamp(myTest.getCreateTimestamp());
        			// Pause duration and the delete flag are reset rather than copied, because the
        			// remote record does not supply them here.
        			test.setPauseDuration(0);
        			test.setTestLocation(myTest.getTestLocation());
        			// The remote equipment id is translated to the local equipment row id before
        			// storing.
        			test.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(myTest.getEquipmentId()));
        			test.setReadonly(myTest.getReadonly());
        			test.setToBeDeleted(0);   			
        			
        			Uri newTestUri = this.tdtProviderUtils.insertTest(test);
        			// The new row id is parsed from the last path segment of the insert URI; a
        			// non-numeric segment throws, which the outer catch turns into a false result.
        			long newTestId = Long.valueOf(newTestUri.getLastPathSegment());
        			
        			long firstId = -1;
        			long lastId = -1;
        			// i counts samples starting at 1, so the stored count is i-1; for three
        			// samples i ends at 4 and the count is 3.
        			int i=1;
        			
        			for(TestRest.TestSampleRest testSample: myTest.getTestSampleRests()) {
        				TestSample sample = new TestSample();
        				sample.setHeartrate(testSample.getHeartrate());
        				sample.setLacticAcid(testSample.getLacticAcid());
        				sample.setSampleIndex(testSample.getSampleIndex());
        				sample.setSampleInterval(myTest.getSamplesDuration());
        				sample.setSampleValue(testSample.getSampleValue());
        				sample.setTestId(newTestId);
        				sample.setSampleStep(testSample.getSampleStep());

        				Uri newTestSampleUri = this.tdtProviderUtils.insertTestSample(sample);
        				
        				long newTestSampleId = Long.valueOf(newTestSampleUri.getLastPathSegment());
        				
        				// try to retrieve first id
    					if(firstId==-1) {
    						firstId = newTestSampleId;
    					}
    					
    					lastId = newTestSampleId;

    					i++;
        			}

    				// The test is updated a second time because its id and sample range are only
    				// known after the samples are inserted.
    				test.setId(newTestId);
    				test.setFirstId(firstId);
    				test.setLastId(lastId);
    				// This replaces the samples count set from the remote value above with the
    				// number of samples actually inserted.
    				test.setSamplesCount(i-1);

        			this.tdtProviderUtils.updateTest(test);

        		} else {
        			
        			Log.d(TAG,"Aggiorno il test remoto: "+myTest.getRemoteId());

        			// Cancello tutti i samples presenti
        			this.tdtProviderUtils.deleteTestSamplesByTestId(localTestId);

        			// The existing row is loaded so that its id is kept for the update below.
        			Test test = this.tdtProviderUtils.getTest(localTestId);
        			test.setRid(myTest.getRemoteId());
        			test.setSynctime(testListRestResponse.getTimestamp());
        			test.setSamplesCount(myTest.getSamplesCount());
        			test.setSamplesDuration(myTest.getSamplesDuration());
        			test.setSamplesIncrement(myTest.getSamplesIncrement());
        			test.setTestType(myTest.getTestType());
        			test.setTestMode(myTest.getTestMode());
        			test.setStartTimestamp(myTest.getStartTimestamp());
        			test.setStopTimestamp(myTest.getStopTimestamp());
        			test.setSamplesOffset(myTest.getSamplesOffset());
        			test.setCreateTimestamp(myTest.getCreateTimestamp());
        			test.setPauseDuration(0);
        			test.setTestLocation(myTest.getTestLocation());
        			test.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(myTest.getEquipmentId()));
        			test.setReadonly(myTest.getReadonly());
        			test.setToBeDeleted(0);

        			long firstId = -1;
        			long lastId = -1;
        			int i=1;
        			
        			for(TestRest.TestSampleRest testSample: myTest.getTestSampleRests()) {
        				TestSample sample = new TestSample();
        				sample.setHeartrate(testSample.getHeartrate());
        				sample.setLacticAcid(testSample.getLacticAcid());
        				sample.setSampleIndex(testSample.getSampleIndex());
        				sample.setSampleInterval(myTest.getSamplesDuration());
        				sample.setSampleValue(testSample.getSampleValue());
        				sample.setTestId(localTestId);
        				sample.setSampleStep(testSample.getSampleStep());

        				Uri newTestSampleUri = this.tdtProviderUtils.insertTestSample(sample);
        				
        				long newTestSampleId = Long.valueOf(newTestSampleUri.getLastPathSegment());
        				
        				// try to retrieve first id
    					if(firstId==-1) {
    						firstId = newTestSampleId;
    					}
    					
    					lastId = newTestSampleId;

    					i++;
        			}

    				test.setFirstId(firstId);
    				test.setLastId(lastId);
    				test.setSamplesCount(i-1);

        			this.tdtProviderUtils.updateTest(test);
        		}
        	}
        	
        	Log.i(TAG,"Aggiorno il timestamp di sincronizzazione dei Test con: "+testListRestResponse.getTimestamp());
        	// Reached only if every test was processed; an exception partway leaves earlier tests
        	// written but the timestamp unchanged.
        	PrefUtils.setLong(context, R.string.latest_remote_update_test, testListRestResponse.getTimestamp());
        	
			Log.e(TAG,"---> c) Synchronizing orphaned equipments...");
        	SyncManager syncManager = SyncManager.from(context);
        	
        	Request request = RequestFactory.downloadOrphanedEquipment();
        	    	    	
        	// The orphaned-equipment request is handed to the sync manager with no listener, and
        	// true is returned right after.
        	syncManager.execute(request, null);
        	
            return true; //synchronization successful

        } catch (Exception e) {
        	// Any failure clears both the download and upload synchronizing flags, not only the
        	// download one.
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // The client resource is released on both the success and failure paths.
            myResource.release();
        }
        
        return false;
    }

}
