/*
 * Pulls the complete equipment list from the server over HTTP Basic authentication and merges it
 * into the local database, inserting rows whose remote id has no local match and overwriting those
 * that do. execute resets the result Bundle, stops early when SyncUtils rejects the sync state,
 * binds mTdtProviderUtils and then runs downloadAllEquipment, which relies on that field already
 * being set. After the merge the method saves the server timestamp in preferences and trims the
 * type 1 and type 3 lists so that at most five and one entries remain. Once the sync check has
 * passed, execute signals the download step as completed whatever the outcome; only the Bundle
 * flag tells success from failure.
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
import ch.bribedex.sphmtb.util.NumericUtils;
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

public class EquipmentAllDownload implements RequestService.Operation {

    public static final String TAG = "SPH." + EquipmentAllDownload.class.getSimpleName();

    /**
     * Rebuilt on every execute call; its single boolean starts false and is set to true only after
     * a successful merge.
     */
    private Bundle mBundle;
    /**
     * Bound in execute and read by downloadAllEquipment, so it stays null until execute has passed
     * the sync check.
     */
    private TDTrainerProviderUtils mTdtProviderUtils;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        // Prepare the Bundle for the response
        mBundle = new Bundle();
        // Defaulting to failure lets every early return report false without further work.
        mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDownloadResult", false);

        // Technical checks for the Synchronization process
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            // No completion signal is sent on this path, unlike the two later return paths.
            return mBundle;
        }

        // Get a utility instance to perform database operations
        mTdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        // DOWNLOAD DEI DATI ON-LINE VERSO LA DATABASE LOCALE
        Log.d(TAG, "Downloading all new equipments...");

        // Download all the equipments
        if (!downloadAllEquipment(context)) {

            // In this case the sync operation to call for uploading has to be signaled to as completed to be able to
            // continue the tasks still waiting for this operation to conclude, thus avoiding to break the synchronization
            // procedure

            // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
            SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentAllDownload.class.getSimpleName(), 1);

            // Return the Bundle result to the application
            return mBundle;
        }

        // UPDATE THE SYNC FLAGS VALUES TO WARN THE SYSTEM THAT A SYNC OPERATION HAS BEEN COMPLETED
        SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentAllDownload.class.getSimpleName(), 1);

        // Set the flag about the operation result to true
        mBundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDownloadResult", true);

        // Return the Bundle result to the application
        return mBundle;
    }


    /**
     * Performs the actual sync of all the existing remote equipments by downloading them from the server.
     * The operation is performed on the local database.
     *
     * @return true if the sync operation is complete successfully, false otherwise
     */
    public boolean downloadAllEquipment(Context context) {

        // Update the account credentials
        // NOTA: quando è la prima volta che l'App viene eseguita su un nuovo dispositivo le credenziali potrebbero
        // non essere ancora state salvate
        ClientResource restCall = new ClientResource(EndPoints.generateDownloadAllEquipmentEndpoint(context));
        // Credentials that were never stored fall back to empty strings, so the request is still
        // sent and the server decides whether to accept it.
        ChallengeResponse authentication = new ChallengeResponse(
                ChallengeScheme.HTTP_BASIC,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""));
        restCall.setChallengeResponse(authentication);
        try {
            // Prepare the REST resource to receive the data from the server
            EquipmentResource equipmentResource = restCall.wrap(EquipmentResource.class);
            // Any failure here, or anywhere in the merge below, lands in the catch block, which
            // returns false.
            final EquipmentResponse equipmentResponse = equipmentResource.download();
            Log.d(TAG, "New equipment data downloaded");

            // List of the the new equipments to insert on the database
            List<EquipmentRest> equipmentRestList = equipmentResponse.getEquipments();

            // Execute a loop for every new equipment received from the source
            Equipment localEquipment;
            // Reused across iterations; each branch assigns them before they are read.
            long locId, locTestIndoorId, locTestOutdoorId;
            float wheelCirc;
            for (EquipmentRest rest : equipmentRestList) {

                // A result of -1 means no local row carries this remote id and selects the insert
                // branch; any other value is the local id of the row to update.
                locId = mTdtProviderUtils.getEquipmentIdByRid(rest.getRemoteId());
                if (locId == -1) {

                    // Debug legend
                    Log.d(TAG, "Inserisco l'equipment remoto: " + rest.getRemoteId());

                    // Deserialize a float value packed inside the additionalParams String field
                    wheelCirc = SyncUtils.deserializeAdditionalParamsForEquipment(rest.getAdditionalParams());
                    // Both branches store the value rounded to two decimal places through
                    // NumericUtils.round.
                    wheelCirc = NumericUtils.round(wheelCirc, 2);

                    // Check if the foreign keys as local Ids are available
                    final boolean testIndoorIsZeroTest = rest.getTestIndoorId() == 0 ? true : false;
                    // Whether each remote test id is zero is recorded so it can be told apart from
                    // a non-zero id that has no local test.
                    final boolean testOutdoorIsZeroTest = rest.getTestOutdoorId() == 0 ? true : false;
                    locTestIndoorId = mTdtProviderUtils.getTestIdByRid(rest.getTestIndoorId());
                    locTestOutdoorId = mTdtProviderUtils.getTestIdByRid(rest.getTestOutdoorId());

                    // Only a non-zero remote id whose lookup returned -1 is rewritten to -3; for
                    // example, remote indoor id 42 with no local test is stored as -3, while a
                    // remote id of 0 keeps whatever the lookup returned.
                    if (locTestIndoorId == -1 && testIndoorIsZeroTest == false) {
                        locTestIndoorId = -3;
                    }

                    if (locTestOutdoorId == -1 && testOutdoorIsZeroTest == false) {
                        locTestOutdoorId = -3;
                    }

                    // Create an instance of the Equipment class by inserting all the data available
                    localEquipment = new Equipment();
                    localEquipment.setRid(rest.getRemoteId());
                    localEquipment.setSyncTime(equipmentResponse.getTimestamp());
                    localEquipment.setTestIndoorId(locTestIndoorId);
                    localEquipment.setTestOutdoorId(locTestOutdoorId);
                    localEquipment.setDataIns(rest.getDataIns());
                    localEquipment.setDataCalc(rest.getDataCalc());
                    localEquipment.setName(rest.getName());
                    // Related rows are found by their remote ids, and the resulting local ids are
                    // narrowed from long to int.
                    localEquipment.setClothingId((int) mTdtProviderUtils.getClothingIdByRid(rest.getClothingId()));
                    localEquipment.setToolCategoryId((int) mTdtProviderUtils.getToolCategoryIdByRid(rest.getToolCategoryId()));
                    localEquipment.setToolWeight(rest.getToolWeight());
                    localEquipment.setKa(rest.getKa());
                    localEquipment.setCr(rest.getCr());
                    localEquipment.setAvailable(rest.getAvailable());
                    localEquipment.setDefaultChoice(rest.getDefaultChoice());
                    localEquipment.setWheelCirc(wheelCirc);

                    // Insert the locally created instance into the local database
                    mTdtProviderUtils.insertEquipment(localEquipment);

                    // Clean the database from eventual empty Equipments
                    mTdtProviderUtils.deleteAnEmptyEquipment();

                } else {

                    // Debug legend
                    Log.d(TAG, "Aggiorno l'equipment remoto: " + rest.getRemoteId());

                    // Check if the limit of activated equipments has not exceed the maximum for this cycle
                    int equipAvailableStatus = rest.getAvailable();
                    // The limit applies only in the update branch and only when ka and cr are both
                    // non-zero and the server sends available 1. For example, with four type 1
                    // equipments stored locally the row gets available 2, and with five or more it
                    // gets -1. In every other case the server's value is kept.
                    if (rest.getKa() != 0 && rest.getCr() != 0 && rest.getAvailable() == 1) {
                        // Queried again for every qualifying row, so updates written earlier in
                        // this loop can affect the count.
                        List<Equipment> activeEquipments = mTdtProviderUtils.getAllEquipmentsByType(1);
                        if (activeEquipments.size() >= 5) {
                            equipAvailableStatus = -1;
                        } else {
                            equipAvailableStatus = 2;
                        }
                    }

                    // Deserialize a float value packed inside the additionalParams String field
                    wheelCirc = SyncUtils.deserializeAdditionalParamsForEquipment(rest.getAdditionalParams());
                    wheelCirc = NumericUtils.round(wheelCirc, 2);

                    // Get the local equipment already inserted into the database and update it
                    localEquipment = mTdtProviderUtils.getEquipment(locId);
                    // The existing row is loaded and its synchronized fields are overwritten with
                    // the server's values.
                    localEquipment.setRid(rest.getRemoteId());
                    localEquipment.setSyncTime(equipmentResponse.getTimestamp());
                    // Unlike the insert branch, the test lookups are stored as returned, with no
                    // -3 substitution.
                    localEquipment.setTestIndoorId(mTdtProviderUtils.getTestIdByRid(rest.getTestIndoorId()));
                    localEquipment.setTestOutdoorId(mTdtProviderUtils.getTestIdByRid(rest.getTestOutdoorId()));
                    localEquipment.setDataIns(rest.getDataIns());
                    localEquipment.setDataCalc(rest.getDataCalc());
                    localEquipment.setName(rest.getName());
                    localEquipment.setClothingId((int) mTdtProviderUtils.getClothingIdByRid(rest.getClothingId()));
                    localEquipment.setToolCategoryId((int) mTdtProviderUtils.getToolCategoryIdByRid(rest.getToolCategoryId()));
                    localEquipment.setToolWeight(rest.getToolWeight());
                    localEquipment.setKa(rest.getKa());
                    localEquipment.setCr(rest.getCr());
                    // Uses the status computed above rather than the raw server value.
                    localEquipment.setAvailable(equipAvailableStatus);
                    localEquipment.setDefaultChoice(rest.getDefaultChoice());
                    localEquipment.setWheelCirc(wheelCirc);

                    // Update the locally modified instance into the local database
                    mTdtProviderUtils.updateEquipment(localEquipment);
                }
            }

            // Save the updates sync timestamp for applying to the Preferences
            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione degli Equipment con: " + equipmentResponse.getTimestamp());
            // Saved only after every row has been processed; if anything throws earlier, the
            // previous timestamp stays in preferences.
            PrefUtils.setLong(context, R.string.latest_remote_update_equipment, equipmentResponse.getTimestamp());
            int exceed = 0;
            List<Equipment> activeEquip = mTdtProviderUtils.getAllEquipmentsByType(1);
            // exceed is assigned inside the condition; with five or fewer type 1 equipments it is
            // zero or negative and nothing is changed.
            if ((exceed = activeEquip.size() - 5) > 0) {

                // Do the correction
                Log.d(TAG, "Correcting the number of active equipments...");
                Equipment equip;
                // Walks backwards from the end of the list. For example, 7 entries give exceed 2:
                // i = 2 picks index 6 and i = 1 picks index 5, so the last two entries are set to
                // -1 and the first five stay.
                for (int i = exceed; i > 0; --i) {

                    // Get an equipment to deactivate
                    equip = activeEquip.get(activeEquip.size() - 1 - (exceed - i));

                    // Switch him off
                    equip.setAvailable(-1);
                    mTdtProviderUtils.updateEquipment(equip);
                }
            }

            // Checking the number of default equipment
            List<Equipment> activeDefaultEquip = mTdtProviderUtils.getAllEquipmentsByType(3);
            // At most one type 3 equipment keeps its default flag. For example, 3 entries give
            // exceedDef 2, which clears indices 2 and 1 and leaves index 0.
            int exceedDef = activeDefaultEquip.size() - 1;
            if (exceedDef > 0) {

                // Do the correction
                Log.d(TAG, "Correcting the number of default equipments...");
                Equipment defaultEquip;
                for (int i = exceedDef; i > 0; --i) {

                    // Get an equipment to deactivate
                    defaultEquip = activeDefaultEquip.get(activeDefaultEquip.size() - 1 - (exceedDef - i));

                    // Uncheck it!
                    defaultEquip.setDefaultChoice(0);
                    mTdtProviderUtils.updateEquipment(defaultEquip);
                }
            }

            return true;
        } catch (Exception e) {

            // Signal the eventual failure
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Both synchronizing flags are cleared on any exception, not only the download one;
            // execute still signals completion afterwards.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            e.printStackTrace();

            // Indicate that the procedure did not go well
            return false;
        } finally {
            restCall.release();
        }
    }
}
