package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.DevelopmentTools;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;
import ch.bribedex.sphmtb.util.TrainingRecordingServiceConnectionUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.HashMap;
import java.util.Locale;

/**
 * Recording screen: it listens to track data, seek bars, the TTS engine and sync request results,
 * and restores an interrupted recording through the autoresume procedure.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
        SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {
    /**
     * TAG for identifying this class on the console.
     */
    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

    // Activity.
    private Activity activity;

    /**
     * Compared with >= 0 before the pending-sync toast is shown.
     */
    private int accountLevel;

    // Services and managers.
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private TrackDataHub trackDataHub;
    private TDTrainerProviderUtils tdtrainerProviderUtils;

    // Action bar.
    private ActionBar actionBar;

    // Fragments.
    private StaticMapFragment mapFragment;

    // Views.
    private ImageView ivSessionType;
    private ImageButton btnLockUnlockSx;
    private ImageButton btnLockUnlockDx;

    // Recording session.
    public boolean isRecording;
    private int subsessionCount;

    // Variables concerning scheduled session.
    private long recordingSessionId;

    // Variables to keep the UI status.
    private boolean isStopFlashing; // A boolean to keep the flashing status of button.
    /**
     * True between the first and second stop presses while the stop button flashes.
     */
    private boolean isSecondStop; // A boolean to track the stop pause status.
    public boolean isPathNeeded;

    // Variables to manage voice prompts.
    private TextToSpeech tts;
    private AudioManager audioManager;
    private boolean isSpeechAllowed;
    private boolean isPartOfFlow;

    // Variable to have a "virtual" event distance.
    public boolean isSessionPathNeeded; // Flag to have "virtual" event distance.

    // Variables that identify the session.
    private int chosenSessionType;
    private long chosenSessionId;
    private long chosenPathId;
    private float chosenSessionTarget;
    private float chosenSessionSubTarget;
    private long chosenGhostId;
    private int chosenEquipmentId;

    // Variables that defines the screen lock modes and the input fields.
    private boolean[] isFieldEnable;

    // TextToSpeech (TTS) utteranceCompletedListener to manage the output re-granting.
    private final TextToSpeech.OnUtteranceCompletedListener utteranceListener;

    /**
     * Shows the dialog to manage the scheduled session premature stop.
     */
    public void showPrematureScheduledSessionStopDialog() {
        // Concerning the scheduled session, we have the possibility to both save or reset the session.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_premature_stop_title));
        builder.setMessage(getString(R.string.activity_main_premature_stop_text));
        // Not cancelable, so the dialog only closes through one of its three buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.various_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every button checks isRecording, so a click that arrives after recording has
                // already ended does nothing.
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: SALVA DA DIALOG!");
                    stopRecording();
                }
            }
        });
        builder.setNeutralButton(R.string.various_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: ANNULLATO DA DIALOG!");
                    // Simulate the fourth-step of pause-pause-resume-stop, stopping the flash.
                    isStopFlashing = false;
                    isSecondStop = false;

                    // Restore the screen lock (mode 2 for manual and automatic sessions).
                    unlockScreen(!(chosenSessionType == 10
                            || chosenSessionType == 11) ? 1 : 2);

                    // Show the lock buttons.
                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                    btnLockUnlockDx.setVisibility(View.VISIBLE);
                    manageFourButtonsIcons(false);
                }
            }
        });
        builder.setNegativeButton(R.string.various_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: RESET DA DIALOG!");
                    if (mapFragment != null) {
                        // Force clear of map.
                        mapFragment.clearMap();
                    }

                    // Reset the samples of the scheduled session.
                    Session recordingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
                    if (recordingSession != null) {
                        recordingSession.setSamplesCount(0);
                        tdtrainerProviderUtils.updateSession(recordingSession);
                    }

                    // Stop-kill the recording session.
                    stopRecording();
                }
            }
        });

        builder.show();
    }

    /**
     * Shows a custom toast.
     * 
     * @param content
     *            The content of the toast.
     * @param duration
     *            The duration of the toast.
     */
    public void showToastOnScreen(final String content, final int duration) {
        // Toasts must be shown on the UI thread, so this method can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, content, duration).show();
            }
        });
    }

    /**
     * Shows the custom popup help toast, if needed.
     * 
     * @param activity
     *            The active activity.
     * @param msgCode
     *            The code associated to the toast text.
     */
    public void showHelpToastIfNeeded(Activity activity, int msgCode) {
        // Check if popup is needed, using the preference.
        boolean isPopupNeeded = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);

        // Print the help toast if needed.
        if (isPopupNeeded) {
            Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_LONG).show();
            Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the custom sync toast, if needed.
     * 
     * @param activity
     *            The active activity.
     * @param isFromSplash
     *            If it is from {@link SplashActivity}.
     */
    public void showSyncToastIfNeeded(Activity activity, boolean isFromSplash) {
        // Check if we have pending local synchronization.
        if (!isRecording
                && PrefUtils.getLong(activity, R.string.recording_session_id_key, -1L) == -1L
                && isFromSplash
                && !PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "").isEmpty()
                && accountLevel >= 0 && checkPendingLocalSynchronizations()) {
            // Show the pending packets toast.
            Toast.makeText(activity, R.string.activity_main_sync_pending, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initialization of TextToSpeech (TTS) interface.
     */
    @Override
    public void onInit(int status) {
        // On failure the engine is left unconfigured and no utterance listener is attached.
        if (status == TextToSpeech.SUCCESS) {
            // Get the default PHONE locale.
            Locale locale = getResources().getConfiguration().locale;

            // Set the local speech language.
            int result = tts.isLanguageAvailable(locale);
            // Missing data or an unsupported phone locale falls back to English.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Language is not supported or missing.
                Log.e(TAG, "Unsupported speech language! Use English...");
                locale = Locale.ENGLISH;
            }
            tts.setLanguage(locale);

            // Set speed rate.
            tts.setSpeechRate(1.2F);

            // Set a listener to connect to the utteranceCompletedListener
            tts.setOnUtteranceCompletedListener(utteranceListener);

            Log.d(TAG, "TTS initialization complete!");
        } else {
            // Initialization failed.
            Log.e(TAG, "TTS initialization failed!");
        }
    }

    /**
     * Add message to TTS engine queue, when available.
     * 
     * @param announcement
     *            The announce to broadcast.
     * @param isPartOfFlow
     *            If it belongs to a flow or it stands alone.
     * @param isHighPriority
     *            If it is forced-priority.
     */
    public void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
        // Stored before any early return, so the flow flag is updated even when nothing is spoken.
        this.isPartOfFlow = isPartOfFlow;
        // A voice frequency of 0 (default 600) silences normal announcements; high-priority ones
        // always bypass this setting.
        if (!isHighPriority
                && PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) == 0) {
            return;
        }

        // When speech is not allowed the announcement is dropped, not queued for later.
        if (!isSpeechAllowed) {
            Log.i(TAG, "Speech is not allowed at this time.");
        } else {
            // Request audio focus.
            if (!isPartOfFlow) {
                // Note, we ask for audio focus of ducking type, not exclusive, in order to manage some feedback from
                // phone.
                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                // A refused focus request is only logged; the text is still spoken.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.w(TAG, "Failed to request audio focus.");
                }
            }

            // Speak the text.
            HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
            // The engine only reports completion to the utterance listener for utterances carrying
            // an id, so the id is set even though its value is not read.
            SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
            // QUEUE_ADD appends to the queue instead of interrupting what is being spoken.
            tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
        }
    }

    /**
     * Attach a listener to phone state.
     * 
     * @param listener
     *            The {@link PhoneStateListener} to listen to states.
     * @param events
     *            The events to be listened to.
     */
    protected void listenToPhoneState(PhoneStateListener listener, int events) {
        // The telephony service can be absent on some devices, in which case no listener is
        // attached.
        TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(listener, events);
        }
    }

    // ==========================================================================================================
    // Request Manager callbacks.
    // ==========================================================================================================

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Check result of the version check.
        boolean isAppValid = resultData.getBoolean("ch.bribedex.sphmtb.extra.checkVersionResult", true);
        // A missing result key defaults to true, so only an explicit false shows the too-old
        // message.
        if (!isAppValid) {
            Toast.makeText(this, R.string.error_msg_app_too_old, Toast.LENGTH_LONG).show();
        }

        // Remove listener for final requests.
        SyncManager syncManager = SyncManager.from(this);
        // The listener is removed after any finished request, not only after the version check.
        syncManager.removeRequestListener(this);
    }

    /**
     * Error callbacks do nothing; the listener is only removed in onRequestFinished.
     */
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
    }

    @Override
    public void onRequestDataError(Request request) {
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }

    // ==========================================================================================================
    // Autoresume recording procedure.
    // ==========================================================================================================

    /**
     * The start of the session resume procedure. This might result in an autoresume recording (if all the variables
     * match), or in a "no autoresume". In the last scenario, the training session will be declared as "corrupted", so
     * the user will have a visual warning about that.
     */
    private void startAutoresumeProcedure() {
        Session autoresumeCandidateSession = tdtrainerProviderUtils.getSession(recordingSessionId);

        // A session id with no stored row is treated as a dirty recording. The dirty state is
        // reset and the action bar shown, and nothing is renamed.
        if (autoresumeCandidateSession == null) {
            // Never resuming invalid sessions.
            Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is a dirty recording!");
            // Timestamps here are seconds; formatDateLinedTms takes milliseconds, hence the *
            // 1000.
            long logTms = SystemUtils.getCurrentTimeSecs();
            DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                    StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId
                            + ". It is a DIRTY recording!", false);
            SystemUtils.resetDirtyRecordingState(activity);
            actionBar.show();
        } else {
            // Getting timestamps.
            long now = SystemUtils.getCurrentTimeSecs();
            long startTms = autoresumeCandidateSession.getStartReal();
            long stopTms = autoresumeCandidateSession.getStopReal();
            long startOrstopTms;
            // A stop time of 0 means no stop was stored, so the start time serves as the reference
            // for the age check.
            if (stopTms == 0) {
                startOrstopTms = startTms;
            } else {
                startOrstopTms = stopTms;
            }

            // Stop time is used when one is stored, otherwise start time; values are in seconds
            // and 10800 s is 3 h. For example, with start 1000, stop 0 and now 12000, 1000 + 10800
            // = 11800 < 12000, so the session is too old. A session exactly 3 h old still passes.
            if (startOrstopTms + 10800L < now) { // 3h from now to quickly exclude oldies!!
                // Never resuming old sessions.
                Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is too old!");
                long logTms = SystemUtils.getCurrentTimeSecs();
                DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                        StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session "
                                + recordingSessionId + ". It is an OLD recording!", false);
                // Mark the session as corrupted.
                String sessionName = autoresumeCandidateSession.getSessionName();
                // The localized "corrupted" word is upper-cased with the device locale and
                // appended to the name. An empty name is replaced by the start time, and
                // getStartReal is in seconds, so it is multiplied by 1000 for the millisecond
                // formatter.
                if (!sessionName.isEmpty()) {
                    sessionName = sessionName
                            + " "
                            + getString(R.string.various_corrupted).toUpperCase(
                                    getResources().getConfiguration().locale);
                } else {
                    sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000)
                            + " "
                            + getString(R.string.various_corrupted).toUpperCase(
                                    getResources().getConfiguration().locale);
                }
                autoresumeCandidateSession.setSessionName(sessionName);
                tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);

                SystemUtils.resetDirtyRecordingState(activity);
                actionBar.show();
            } else {
                int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
                // A level of -1 is read as unknown and does not block the resume. Only a known
                // level of 14 or below marks the session as corrupted; 15 resumes.
                if (batteryLevel < 15 && batteryLevel != -1) {
                    // If this condition is true, the phone died. Mark the session as corrupted.
                    Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". Battery level low!");
                    long logTms = SystemUtils.getCurrentTimeSecs();
                    DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                            StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session "
                                    + recordingSessionId + ". It is a NO BATTERY recording!", false);
                    // Mark the session as corrupted.
                    String sessionName = autoresumeCandidateSession.getSessionName();
                    if (!sessionName.isEmpty()) {
                        sessionName = sessionName
                                + " "
                                + getString(R.string.various_corrupted).toUpperCase(
                                        getResources().getConfiguration().locale);
                    } else {
                        sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000)
                                + " "
                                + getString(R.string.various_corrupted).toUpperCase(
                                        getResources().getConfiguration().locale);
                    }
                    autoresumeCandidateSession.setSessionName(sessionName);
                    tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);

                    SystemUtils.resetDirtyRecordingState(activity);
                    actionBar.show();
                } else {
                    // Ok, I can resume the training.
                    long logTms = SystemUtils.getCurrentTimeSecs();
                    DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                            StringUtils.formatDateLinedTms(logTms * 1000) + ";OK - Starting session autoresume in MainActivity...",
                            false);
                    // When the service is already running, only the completion flag is set and the
                    // service is not started again. Otherwise it is started and bound. In both
                    // cases the environment is prepared and the session reloaded below.
                    if (TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
                        // Check if service is running, than set the resumed flag.
                        PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, true);
                    } else {
                        // Other scenario: STARTING AND BINDING, if service is not running. Start and bind the service.
                        trainingRecordingServiceConnection.startAndBind();
                    }
                    // Prepare recording environment.
                    prepareRecordingEnv(true);
                    // Place system to reload session.
                    trackDataHub.loadSession(recordingSessionId);
                }
            }
        }
    }

    /**
     * "Step 1" to prepare and restore the recording state for the autoresuming process.
     */
    private void autoresumeRecordingStateStep1() {
        Session resumingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
        // Types 1 to 6, 10 and 11 are handled; any other value is restored like a free session
        // (type 1).
        chosenSessionType = resumingSession.getSessionType();
        // Only types 10 and 11 keep the stored session id and count subsessions; all others use -1
        // as chosenSessionId.
        switch (chosenSessionType) {
        case 1:
            Log.i(TAG, "Free session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            // The secondary target is read from preferences, not from the session, and is 0 when
            // unset.
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            // The stored equipment id is narrowed to int.
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.free_training_white);
            isPathNeeded = false;
            isSessionPathNeeded = false;
            break;
        case 2:
            Log.i(TAG, "Distance session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.distance_training_white);
            // Index 6 is enabled for types 2 to 5. Entries not assigned in a case keep their
            // previous values.
            isFieldEnable[6] = true;
            isSessionPathNeeded = false;
            // A path id of -1 means no path: isPathNeeded and field 4 follow whether a path is
            // stored.
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        case 3:
            Log.i(TAG, "Time session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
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
        case 4:
            Log.i(TAG, "Calories session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_calories_white);
            isFieldEnable[6] = true;
            isPathNeeded = false;
            isFieldEnable[4] = false;
            isSessionPathNeeded = false;
            break;
        case 5:
            Log.i(TAG, "Circuit session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_circuit_white);
            isFieldEnable[6] = true;
            // Circuit sessions always need a path, whatever the stored path id.
            isPathNeeded = true;
            isFieldEnable[4] = true;
            isSessionPathNeeded = false;
            break;
        case 6:
            Log.i(TAG, "Challenge session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_challenge_white);
            isPathNeeded = false;
            // Challenge sessions use the virtual session distance instead of a path.
            isSessionPathNeeded = true;
            break;
        case 10:
            Log.i(TAG, "Manual session resumed!");
            chosenSessionId = resumingSession.getId();
            chosenPathId = resumingSession.getPathId();
            // The subsession count is restored from storage so numbering continues after the
            // resume.
            subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.manual_training_white);
            isSessionPathNeeded = false;
            // Index 5 is enabled only for manual and automatic sessions.
            isFieldEnable[5] = true;
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        case 11:
            Log.i(TAG, "Automatic session resumed!");
            chosenSessionId = resumingSession.getId();
            chosenPathId = resumingSession.getPathId();
            subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.automatic_training_white);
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
        default:
            Log.e(TAG, "Problems resuming session! Skipping to default one...");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.free_training_white);
            isPathNeeded = false;
            isSessionPathNeeded = false;
            break;
        }
        Log.e(TAG, "chosenSessionType: " + chosenSessionType + " | chosenSessionId: " + chosenSessionId
                + " | chosenPathId: " + chosenPathId + " | chosenSessionTarget: " + chosenSessionTarget
                + " | chosenSessionSubTarget: " + chosenSessionSubTarget + " | chosenGhostId: " + chosenGhostId
                + " | chosenEquipmentId: " + chosenEquipmentId);
    }

}
