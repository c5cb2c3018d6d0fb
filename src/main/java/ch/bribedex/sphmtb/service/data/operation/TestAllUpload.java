/*
 * Uploads local tests and their samples to the remote service, then stores the returned remote ids
 * on the local rows and queues an orphaned-equipment upload. execute checks that an upload sync is
 * active, loads the tests selected by getAllTests, and returns early with a false result when
 * there are none. uploadAllTest builds one list payload, sends it with basic authentication, and
 * on success fills the idsReturned and timestampReturned fields that execute reads next, so the
 * two calls must run in that order on the same instance. Completion is signalled whether the
 * upload succeeds or fails, while the bundle's boolean records the outcome.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.TestResource;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.TestListRest;
import ch.bribedex.sphmtb.io.rest.model.TestRest;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

public class TestAllUpload implements RequestService.Operation {

	//Tag for logging
	public static final String TAG = "SPH." + TestAllUpload.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
    /**
     * Filled only by a successful uploadAllTest; execute iterates it right after that call returns
     * true.
     */
    private List<IdsLocalRemoteRest> idsReturned;
	private long timestampReturned;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        
    	// The variables we will prepare for the response
    	bundle = new Bundle();
    	
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.testUploadResult", false); //default value
    	

    	//synchronization check
    	if(!SyncUtils.isSyncActiveAndValid(context, true)) {
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}

    	tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
        Log.d(TAG,"Uploading all pending tests...");

        // The argument selects which tests count as pending; its meaning is defined in the
        // provider helper.
        List<Test> testList = this.tdtProviderUtils.getAllTests(2);
        
        // With nothing to upload, completion is still signalled so the sync sequence can proceed,
        // but the result stays false.
        if(testList.size()<=0) {
        	Log.e(TAG, "Nessun test da sincronizzare.");

        	SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);
        	
            return bundle; //nothing to do
        }

        if (uploadAllTest(context, testList)){

        	for(IdsLocalRemoteRest myIdsLocalRemote: idsReturned) {

        		// Only an entry whose success string, after trimming, equals lowercase "true"
        		// updates its local test; other entries leave the local row untouched.
        		if(myIdsLocalRemote.getSuccess().trim().equals("true")) {
        			
                	// The server echoes the local id sent in the payload, which is how each result
                	// is mapped back to its row.
                	Test test = this.tdtProviderUtils.getTest(myIdsLocalRemote.getLocalId());
                	
                	test.setRid(myIdsLocalRemote.getRemoteId());
            		// Every updated test receives the same timestamp returned by the server for
            		// the whole upload.
            		test.setSynctime(timestampReturned);
            		
            		this.tdtProviderUtils.updateTest(test);
        		}
        	}
			
			Log.i(TAG,"---> 8) Checking for orphaned local Equipments to upload...");
        	SyncManager syncManager = SyncManager.from(context);
        	
        	Request request2 = RequestFactory.uploadOrphansEquipment();
        	    	    	
        	syncManager.execute(request2, null);
        	
        	SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);

        	bundle.putBoolean("ch.bribedex.sphmtb.extra.testUploadResult", true);

        	return bundle;
        }

    	// The failure path signals completion too, so the caller learns of the failure only from
    	// the bundle.
    	SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);
    	
        return bundle;
    }
    

    // Accessing remote REST service
    public boolean uploadAllTest(Context context, List<Test> testList) {
		
		List<TestRest> testRestList = new ArrayList<TestRest>();
		
		// Preparo la lista dei dati da inviare al server remoto
		for(Test test: testList) {
			TestRest testRest = new TestRest();
			// Both the remote and local ids are sent so the server can tell new tests from known
			// ones and report back per local id.
			testRest.setRemoteId(test.getRid());
			testRest.setLocalId(test.getId());
			testRest.setTestType(test.getTestType());
			testRest.setTestMode(test.getTestMode());
			testRest.setTestLocation(test.getTestLocation());
			testRest.setSamplesCount(test.getSamplesCount());
			testRest.setSamplesDuration(test.getSamplesDuration());
			testRest.setSamplesIncrement(test.getSamplesIncrement());
			testRest.setStartTimestamp(test.getStartTimestamp());
			testRest.setStopTimestamp(test.getStopTimestamp());
			testRest.setSamplesOffset(test.getSamplesOffset());
			testRest.setCreateTimestamp(test.getCreateTimestamp());
			// The local equipment id is converted to its remote id, mirroring the reverse mapping
			// done on download.
			testRest.setEquipmentId(this.tdtProviderUtils.getEquipmentRid(test.getEquipmentId()));
			testRest.setReadonly(test.getReadonly());
			
			// recupero i samples corrispondenti
			List<TestSample> testSampleList = this.tdtProviderUtils.getAllTestSamples(test.getId());
			
			List<TestRest.TestSampleRest> testSampleRestList = new ArrayList<TestRest.TestSampleRest>();
			
			for(TestSample testSample: testSampleList) {
				TestRest.TestSampleRest testSampleRest = new TestRest.TestSampleRest();
				testSampleRest.setHeartrate(testSample.getHeartrate());
				testSampleRest.setLacticAcid(testSample.getLacticAcid());
				testSampleRest.setSampleValue(testSample.getSampleValue());
				testSampleRest.setSampleStep(testSample.getSampleStep());
				testSampleRest.setSampleIndex(testSample.getSampleIndex());
				
				testSampleRestList.add(testSampleRest);
			}
			
			testRest.setTestSampleRests(testSampleRestList);
			
			testRestList.add(testRest);
			
		}
		
		TestListRest testListRest = new TestListRest();
		testListRest.setTestRests(testRestList);
		
		
		// The HTTP request is made only after the full payload is built, so a provider error while
		// building it propagates out of this method.
		ClientResource myResource = new ClientResource(EndPoints.generateUploadAllTestEndpoint(context));
    	
   	  	String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
   	  	String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
   	  
   	  	ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
   	  	
   	  	ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
   	  	myResource.setChallengeResponse(authentication);

        try {
            // HTTP call
        	TestResource myTestListRestResource = myResource.wrap(TestResource.class);
        	UploadAllResponse testListRestResponse = myTestListRestResource.upload(testListRest);
        	
        	// Store the server ids locally and set the flag of the "synchronized" test
    		if (testListRestResponse != null) {
    			Log.d(TAG,"Success: "+testListRestResponse.getSuccess()+", Code: "+testListRestResponse.getErrorCode()+", Message: "+testListRestResponse.getMessage()+", DataCount: "+testListRestResponse.getDataCount());
    		}
    		
    		// Only a non-null response with success true stores the ids; a non-null response with
    		// success false falls through to the status checks.
    		if(testListRestResponse != null && testListRestResponse.getSuccess()== true) {
    			Log.i(TAG, "Test upload SUCCESS");
    			idsReturned = testListRestResponse.getIds();
    			timestampReturned = testListRestResponse.getTimestamp();
    		} else if(myResource != null && myResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
    			Log.e(TAG,"Access not authorized by server, check your credentials");
    			return false;
            } else {
            	Log.e(TAG,"Unexpected status returned "+myResource.getStatus());
            	return false;
            }


        	// Reached only from the success branch, since both other branches return false.
        	return true;

        } catch (Exception e) {
        	// Any exception clears both synchronizing flags.
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            myResource.release();
        }
        
        return false;
    }
}
