/*
 * Repairs the parent test links of locally orphaned equipments: each one is fetched from the
 * server by its remote id, and its indoor and outdoor test ids are remapped to local ids. execute
 * resets the result Bundle, checks the sync state, binds mTdtProviderUtils and then runs
 * downloadOrphansEquipment, which needs that field set first. Orphans are processed one request at
 * a time, and the first failure stops the loop while keeping the updates already written. Both
 * outcomes signal the download step as completed; only the Bundle flag differs.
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
import ch.bribedex.sphmtb.io.rest.model.EquipmentResponse;
import ch.bribedex.sphmtb.io.rest.model.EquipmentRest;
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

public class EquipmentOrphansDownload implements RequestService.Operation {

    public static final String TAG = "SPH." + EquipmentOrphansDownload.class.getSimpleName();

    private Bundle mBundle;
    /**
     * Bound in execute; downloadOrphansEquipment dereferences it immediately.
     */
    private TDTrainerProviderUtils mTdtProviderUtils;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        // Prepare the Bundle for the response
        mBundle = new Bundle();
        // Uses the same result key as EquipmentAllDownload and defaults to false.
        mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDownloadResult", false);

        // Technical checks for the Synchronization process
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            // Returns without signalling completion.
            return mBundle;
        }

        // Get a utility instance to perform database operations
        mTdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        // DOWNLOAD DEI DATI ON-LINE VERSO LA DATABASE LOCALE
        Log.d(TAG, "Downloading all orphaned equipments...");

        // Download the orphaned equipments
        if (!downloadOrphansEquipment(context)) {

            // In this case the sync operation to call for uploading has to be signaled to as completed to be able to
            // continue the tasks still waiting for this operation to conclude, thus avoiding to break the synchronization
            // procedure

            // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
            SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentOrphansDownload.class.getSimpleName(), 1);

            // Return the Bundle result to the application
            return mBundle;
        }

        // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
        SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentOrphansDownload.class.getSimpleName(), 1);

        // Set the flag about the operation result to true
        mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDownloadResult", true);

        // Return the Bundle result to the application
        return mBundle;
    }


    /**
     * Re-synchronizes the relations to the mother Tests of every locally orphaned equipment by downloading it
     * from the server. The operation is performed on the local database.
     *
     * @return true if the sync operation is complete successfully, false otherwise
     */
    public boolean downloadOrphansEquipment(Context context) {

        // With no orphans the loop is skipped, and the method reports success without any network
        // call.
        List<Equipment> equipmentOrphans = mTdtProviderUtils.getOrphanedEquipments();
        for (Equipment orphan : equipmentOrphans) {

            // Debug Legend:
            Log.i(TAG, "Risincronizzo l'equipment orfano con ID: " + orphan.getId());

            // Create the REST procedure for downloading a single orphaned Equipment
            ClientResource restCall = new ClientResource(EndPoints.generateDownloadSingleEquipmentEndpoint(context, orphan.getRid()));
            // Credentials are read again for every orphan, falling back to empty strings.
            ChallengeResponse authentication = new ChallengeResponse(
                    ChallengeScheme.HTTP_BASIC,
                    PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                    PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""));
            restCall.setChallengeResponse(authentication);
            try {

                // Prepare the REST resource to receive the data from the server
                EquipmentResource equipmentResource = restCall.wrap(EquipmentResource.class);
                // The first element of the response is taken as this equipment; an empty list
                // throws and is handled by the catch like any other failure.
                final EquipmentResponse equipmentResponse = equipmentResource.download();
                Log.d(TAG, "New equipment data downloaded");

                // There are no new equipments, just a new single relation to fix on this one, so retrieve it
                EquipmentRest rest = equipmentResponse.getEquipments().get(0);

                // Extract the new Tests to which the orphaned Equipment has been relate to
                long locTestIndoorId = mTdtProviderUtils.getTestIdByRid(rest.getTestIndoorId());
                // Only the two test links change, and every other field of the local orphan is
                // written back as it was. The lookup results are stored as returned, with none of
                // the -3 substitution that EquipmentAllDownload applies on insert.
                long locTestOutdoorId = mTdtProviderUtils.getTestIdByRid(rest.getTestOutdoorId());

                // Set the new calculated parent Tests values onto the orphan
                orphan.setTestIndoorId(locTestIndoorId);
                orphan.setTestOutdoorId(locTestOutdoorId);

                // Perform the update onto the database
                mTdtProviderUtils.updateEquipment(orphan);
            } catch (Exception e) {

                // Signal the eventual failure
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
                // Clearing both flags and returning false abandons the remaining orphans, but
                // earlier orphans keep their updates; execute still signals completion.
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

                e.printStackTrace();

                return false;
            } finally {
                restCall.release();
            }
        }
        // Reached only when every orphan was fetched and updated.
        return true;
    }
}
