package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main recording screen. It shows the gauges, and a three-step slide on the locker bar is needed
 * to unlock the controls.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
        SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

    private Activity activity;

    public boolean isRecording;
    public boolean isRecordingPaused;

    private int measureUnits;
    private boolean internalTachimeterShowHeartrate = true;

    private boolean isScreenLocked;
    private boolean isFirstCheckpointDone;
    private boolean isSecondCheckpointDone;
    private boolean isAllCheckpointDone;
    private boolean isCountdown;
    private boolean isStayFlashing;
    private boolean isJumpFlashing;
    private boolean isSecondStay;
    private boolean isSecondJump;
    private boolean isSummaryShow;
    private boolean isChartShow;
    private int counterJump;

    private SeekBar sbLocker;
    private Handler handlerTimer;
    private TimerTask timeJumpingTask;
    private final Timer timer;
    private LinearLayout tachimeterLayout;

    private RelativeLayout layRecStopLeftRight;
    private RelativeLayout layRecStopSubSpecial;

    private ImageView imgGpsQuality;
    private ImageView imgCardio;
    private ImageView imgPower;
    private ImageView imgCadence;
    private TextView tvSpeedNow;
    private TextView tvPowerHeartNow;

    private ImageButton btnTrainingList;
    private ImageButton btnGPS;
    private ImageButton btnGraph;
    private ImageButton btnSummary;

    private ImageButton btnRecStop;
    private ImageButton btnLockUnlockSx;
    private ImageButton btnLockUnlockDx;
    private ImageButton btnStopLeft;
    private ImageButton btnPauseRight;
    private ImageButton btnRecRight;

    private ImageButton btnSpecStay;
    private ImageButton btnSpecJump;
    private ImageButton btnSpecStop;

    private TachimeterManager tachimeterExternal;
    private TachimeterManager tachimeterInternal;
    private StaticMapFragment mapFragment;

    private long savingSessionId;
    private int subsessionsCounter;

    private int chosenSessionType;
    private long chosenSessionId;

    // Database fields
    private TDTrainerProviderUtils tdtrainerProviderUtils;
    private TrainingStatistics fromDbTrainingStatistics;

    // Current tracking value
    private float currentSpeed;
    private float currentPower;
    private int currentHeartrate;
    private int counterSecsToAutolockScreen;
    private int counterSecsToDarkenScreen;

    private void launchRecordingJumpTask() {
        if (timeJumpingTask == null) {
            timeJumpingTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer runs this on its own thread, so every view change is posted to
                    // handlerTimer to run on the thread that owns the views.
                    handlerTimer.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        public void run() {
                            if (isSecondJump && isRecording) {
                                // A runnable posted before the task was cancelled can still run
                                // afterwards, so the task is checked again before it is cancelled
                                // and cleared.
                                if (timeJumpingTask != null) {
                                    // Azzero il timer adesso che sono stanco di lampeggiare!
                                    PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 2);

                                    btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_off);
                                    btnSpecStay.setVisibility(View.VISIBLE);
                                    btnSpecStop.setVisibility(View.VISIBLE);
                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);

                                    isStayFlashing = false;
                                    isSecondStay = false;
                                    isJumpFlashing = false;
                                    isSecondJump = false;
                                    timeJumpingTask.cancel();
                                    timeJumpingTask = null;
                                }
                            } else {
                                // Devo controllare se sono stato troppo fermo
                                long tempoTrascorso = counterJump * 250L / 1000L;
                                if (tempoTrascorso >= 5L) {
                                    Log.i(TAG, "Jump recording: ANNULLATO!");
                                    // Azzero il timer
                                    isJumpFlashing = false;
                                    isSecondJump = false;
                                    // The jump is dropped after 5 s without a second press, and
                                    // the controls return to state 2.
                                    unlockScreen(2);

                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);
                                    if (timeJumpingTask != null) {
                                        timeJumpingTask.cancel();
                                        timeJumpingTask = null;
                                    }
                                } else {
                                    // Gestisco il lampeggiamento
                                    if ((counterJump % 2) == 0) {
                                        btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_light);
                                    } else {
                                        btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
                                    }
                                    counterJump++;
                                }
                            }
                        }
                    });
                }
            };
            // Starts at once and repeats every 250 ms; the null check above keeps at most one jump
            // task scheduled at a time.
            timer.schedule(timeJumpingTask, 0, 250);
        }
    }

    private void updateUi(Activity activity) {
        float valuePower;

        // Without statistics from the database the gauges show zeros and no live value is used.
        if (this.fromDbTrainingStatistics != null) {

            // Update external tachimeter (speed)
            if (measureUnits == 0) {
                tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 3.6), measureUnits, false);
            } else {
                tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 2.23693629), measureUnits, false);
            }
            tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
            tachimeterExternal.invalidate();

            // Update speed value
            int speedRounded = (int) Math.round((measureUnits == 0 ? currentSpeed * 3.6 : currentSpeed * 2.23693629));
            tvSpeedNow.setText(String.valueOf(speedRounded));

            // Update internal tachimeter (power or heartrate)
            if ((chosenSessionType == 11) || (chosenSessionType == 10)) {
                List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);

                // The subsession list is read from the database on every refresh, and
                // subsessionsCounter is 1-based here, so it must be at least 1 and no more than
                // the list size or get() throws.
                if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 1) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 2) {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    // Only the text is capped at 9999; the tachimeter still receives the uncapped
                    // power.
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));

                } else if (internalTachimeterShowHeartrate) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));
                }
            } else {

                // Outside session types 10 and 11 the preference decides, and it defaults to heart
                // rate.
                if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));
                }
            }

            tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
            tachimeterInternal.invalidate();

        } else {
            // No statistics loaded
            resetUi(activity);
        }
    }

    public void resetUi(Activity activity) {
        // Set default tachimeter values
        tachimeterExternal.updateExternalTachimeter(0.0F, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();

        tvSpeedNow.setText("0");

        // Both branches show 0; the preference only picks whether the inner gauge is set to heart
        // rate or to power.
        if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
            tachimeterInternal.updateInternalTachimeter(0.0F, 1);
            tvPowerHeartNow.setText("0");
        } else {
            tachimeterInternal.updateInternalTachimeter(0.0F, 0);
            tvPowerHeartNow.setText("0");
        }

        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Controllo i checkpoint
        if (fromUser && (((progress >= 40) && (progress < 50)) || ((progress > 50) && (progress <= 60)))) {
            // Qualcuno ha sfiorato il primo gradino
            isFirstCheckpointDone = true;
        } else if (fromUser && (isFirstCheckpointDone)
                && (((progress >= 30) && (progress < 40)) || ((progress > 60) && (progress <= 70)))) {
            // Qualcuno ha sfiorato il secondo gradino
            isSecondCheckpointDone = true;
        } else if (fromUser && (isSecondCheckpointDone)
                && (((progress >= 20) && (progress < 30)) || ((progress > 70) && (progress <= 80)))) {
            // Qualcuno ha sfiorato il terzo gradino
            isAllCheckpointDone = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resetto il contatore per scurire lo schermo e per autobloccarlo
        counterSecsToAutolockScreen = 0;
        counterSecsToDarkenScreen = 0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Kept so lockScreen and unlockScreen can reach the bar that was last released.
        sbLocker = seekBar;

        // Gestisco lo sblocco dello schermo - devo distinguere se e' semplice o
        // se devo distinguere degli stati
        if (isScreenLocked && isAllCheckpointDone && !isCountdown
                && ((seekBar.getProgress() > 80) || (seekBar.getProgress() < 20))) {
            Log.i(TAG, "Schermo sbloccato!");

            // Far ripartire il tutto
            seekBar.setProgress(50);
            isFirstCheckpointDone = false;
            isSecondCheckpointDone = false;
            isAllCheckpointDone = false;

            if (isRecording) {
                // Session types 10 and 11 unlock into the stay/jump/stop controls (state 2); other
                // recordings get stop and pause/record (state 1).
                unlockScreen((chosenSessionType == 11) || (chosenSessionType == 10) ? 2 : 1);
            } else {
                unlockScreen(0);
            }
        } else {
            // Riporto al centro!
            seekBar.setProgress(50);
        }
    }

    private void lockScreen() {
        isScreenLocked = true;
        btnRecStop.setVisibility(View.INVISIBLE);
        layRecStopLeftRight.setVisibility(View.INVISIBLE);
        layRecStopSubSpecial.setVisibility(View.INVISIBLE);
        // While locked, only the slider and the two lock icons stay visible; the record controls
        // are hidden but keep their layout space.
        sbLocker.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

        // Change Seekbar look
        if (isRecording && !isRecordingPaused) {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_recording);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            // After a thumb change, each value is first set to something different, so the later
            // setMax(100) and setProgress(50) are real changes and the bar positions the new
            // thumb.
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        } else if (isRecording && isRecordingPaused) {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_paused);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        } else {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_standard);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        }

        manageFourButtonsIcons(true);

        // The map is told the lock state so it can follow it.
        if (mapFragment != null) {
            mapFragment.setScreenLocked(isScreenLocked);
        }
    }

    /**
     * recState 0 shows the single record button, 1 the stop and pause/record pair, 2 the
     * stay/jump/stop controls.
     */
    private void unlockScreen(int recState) {
        isScreenLocked = false;
        btnRecStop.setVisibility(View.VISIBLE);

        if (recState == 0) {
            layRecStopLeftRight.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.GONE);
            btnRecStop.setVisibility(View.VISIBLE);
            btnRecStop.setImageResource(R.drawable.btn_rec_full);
        } else if (recState == 1) {
            btnRecStop.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.VISIBLE);

            // While paused, record replaces pause on the right; stop stays on the left either way.
            if (this.isRecordingPaused) {
                btnRecRight.setVisibility(View.VISIBLE);
                btnPauseRight.setVisibility(View.INVISIBLE);
                btnStopLeft.setVisibility(View.VISIBLE);
            } else {
                btnRecRight.setVisibility(View.INVISIBLE);
                btnPauseRight.setVisibility(View.VISIBLE);
                btnStopLeft.setVisibility(View.VISIBLE);
            }
        } else if (recState == 2) {
            btnRecStop.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.VISIBLE);

            btnSpecStay.setVisibility(View.VISIBLE);
            btnSpecJump.setVisibility(View.VISIBLE);
            btnSpecStop.setVisibility(View.VISIBLE);
        } else {
            // Any other value returns here with isScreenLocked already false, while the views and
            // the map keep their locked state.
            return;
        }

        sbLocker.setVisibility(View.INVISIBLE);

        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);

        manageFourButtonsIcons(false);

        if (mapFragment != null) {
            mapFragment.setScreenLocked(isScreenLocked);
        }
    }

    /**
     * When locked, every icon uses its off image. Whichever view is open swaps its own slot for
     * the tachimeter icon, which points back to the gauges.
     */
    private void manageFourButtonsIcons(boolean isLocked) {
        if (isLocked) {
            if (isChartShow) {
                btnGPS.setImageResource(R.drawable.ic_gps_off);
                btnGraph.setImageResource(R.drawable.ic_tachimeter_off);
                btnSummary.setImageResource(R.drawable.ic_summary_off);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
            } else if (isSummaryShow) {
                btnGPS.setImageResource(R.drawable.ic_gps_off);
                btnGraph.setImageResource(R.drawable.ic_graph_off);
                btnSummary.setImageResource(R.drawable.ic_tachimeter_off);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
            } else {
                if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                    btnGPS.setImageResource(R.drawable.ic_tachimeter_off);
                    btnGraph.setImageResource(R.drawable.ic_graph_off);
                    btnSummary.setImageResource(R.drawable.ic_summary_off);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else {
                    btnGPS.setImageResource(R.drawable.ic_gps_off);
                    btnGraph.setImageResource(R.drawable.ic_graph_off);
                    btnSummary.setImageResource(R.drawable.ic_summary_off);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                }
            }
        } else {
            // While recording, the training list icon stays off even when unlocked; it is on only
            // when unlocked and not recording.
            if (isRecording) {
                if (isChartShow) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                    btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
                    btnSummary.setImageResource(R.drawable.ic_summary_on);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else if (isSummaryShow) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                    btnGraph.setImageResource(R.drawable.ic_graph_on);
                    btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else {
                    if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                        btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
                        btnGraph.setImageResource(R.drawable.ic_graph_on);
                        btnSummary.setImageResource(R.drawable.ic_summary_on);
                        btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                    } else {
                        btnGPS.setImageResource(R.drawable.ic_gps_on);
                        btnGraph.setImageResource(R.drawable.ic_graph_on);
                        btnSummary.setImageResource(R.drawable.ic_summary_on);
                        btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                    }
                }
            } else {
                // The graph icon is off whenever nothing is recording.
                btnGPS.setImageResource(R.drawable.ic_gps_on);
                btnGraph.setImageResource(R.drawable.ic_graph_off);
                btnSummary.setImageResource(R.drawable.ic_summary_on);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
            }
        }
    }

    /**
     * A stored value of -1 means the sensor has no signal, so its icon is left as it was. Only
     * allShow false hides the icons, and the GPS icon shows whenever allShow is true.
     */
    private void manageQualitySignals(boolean allShow) {
        if (allShow) {
            imgGpsQuality.setVisibility(View.VISIBLE);

            if (PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1) != -1) {
                imgCardio.setVisibility(View.VISIBLE);
            }
            if (PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1) != -1) {
                imgPower.setVisibility(View.VISIBLE);
            }
            if (PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1) != -1) {
                imgCadence.setVisibility(View.VISIBLE);
            }
        } else {
            imgGpsQuality.setVisibility(View.GONE);
            imgCardio.setVisibility(View.GONE);
            imgPower.setVisibility(View.GONE);
            imgCadence.setVisibility(View.GONE);
        }
    }

    /**
     * Show alert about session reset
     */
    public void showSessionResetAlert() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_session_restored_title));
        builder.setMessage(getString(R.string.activity_main_session_restored_text));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    /**
     * Show alert about the missing of main parameters
     */
    public void showMissingParamsAlert() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_missing_params_title));
        builder.setMessage(getString(R.string.activity_main_missing_params_text));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The extra tells AccountCreateActivity it was opened from the main screen, and
                // finish() removes this screen from the back stack.
                Intent myIntent = new Intent(activity, AccountCreateActivity.class);
                myIntent.putExtra("SourceActivity", "Main");
                activity.startActivity(myIntent);
                activity.finish();
            }
        });

        builder.show();
    }

    /**
     * Show alert for update the path statistics of the session
     */
    public void showForcePathStatisticsUpdateDialog() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_force_path_stats_title));
        builder.setMessage(getString(R.string.activity_main_force_path_stats_text));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Path statistics are updated before the report opens, so the report sees the new
                // values.
                updatePathStatistics();
                moveToSessionReportActivity();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leave statistics as they are
                Session ss = tdtrainerProviderUtils.getSession(savingSessionId);

                // Session types 1 to 5 open the report with no extra data; other types pass their
                // type and ghost result.
                if ((ss.getSessionType() == 1)
                        || (ss.getSessionType() == 2)
                        || (ss.getSessionType() == 3)
                        || (ss.getSessionType() == 4)
                        || (ss.getSessionType() == 5)) {
                    moveToSessionReportActivity();
                } else {
                    moveToSessionReportActivity(ss.getSessionType(), ss.getGhostResult());
                }
            }
        });

        builder.show();
    }

}
