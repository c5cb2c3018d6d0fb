/*
 * Background request service that turns each numeric request type into a fresh operation object,
 * which the DataDroid RequestService base then runs away from the GUI. Types are grouped by range:
 * 0 to 2 for login, registration and version check, 101 to 114 for uploads, 200 for the
 * incremental update check, 201 to 217 for downloads and 301 to 306 for single deletes on the
 * server. Only one worker thread is allowed, so two operations never run at the same time.
 */
package ch.bribedex.sphmtb.service.data;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.service.data.operation.AuthenticationOperation;
import ch.bribedex.sphmtb.service.data.operation.AvatarAllDownload;
import ch.bribedex.sphmtb.service.data.operation.AvatarAllUpload;
import ch.bribedex.sphmtb.service.data.operation.CheckServerUpdates;
import ch.bribedex.sphmtb.service.data.operation.CheckVersionOperation;
import ch.bribedex.sphmtb.service.data.operation.EquipmentAllDownload;
import ch.bribedex.sphmtb.service.data.operation.EquipmentAllUpload;
import ch.bribedex.sphmtb.service.data.operation.EquipmentOrphansDownload;
import ch.bribedex.sphmtb.service.data.operation.EquipmentOrphansUpload;
import ch.bribedex.sphmtb.service.data.operation.EquipmentSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.LastPositionUpload;
import ch.bribedex.sphmtb.service.data.operation.NearbyUsersDownload;
import ch.bribedex.sphmtb.service.data.operation.PathAllDownload;
import ch.bribedex.sphmtb.service.data.operation.PathAllUpload;
import ch.bribedex.sphmtb.service.data.operation.PathOrphansDownload;
import ch.bribedex.sphmtb.service.data.operation.PathOrphansUpload;
import ch.bribedex.sphmtb.service.data.operation.PathSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.PreviewPathDownload;
import ch.bribedex.sphmtb.service.data.operation.PreviewSessionDownload;
import ch.bribedex.sphmtb.service.data.operation.ProfileAllDownload;
import ch.bribedex.sphmtb.service.data.operation.ProfileAllUpload;
import ch.bribedex.sphmtb.service.data.operation.RegistrationOperation;
import ch.bribedex.sphmtb.service.data.operation.SessionAllJustHeadsDownload;
import ch.bribedex.sphmtb.service.data.operation.SessionAllUpload;
import ch.bribedex.sphmtb.service.data.operation.SessionCompleteSingleDownload;
import ch.bribedex.sphmtb.service.data.operation.SessionModelAllDownload;
import ch.bribedex.sphmtb.service.data.operation.SessionModelAllUpload;
import ch.bribedex.sphmtb.service.data.operation.SessionModelSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.SessionOrphansDownload;
import ch.bribedex.sphmtb.service.data.operation.SessionOrphansUpload;
import ch.bribedex.sphmtb.service.data.operation.SessionSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.ShareObjectUpload;
import ch.bribedex.sphmtb.service.data.operation.StatisticAllDownload;
import ch.bribedex.sphmtb.service.data.operation.SubsessionModelAllDownload;
import ch.bribedex.sphmtb.service.data.operation.SubsessionModelAllUpload;
import ch.bribedex.sphmtb.service.data.operation.SubsessionModelSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.TestAllDownload;
import ch.bribedex.sphmtb.service.data.operation.TestAllUpload;
import ch.bribedex.sphmtb.service.data.operation.TestSingleDelete;
import ch.bribedex.sphmtb.service.data.operation.WeatherForecastAllDownload;
import ch.bribedex.sphmtb.service.data.operation.WebsiteEmailRequestUpload;

import com.foxykeep.datadroid.service.RequestService;

/**
 * Service that process all request to the server to sync data in background,
 * without slowing down the GUI
 */
public final class SyncService extends RequestService {

  /*
   * Static Fields
   */
  public static final String TAG = "SPH." + SyncService.class.getSimpleName();


  /**
   * Caps the worker pool at one thread, so queued requests run one after another. An upload and a
   * download of the same data therefore cannot overlap, but a slow request holds up every later
   * one.
   */
  @Override
  protected int getMaximumNumberOfThreads() {
    return 1;
  }

