/*
 * Sends every equipment that getAllEquipments(2) returns to the server in one batch, then writes
 * the server-assigned remote ids and sync timestamp back into the local rows. execute binds
 * mTdtProviderUtils, loads the batch and calls uploadAllEquipment. That method builds one
 * EquipmentRest per row, records rows whose parent test has no remote id in orphanEquipmentIDs
 * and, on success, leaves the server's id list and timestamp in fields for execute to apply.
 * Orphaned rows get sync time -1 instead of the server timestamp. Every path past the initial sync
 * check signals the upload step as completed, and only the Bundle flag reports success.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.EquipmentResource;
import ch.bribedex.sphmtb.io.rest.model.EquipmentListRest;
import ch.bribedex.sphmtb.io.rest.model.EquipmentRest;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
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

public class EquipmentAllUpload implements RequestService.Operation {

    public static final String TAG = "SPH." + EquipmentAllUpload.class.getSimpleName();

    private Bundle mBundle;
    /**
     * Set only when the server reports success; execute iterates over it only after
     * uploadAllEquipment has returned true.
     */
    private List<IdsLocalRemoteRest> idsReturned;
    /**
     * Comes from the same successful reply and is written to every confirmed row that is not
     * orphaned.
     */
    private long timestampReturned;
    /**
     * Holds the local ids of uploaded rows whose indoor or outdoor test mapped to remote id 0;
     * execute checks it when applying the reply.
     */
    private List<Long> orphanEquipmentIDs = new ArrayList<Long>();
    private TDTrainerProviderUtils mTdtProviderUtils;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        // Prepare the Bundle for the response
        mBundle = new Bundle();
        // Starts as false, so the empty-batch and failure paths report false without touching it.
        mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentUploadResult", false);

        // Technical checks for the Synchronization process
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            // Returns without signalling completion, unlike the later paths.
            return mBundle;
        }

        // Get a utility instance to perform database operations
        mTdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        // UPLOAD DELLE MODIFICHE REALIZZATE OFF-LINE VERSO IL SERVER ON-LINE
        Log.d(TAG, "Uploading all pending equipments...");

        // Get all the locally modified Equipment entries
        List<Equipment> equipments = mTdtProviderUtils.getAllEquipments(2);

        // Check for empty dataset
        if (equipments.size() <= 0) {
            // An empty batch is signalled as completed, but the Bundle result stays false.
            Log.e(TAG, "Nessun equipment da sincronizzare.");

            // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
            SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);

            // Return the Bundle result to the application
            return mBundle;
        }

        // See if the local modifications have been saved to the server
        if (uploadAllEquipment(context, equipments)) {

            // Synchronize the Equipment labels with the remote ones
            for (IdsLocalRemoteRest idRet : idsReturned) {

                // SYNC LABEL:
                // Check if the operation returned a success state
                if (idRet.getSuccess().trim().equals("true")) {
                    // Only reply entries whose success text, after trimming, equals "true" reach
                    // here; any other value leaves the local row unchanged. The reply's local id
                    // selects the row: orphans receive the new remote id with sync time -1, and
                    // other rows receive timestampReturned.
                    if (orphanEquipmentIDs.contains(idRet.getLocalId())) {

                        // Manage the eventual orphaned Equipment to allow to be re-synchronized later on with a Test when that one is available
                        Log.d(TAG, "Managing orphaned equipment: " + idRet.getLocalId());
                        Equipment localEquipment = mTdtProviderUtils.getEquipment(idRet.getLocalId());
                        localEquipment.setRid(idRet.getRemoteId());
                        // Sync time -1 is what separates orphaned rows from the normally
                        // synchronized ones in the else branch.
                        localEquipment.setSyncTime(-1);
                        mTdtProviderUtils.updateEquipment(localEquipment);
                    } else {
                        // Update the local database entry
                        Equipment localEquipment = mTdtProviderUtils.getEquipment(idRet.getLocalId());
                        localEquipment.setRid(idRet.getRemoteId());
                        localEquipment.setSyncTime(timestampReturned);
                        mTdtProviderUtils.updateEquipment(localEquipment);
                    }
                }
            }

            // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
            SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);

            // Set the flag about the operation result to true
            mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentUploadResult", true);

            // Return the Bundle result to the application
            return mBundle;
        }

        // In this case the sync operation to call for downloading has to be signaled to as completed to be able to
        // continue the tasks still waiting for this operation to conclude, thus avoiding to break the synchronization
        // procedure

        // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
        SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);

        // Return the Bundle result to the application
        return mBundle;
    }

    /**
     * Performs the actual sync of the newly created local equipments by uploading them to the server.
     * The operation is performed on the server database.
     *
     * @return true if the sync operation is complete successfully, false otherwise
     */
    public boolean uploadAllEquipment(Context context, List<Equipment> equipments) {

        // Prepare the list of equipments to upload
        List<EquipmentRest> equipmentRestList = new ArrayList<EquipmentRest>();

        // Execute a loop for every modified equipment pulled from the local database
        float wheelCirc;
        String additionalParams;
        EquipmentRest equipRest;
        long motherTestIndoorRid, motherTestOutdoorRid;
        for (Equipment equipment : equipments) {

            // Get the remote foreign keys values related to the mother Tests
            motherTestIndoorRid = mTdtProviderUtils.getTestRid(equipment.getTestIndoorId());
            // Both parent tests are translated to remote ids, and these values are sent as the
            // equipment's test ids.
            motherTestOutdoorRid = mTdtProviderUtils.getTestRid(equipment.getTestOutdoorId());

            // Check if they are not both available (which means the one has been deleted)
            if (motherTestIndoorRid == 0 || motherTestOutdoorRid == 0) {
                // A remote id of 0 for either parent test marks the row as orphaned; the row is
                // still uploaded, with that 0 in its payload.
                Log.d(TAG, "Found orphaned equipment: " + equipment.getId() +
                        " from mother Tests: " + equipment.getTestIndoorId() + " and " + equipment.getTestOutdoorId());
                orphanEquipmentIDs.add(equipment.getId());
            }

            // Retrieve the eventually zero set wheel circumference from the modified Equipment
            wheelCirc = equipment.getWheelCirc();

            // Serialize this value into a String which can be passed to the additionalParams field
            additionalParams = SyncUtils.serializeAdditionalParamsForEquipment(wheelCirc);

            // Populate the current Equipment to be uploaded to the server
            equipRest = new EquipmentRest();
            // The local id travels with each row, and execute later finds rows by the local id in
            // the server's reply.
            equipRest.setRemoteId(equipment.getRid());
            equipRest.setLocalId(equipment.getId());
            equipRest.setName(equipment.getName());
            equipRest.setDataIns(equipment.getDataIns());
            equipRest.setDataCalc(equipment.getDataCalc());
            equipRest.setTestIndoorId(motherTestIndoorRid);
            equipRest.setTestOutdoorId(motherTestOutdoorRid);
            // Local foreign keys are translated to remote ids and narrowed to int.
            equipRest.setClothingId((int) mTdtProviderUtils.getClothingRid(equipment.getClothingId()));
            equipRest.setToolCategoryId((int) mTdtProviderUtils.getToolCategoryRid(equipment.getToolCategoryId()));
            equipRest.setToolWeight(equipment.getToolWeight());
            equipRest.setKa(equipment.getKa());
            equipRest.setCr(equipment.getCr());
            equipRest.setAvailable(equipment.getAvailable());
            equipRest.setDefaultChoice(equipment.getDefaultChoice());
            // Wheel circumference is packed into additionalParams by SyncUtils, the counterpart of
            // the deserialization done in EquipmentAllDownload.
            equipRest.setAdditionalParams(additionalParams);

            // Store the local equipment data into the list to be uploaded
            equipmentRestList.add(equipRest);
        }

        // Establish the connection
        // Update the account credentials
        // NOTA: quando è la prima volta che l'App viene eseguita su un nuovo dispositivo le credenziali potrebbero
        // non essere ancora state salvate
        EquipmentListRest equipmentRestListMsg = new EquipmentListRest();
        equipmentRestListMsg.setEquipmentRests(equipmentRestList);
        // Missing stored credentials fall back to empty strings.
        ClientResource restCall = new ClientResource(EndPoints.generateUploadAllEquipmentEndpoint(context));
        ChallengeResponse authentication = new ChallengeResponse(
                ChallengeScheme.HTTP_BASIC,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""));
        restCall.setChallengeResponse(authentication);
        try {

            // Prepare the local REST structure to upload the data to the server
            EquipmentResource equipmentResource = restCall.wrap(EquipmentResource.class);
            // One request covers the whole batch; a thrown exception clears both synchronizing
            // flags in the catch below.
            final UploadAllResponse uploadAllResponse = equipmentResource.upload(equipmentRestListMsg);
            if (uploadAllResponse != null) {
                Log.d(TAG, "Success: " + uploadAllResponse.getSuccess() +
                        ", Code: " + uploadAllResponse.getErrorCode() +
                        ", Message: " + uploadAllResponse.getMessage() +
                        ", DataCount: " + uploadAllResponse.getDataCount());
            }
            // See if the server replied successfully
            if (uploadAllResponse != null && uploadAllResponse.getSuccess()) {
                // Only a reply whose success flag is true stores the ids and timestamp and returns
                // true.
                Log.i(TAG, "Equipment upload SUCCESS");

                // Store the labels returned by the server to warn the local database of the a possible mismatching
                idsReturned = uploadAllResponse.getIds();
                timestampReturned = uploadAllResponse.getTimestamp();
                return true;
            } else if (restCall != null && restCall.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // A failed reply is logged as an authorization problem when the call status is
                // 401, and with its status otherwise; neither path clears the synchronizing flags.
                Log.e(TAG, "Access not authorized by server, check your credentials");
            } else {
                Log.e(TAG, "Unexpected status returned " + restCall.getStatus());
            }
        } catch (Exception e) {

            // Signal the eventual failure
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            restCall.release();
        }
        // Reached after a failed reply or an exception.
        return false;
    }
}
