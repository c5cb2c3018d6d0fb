package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * Main training screen: configures the chosen session from its bundle, drives the tachimeter
 * fields and the lock, stop, stay and jump buttons.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

    private ImageView tachimeterSopra;

    private TextView tvTimer;
    private TextView tvSpeedNowMU;
    private TextView tvPowerHeartNowMU;

    private ImageView ivSessionType;
    private RelativeLayout layRecStopSubSpecial;
    private RelativeLayout layRecStopLeftRight;

    private ImageButton btnRecStop;
    private ImageButton btnSpecStop;
    private ImageButton btnSpecStay;
    private ImageButton btnSpecJump;

    private ImageButton btnLockUnlockSx;
    private ImageButton btnLockUnlockDx;

    private ImageView imgThresholdUp;
    private ImageView imgThresholdDown;
    private boolean internalTachimeterShowHeartrate = true; // false = watt
    private int counterThresholdArrows = 0;
    private boolean isThresholdArrowsShown;

    private int counterStop;
    private boolean isScreenLocked;
    private boolean isStopFlashing;

    private int counterStay;
    private boolean isStayFlashing;

    private int counterJump;
    private boolean isJumpFlashing;

    private int subsessionsCounter;
    private int subsessionCount;
    private int circuitLapsCounter;

    public boolean isRecording;
    public boolean isPathNeeded;
    public boolean isSessionPathNeeded;

    private int chosenSessionType;
    private long chosenSessionId;
    private long chosenPathId;
    private long chosenGhostId;
    private float chosenSessionTarget;
    private float chosenSessionSubTarget;
    private int chosenEquipmentId;

    private int fieldToShow;
    private boolean[] isFieldEnable;
    private boolean isFiveSeconds;

    private TrainingStatistics fromDbTrainingStatistics;

    private float currentPower;
    private float currentCalories;
    private float currentTotDistance;
    private int currentAltitude;
    private int currentHeartrate;
    private int currentCadence;

    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private Activity activity;

    private int measureUnits;
    private int accountLevel;

    private TDTrainerProviderUtils tdtrainerProviderUtils;

    private void handleIncomingBundle(Bundle experience) {
        // Reads the session type from "PathType" and sets ids, targets, icon and path flags for
        // that type; every case sets all chosen* fields so none carries over from an earlier
        // session.
        chosenSessionType = experience.getInt("PathType");
        switch (chosenSessionType) {
            // Free session
            case 1:
                Log.i(TAG, "Free session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                // Cases 2, 3, 5, 10 and 11 switch indexes 4, 5 and 6 of isFieldEnable on; these
                // match the path, subsession-count and target-progress fields drawn by
                // showFieldInTachimeter, so nextVoice and prevVoice only stop on them when set
                // here. Id fields use -1 for "none".
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
                break;

            // Distance session
            case 2:
                Log.i(TAG, "Distance session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, experience.getString("PathTarget"));
                chosenSessionSubTarget = experience.getFloat("PathSubTarget");
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.distance_training_white);
                isFieldEnable[6] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Time session
            case 3:
                Log.i(TAG, "Time session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, experience.getString("PathTarget"));
                chosenSessionSubTarget = experience.getFloat("PathSubTarget");
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.time_training_white);
                isFieldEnable[6] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Calories session
            case 4:
                Log.i(TAG, "Calories session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                // Unlike the other types, the target string is parsed directly as a float; a
                // non-numeric string throws NumberFormatException and a null one
                // NullPointerException.
                chosenSessionTarget = Float.parseFloat(experience.getString("PathTarget"));
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                isFieldEnable[6] = true;
                isPathNeeded = false;
                isFieldEnable[4] = false;
                isSessionPathNeeded = false;
                break;

            // Circuit session
            case 5:
                Log.i(TAG, "Circuit session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                // The circuit target is a lap count, rounded to a whole number (3.6 becomes 4);
                // field 6 later shows it cast to int.
                chosenSessionTarget = Math.round(computeSessionTarget(chosenSessionType, experience.getString("PathTarget")));
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                isFieldEnable[6] = true;
                isPathNeeded = true;
                isFieldEnable[4] = true;
                isSessionPathNeeded = false;
                break;

            // Challenge session
            case 6:
                Log.i(TAG, "Challenge session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = experience.getLong("SessionId");
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                isPathNeeded = false;
                isSessionPathNeeded = true;
                break;

            // Manual session
            case 10:
                Log.i(TAG, "Manual session configured!");
                chosenSessionId = experience.getLong("SessionId");
                // Manual and automatic sessions take their path from the stored session, so path
                // display depends on that record rather than on the bundle.
                Session chosenManualSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenManualSession.getPathId();
                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.manual_training_white);
                isSessionPathNeeded = false;
                isFieldEnable[5] = true;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Automatic session
            case 11:
                Log.i(TAG, "Automatic session configured!");
                chosenSessionId = experience.getLong("SessionId");
                Session chosenAutoSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenAutoSession.getPathId();
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();

                ivSessionType.setImageResource(R.drawable.automatic_training_white);
                isFieldEnable[5] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Default session
            default:
                // Unknown types fall back to a free-style session with no path, target or ghost,
                // and equipment -2.
                Log.i(TAG, "Default session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = -2;

                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
                break;
        }
        Log.e(TAG, "chosenSessionType: " + chosenSessionType + " | chosenSessionId: " + chosenSessionId + " | chosenPathId: " + chosenPathId + " | chosenSessionTarget: " + chosenSessionTarget + " | chosenSessionSubTarget: " + chosenSessionSubTarget
                + " | chosenGhostId: " + chosenGhostId + " | chosenEquipmentId: " + chosenEquipmentId);
    }

    private void handleStopCommand() {
        if (!isScreenLocked) {
            if (isRecording) {
                // The flashing flag makes later stop presses no-ops until it is cleared, so only
                // one stop task is launched. The stop counter is reset before the task starts, and
                // the lock buttons are hidden meanwhile.
                if (!isStopFlashing) {
                    Log.i(TAG, "Bloccaschermo: registrazione in stop (flashing)!");
                    layRecStopSubSpecial.setVisibility(View.GONE);
                    layRecStopLeftRight.setVisibility(View.GONE);
                    btnRecStop.setVisibility(View.VISIBLE);
                    counterStop = 0;
                    isStopFlashing = true;
                    manageFourButtonsIcons(true);
                    btnLockUnlockSx.setVisibility(View.INVISIBLE);
                    btnLockUnlockDx.setVisibility(View.INVISIBLE);
                    launchRecordingStopTask();
                }
            }
        }
    }

    /**
     * Hides the jump and stop buttons so only the stay button stays visible while flashing; the
     * counter is reset before the task is launched.
     */
    private void handleStayCommand() {
        Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (flashing)!");
        btnSpecJump.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterStay = 0;
        isStayFlashing = true;
        manageFourButtonsIcons(true);
        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);
        launchRecordingStayTask();
    }

    /**
     * Hides the stay and stop buttons so only the jump button stays visible while flashing; the
     * counter is reset before the task is launched.
     */
    private void handleJumpCommand() {
        Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (flashing)!");
        btnSpecStay.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterJump = 0;
        isJumpFlashing = true;
        manageFourButtonsIcons(true);
        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);
        launchRecordingJumpTask();
    }

    private void setTachimeterAppearance() {

        // Measure units
        tvSpeedNowMU.setText(measureUnits == 0 ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);

        // Power / Heartrate
        if (internalTachimeterShowHeartrate)
            tvPowerHeartNowMU.setText(R.string.unit_heartrate);
        else
            tvPowerHeartNowMU.setText(R.string.unit_watt_ext);

        // Tachimeter
        if (!PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true)) {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_off);
        } else {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
        }
    }

    private void showSubsessionArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
        // The arrow counter restarts on every call, whether arrows are being shown or hidden. Both
        // arrows always carry the same icon, increase or decrease.
        counterThresholdArrows = 0;
        if (!isToShow) {
            isThresholdArrowsShown = false;
            imgThresholdDown.setVisibility(View.GONE);
            imgThresholdUp.setVisibility(View.GONE);
        } else {
            isThresholdArrowsShown = true;
            if (isToIncrease) {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_increase);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
            } else {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_decrease);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
            }
        }
    }

    /**
     * True if either profile-changed preference is set or any of the listed tables returns at
     * least one row for filter 2. The || chain stops at the first match, so later queries are
     * skipped.
     */
    private boolean checkPendingLocalSynchronizations() {
        return (PrefUtils.getBoolean(activity, R.string.settings_profile_user_changed_key, false)
                || PrefUtils.getBoolean(activity, R.string.settings_profile_avatar_changed_key, false)
                || tdtrainerProviderUtils.getAllSessions(2).size() > 0
                || tdtrainerProviderUtils.getAllTests(2).size() > 0
                || tdtrainerProviderUtils.getAllPaths(2).size() > 0
                || tdtrainerProviderUtils.getAllSubsessionModels(2).size() > 0
                || tdtrainerProviderUtils.getAllSessionModels(2).size() > 0
                || tdtrainerProviderUtils.getAllEquipments(2).size() > 0);
    }

    private void nextVoice() {
        // && binds tighter than ||, so this reads (!isRecording && !isScreenLocked) ||
        // isFiveSeconds: a five-second advance gets through even while recording or locked, but a
        // manual swipe does not.
        if (!isRecording && !isScreenLocked || isFiveSeconds) {
            fieldToShow++;
            if (fieldToShow <= isFieldEnable.length - 1) {
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    nextVoice();
                }
            } else {
                // Wrapping lands on field 0 without checking isFieldEnable[0], so field 0 is
                // always shown after the last index and the recursion always ends.
                fieldToShow = 0;
                showFieldInTachimeter(fieldToShow);
            }
            // This reset has to stay after the recursive call above, otherwise skipping a disabled
            // field while recording would be blocked by the guard. Each five-second flag therefore
            // moves the display by exactly one enabled field.
            isFiveSeconds = false;
        }
    }

    private void prevVoice() {
        if (!isRecording && !isScreenLocked) {
            // Unlike nextVoice there is no five-second path: stepping back only happens when not
            // recording and not locked. Disabled fields are skipped downwards and index -1 wraps
            // to the last index.
            fieldToShow--;
            if (fieldToShow >= 0) {
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            } else {
                fieldToShow = isFieldEnable.length - 1;
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            }
        }
    }

    /**
     * Draws one tachimeter field by index, 0 to 8; any other index leaves icon and text unchanged.
     */
    private void showFieldInTachimeter(int field) {
        switch (field) {
            case 0:
                if (chosenSessionType == 1) {
                    ivSessionType.setImageResource(R.drawable.free_training_white);
                } else if (chosenSessionType == 3) {
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                } else if (chosenSessionType == 2) {
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                } else if (chosenSessionType == 4) {
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                } else if (chosenSessionType == 5) {
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                } else if (chosenSessionType == 6) {
                    ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                } else if (chosenSessionType == 10) {
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11) {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                } else {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                if (fromDbTrainingStatistics != null && isRecording) {
                    // Current elapsed time without pauses
                    TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
                    if (service != null) {
                        long now = SystemUtils.getCurrentTimeSecs();
                        // Elapsed time excludes pauses, in seconds: start 1000, now 1600, paused
                        // 120 gives 1600 - 1000 - 120 = 480. If the service is not bound the text
                        // is left as it was.
                        tvTimer.setText(StringUtils.formatDurationTime(now - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(now), 0));
                    }
                } else {
                    // When not recording, or before statistics are loaded, the timer shows a zero
                    // duration.
                    tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0));
                }
                break;
            case 1:
                ivSessionType.setImageResource(R.drawable.ic_distance_ruler_white);
                tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits));
                break;
            case 2:
                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                tvTimer.setText(StringUtils.formatCalories(activity, currentCalories));
                break;
            case 3:
                // Power is shown only when this preference is on and accountLevel is 2 or 3; every
                // other combination shows heart rate.
                if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
                    if (accountLevel == 2 || accountLevel == 3) {
                        ivSessionType.setImageResource(R.drawable.ic_power_white);
                        tvTimer.setText(StringUtils.formatPower(activity, currentPower, true));
                    } else {
                        ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                        tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                    }
                } else {
                    ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                    tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                }
                break;
            case 4:
                ivSessionType.setImageResource(R.drawable.ic_path_white);
                String pathNameToWrite = tdtrainerProviderUtils.getPath(chosenPathId).getName();
                // Only names longer than 31 characters are cut, to the first 30 plus the ellipsis
                // string; a 40-character name becomes 30 characters plus that string, a
                // 31-character one is kept whole.
                if (pathNameToWrite.length() > 31) {
                    pathNameToWrite = pathNameToWrite.substring(0, 30);
                    pathNameToWrite = pathNameToWrite.concat(getResources().getString(R.string.three_points));
                }
                tvTimer.setText(pathNameToWrite);
                break;
            case 5:
                if (chosenSessionType == 10) {
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11) {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                // Shows the current subsession index against the total counted from the provider
                // when the session was configured.
                tvTimer.setText("" + subsessionsCounter + " " + getString(R.string.test_sample_number) + " " + subsessionCount);
                break;
            case 6:
                // Field 6 shows progress as "current <separator> target" for time, distance,
                // calories or circuit laps; for any other session type the display is left
                // unchanged.
                if (chosenSessionType == 3) {
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                    if (fromDbTrainingStatistics != null) {
                        // Current elapsed time without pauses
                        TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
                        if (service != null) {
                            long now = SystemUtils.getCurrentTimeSecs();
                            // The elapsed part excludes pauses as in field 0; the target is
                            // rounded to whole seconds before formatting.
                            tvTimer.setText(StringUtils.formatDurationTime(now - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(now), 0) + " " + getString(R.string.test_sample_number) + " "
                                    + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
                        }
                    } else {
                        tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
                    }
                } else if (chosenSessionType == 2) {
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                    tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
                } else if (chosenSessionType == 4) {
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                    tvTimer.setText(StringUtils.formatCalories(activity, currentCalories) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatCalories(activity, chosenSessionTarget));
                } else if (chosenSessionType == 5) {
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                    tvTimer.setText(circuitLapsCounter + " " + getString(R.string.test_sample_number) + " " + (int) chosenSessionTarget);
                }
                break;
            case 7:
                ivSessionType.setImageResource(R.drawable.ic_altitude_white);
                // Altitude is passed through the distance formatter, so it follows the same
                // measure units as distance.
                tvTimer.setText(StringUtils.formatDistance(activity, currentAltitude, measureUnits));
                break;
            case 8:
                ivSessionType.setImageResource(R.drawable.ic_pace_white);
                tvTimer.setText(StringUtils.formatCadence(activity, currentCadence));
                break;

            default:
                break;
        }
    }
}