  /**
   * Called by the base service for each request with the type the caller set on it; the returned
   * operation's execute produces the result bundle. A new instance is built on every call, so
   * state an operation keeps in its fields, such as the Context in AuthenticationOperation, is
   * never shared between requests.
   */
  @Override
  public Operation getOperationForType(final int requestType) {
    final Operation operation;

    // The codes are literals here, so whoever builds a request must use exactly these values. For
    // example, type 213 yields a SessionCompleteSingleDownload, while 115 or 218 fall through to
    // default.
    switch (requestType) {
      // Authentication
      case 0:
        operation = new AuthenticationOperation();
        break;

      // Registration
      case 1:
        operation = new RegistrationOperation();
        break;

      // Check App Version
      case 2:
        operation = new CheckVersionOperation();
        break;

      // Upload Data
      case 101:
        // Upload codes run from 101 to 114 without gaps; each case only picks the class, and none
        // of them runs anything here.
        operation = new ProfileAllUpload();
        break;
      case 102:
        operation = new AvatarAllUpload();
        break;
      case 103:
        operation = new EquipmentAllUpload();
        break;
      case 104:
        operation = new TestAllUpload();
        break;
      case 105:
        operation = new PathAllUpload();
        break;
      case 106:
        operation = new PathOrphansUpload();
        break;
      case 107:
        operation = new SubsessionModelAllUpload();
        break;
      case 108:
        operation = new SessionModelAllUpload();
        break;
      case 109:
        operation = new SessionAllUpload();
        break;
      case 110:
        operation = new LastPositionUpload();
        break;
      case 111:
        operation = new EquipmentOrphansUpload();
        break;
      case 112:
        operation = new SessionOrphansUpload();
        break;
      case 113:
        operation = new WebsiteEmailRequestUpload();
        break;
      case 114:
        operation = new ShareObjectUpload();
        break;

        
        
      // Check Server Incremental Updates
      case 200:
        // Type 200 is the only code between the upload and download ranges and is a request type
        // of its own, not the first download.
        operation = new CheckServerUpdates();
        break;

      // Download Data
      case 201:
        operation = new ProfileAllDownload();
        break;
      case 202:
        operation = new AvatarAllDownload();
        break;
      case 203:
        operation = new EquipmentAllDownload();
        break;
      case 204:
        operation = new TestAllDownload();
        break;
      case 205:
        operation = new PathAllDownload();
        break;
      case 206:
        operation = new SubsessionModelAllDownload();
        break;
      case 207:
        operation = new SessionModelAllDownload();
        break;
      case 208:
        operation = new SessionAllJustHeadsDownload();
        break;
      case 209:
        operation = new PathOrphansDownload();
        break;
      case 210:
        operation = new EquipmentOrphansDownload();
        break;
      case 211:
        operation = new SessionOrphansDownload();
        break;
      case 212:
        operation = new StatisticAllDownload();
        break;
      case 213:
        operation = new SessionCompleteSingleDownload();
        break;
      case 214:
        operation = new WeatherForecastAllDownload();
        break;
      case 215:
        operation = new PreviewPathDownload();
        break;
      case 216:
        operation = new PreviewSessionDownload();
        break;
      case 217:
        operation = new NearbyUsersDownload();
        break;
        
        
      // Delete Single Object from Server
      case 301:
        operation = new EquipmentSingleDelete();
        break;
      case 302:
        operation = new TestSingleDelete();
        break;
      case 303:
        operation = new PathSingleDelete();
        break;
      case 304:
        operation = new SubsessionModelSingleDelete();
        break;
      case 305:
        operation = new SessionModelSingleDelete();
        break;
      case 306:
        operation = new SessionSingleDelete();
        break;

     // Any type outside the listed codes, including gaps such as 3 to 100 or 115 to 199, is logged
     // as an error and yields null instead of throwing, so a wrong code shows up only in the log.
     default:
        Log.e(TAG, "Undefined operation request");
        operation = null;
        break;
    }

    // operation is final and assigned in every branch, including default, so the compiler
    // guarantees it is set before this return.
    return operation;
  }

}
