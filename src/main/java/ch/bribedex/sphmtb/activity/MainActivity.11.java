package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.RealTimeChartFragment;
import ch.bribedex.sphmtb.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.util.DialogUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements
		TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener,
		RequestManager.RequestListener {
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
	
	private ActionBar actionBar;
	private Activity activity;
	private FragmentManager fm;
	private Bundle fragmentBundle;
	private AudioManager audioManager;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	
	private LinearLayout tachimeterLayout;
		
	private ImageView ivSessionType;
	private ImageButton btnGPS;
	private ImageButton btnGraph;
	private ImageButton btnSummary;
	
	private ImageView imgNextVoice;
	private ImageView imgPrevVoice;
	
	private TextView tvTimer;
    private TextView tvCountdown;
    private TachimeterManager tachimeterCountdown;
	private TachimeterManager tachimeterInternalTarget;
	private boolean internalTachimeterShowHeartrate = true;
	private LinearLayout layButtonOption;
	private RelativeLayout layExtraData;
	
	private RelativeLayout layUnlockScreen;
	private int counterThresholdArrows = 0;
	
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	private StaticMapFragment mapFragment;
	
	private boolean isSummaryShow;
	private boolean isChartShow;
	
	public boolean isRecording;
	private boolean isStoppingRec;
	
	private int[] colorArray;
	private int subsessionState;
	private long recordingSessionId;
	private int subsessionsCounter;
	private int counterCountdown;
	private int counterSlice;
	private int chosenSessionType;
	
	private float currentSpeed;
	private float currentPower;
	private float currentCalories;
	private int currentAltitude;
	private int circuitLapsCounter;
	private boolean[] isTimeCheckpointNotified;
	private boolean isAlreadyExpiredUi;
	private int expirationUiCounter;
	
	private boolean isJumpFlashing;
	private boolean isSecondJump;
	private boolean isStayFlashing;
	private boolean isSecondStay;
	private boolean isStopFlashing;
	private boolean isSecondStop;
	
	private int counterSecsToAutolockScreen;
	private boolean isScreenLocked;
	private int counterSecsToDarkenScreen;
	
	private boolean isCountdown;
	
	private void autoresumeRecordingStateStep2() {
		isRecording = true;
		// The paused state comes back from preferences, while temperature and wind values start
		// again at 0.
		setRecordingPaused(PrefUtils.getBoolean(activity, R.string.recording_paused_key, false));
		PrefUtils.setFloat(this, R.string.recording_temperature_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0);
		// Clears the first five checkpoint flags, so isTimeCheckpointNotified must hold at least
		// five entries before resuming.
		for (int i = 0; i < 5; i++) {
			isTimeCheckpointNotified[i] = false;
		}
		// The stored lap count is one behind the lap now in progress, so a stored 2 resumes on lap
		// 3.
		circuitLapsCounter = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0) + 1;
		counterSecsToAutolockScreen = 0;
		counterThresholdArrows = 0;
		counterSecsToDarkenScreen = 0;
		expirationUiCounter = 0;
		isAlreadyExpiredUi = false;
		// Keeps the display on for the rest of the resumed recording.
		enableScreenAlwaysOn(true);
		
		// Only session types 10 and 11 restore subsession state; for the others the tachimeter
		// target is left as it was.
		if (chosenSessionType == 11 || chosenSessionType == 10) {
			// A resumed subsession always restarts in state 1, and that state is written back to
			// preferences at once.
			subsessionState = 1;
			PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);
			
			//---Restore the position of the current subsession within the session...
			List<Long> subsessionIds = tdtrainerProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
			long currentSubsessionId = PrefUtils.getLong(activity, R.string.recording_subsession_id_key, -1L);
			// The list index is zero-based while the counter is one-based, so the first subsession
			// gives 1. A stored id missing from the list makes indexOf return -1 and the counter
			// 0.
			subsessionsCounter = subsessionIds.indexOf(currentSubsessionId) + 1;
			Subsession currentSubsession = tdtrainerProviderUtils.getSubsession(currentSubsessionId);
			
			//---...and set the internal target of the tachimeter accordingly.
			if (currentSubsession.getSubsessionType() == 1) {
				internalTachimeterShowHeartrate = true;
				tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), 
						currentSubsession.getSubsessionValueMax(), 1);
			}
			else if (currentSubsession.getSubsessionType() == 2) {
				internalTachimeterShowHeartrate = false;
				tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), 
						currentSubsession.getSubsessionValueMax(), 0);
			}
			else {
				internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
				tachimeterInternalTarget.updateInternalTargetTachimeter(0, 0, internalTachimeterShowHeartrate ? 1 : 2);
			}
			setTachimeterAppearance();
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		}
		actionBar.hide();
	}
	
	/**
	 * Every touch handler restarts the idle counters for auto-lock and screen darkening.
	 */
	public void onClick_btnRecStop(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		int batteryLevel;
		
		// A new recording starts only when no stop is pending, the screen is unlocked and nothing
		// is recording.
		if (!isStoppingRec && !isScreenLocked && !isRecording) {					
			Log.i(TAG, "Bloccaschermo: registrazione iniziata!");
			
			//---Check if required fields are set...
			boolean isWeightSet = false;
			boolean isBirthDateSet = false;
			if (PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0) != 0) {
				isWeightSet = true;
			}
			if (!"".equals(PrefUtils.getString(activity, R.string.settings_profile_user_birthdate_key, ""))) {
				isBirthDateSet = true;
			}
			
			// Recording is refused only when neither weight nor birth date is stored; either one
			// alone lets the checks go on. A weight of 0 and a blank birth date both count as
			// unset.
			if (!isWeightSet && !isBirthDateSet) {
				Log.e(TAG, "Required parameters missing. Recording aborted!");
				showMissingParamsAlert();
			}	else {
				//---Check if GPS controller is set...
				LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
				if(!isGPSEnabled){
					Log.e(TAG, "GPS controller not active. Recording aborted!");
					//  Shows ALERT DIALOG if GPS is not ENABLED
					DialogUtils.showGpsSettingsAlert(activity);
				} else {
					//---Check for storage...
		            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		            // Both factors are widened to long before multiplying, because blocks times
		            // block size can pass the int range: 1,000,000 blocks of 4096 bytes is
		            // 4,096,000,000 bytes. Dividing by 1048576 (2^20) gives whole MiB, so the 5
		            // MiB limit means fewer than 5,242,880 free bytes, rounded down, aborts.
		            long memBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		            long memMegaBytes = memBytes/1048576; 
		            if (memMegaBytes < 5) {
		            	Log.e(TAG, "Not enough space. Recording aborted!");
		            	Toast.makeText(activity, R.string.activity_main_not_enough_memory, Toast.LENGTH_LONG).show();
		            }
		            else {
		            	//---Check battery charge...
		            	batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
		            	// A level of -1 never blocks recording; only a known level below 15 shows
		            	// the low battery alert.
		            	if (batteryLevel < 15 && batteryLevel != -1) {
		            		Log.e(TAG, "Not enough battery charge. Recording aborted!");
		            		DialogUtils.showLowBatteryAlert(activity);
		            	} else {
		            		PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);
		            		Log.i(TAG, "Avvio il countdown.");

		            		// The countdown flag is set and the screen locked before the
		            		// environment is prepared, so touches during the countdown are
		            		// ignored.
		            		isCountdown = true;
		            		lockScreen();		        
		            		
		            		prepareRecordingEnv(true);
		            			
		            		tvTimer.setVisibility(View.INVISIBLE);
		            		imgNextVoice.setVisibility(View.INVISIBLE);
		            		imgPrevVoice.setVisibility(View.INVISIBLE);
		            		ivSessionType.setVisibility(View.INVISIBLE);
		            		layExtraData.setVisibility(View.INVISIBLE);
		            			
		            		if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
		            			// The longer countdown runs 60 steps with no color table; the
		            			// short one runs 10 with Constants.colorArray11. Code that reads
		            			// colorArray during a countdown has to allow for null.
		            			counterCountdown = 60;
		            			colorArray = null;
		            		}
		            		else {
		            			counterCountdown = 10;
		            			colorArray = Constants.colorArray11;
		            		}
		            			
		            		counterSlice = 0;
		            		tvCountdown.setVisibility(View.VISIBLE);
		            		tachimeterCountdown.setVisibility(View.VISIBLE);
		            		//Request audiofocus.
		            		int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		            		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
		            		    Log.w(TAG, "Failed to request audio focus.");
		            		}
		            		launchCountdownTask();
		            	}
		            }
	      		}
			}
		} else if (!isScreenLocked && isRecording && isStopFlashing) {
			Log.i(TAG, "Bloccaschermo: registrazione in stop (confirmed)!");
			isSecondStop = true;
		}
	}
	
	/**
	 * This only locks; an already locked screen stays locked.
	 */
	public void onClick_btnLockUnlockDxSx(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked) {
			lockScreen();
		}
	}
	
	public void onClick_btnPauseRight(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		setRecordingPaused(true);
		showHelpToastIfNeeded(activity, 11);
	}
	
	public void onClick_btnRecRight(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		setRecordingPaused(false);
	}
	
	public void onClick_btnStopLeft(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		handleStopCommand();
	}

	public void onClick_btnSpecStay(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		// Stay works only in subsession state 1 with no jump or stop prompt flashing. The first
		// tap starts the prompt and a second tap during the flashing confirms it.
		if (isRecording && !isScreenLocked && !isJumpFlashing && !isStopFlashing && subsessionState == 1) {
			if (!isStayFlashing) {
				handleStayCommand();
			} else {
				Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (confirmed)!");
				isSecondStay = true;
			}
		}
	}
	
	public void onClick_btnSpecStop(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		handleStopCommand();
	}
	
	public void onClick_btnSpecJump(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		// Jump is allowed in subsession states 1 and 3, and uses the same two-tap confirmation as
		// stay.
		if (isRecording && !isScreenLocked && !isStayFlashing && !isStopFlashing && (subsessionState == 1 || subsessionState == 3)) {
			if (!isJumpFlashing) {
				handleJumpCommand();
			} else {
				Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (confirmed)!");
				isSecondJump = true;
			}
		}
	}

	public void onClick_imgNextVoice(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isRecording) {
			nextVoice(); 
		}
	}

	public void onClick_imgPrevVoice(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		prevVoice();
	}

	public void onClick_layHandleRotation(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked) {
			// The rolling setting defaults to on, so the first tap turns it off.
			if (PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true)) {
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, false);
				setTachimeterAppearance();
			}
			else {
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
				setTachimeterAppearance();
			}
		}	
	}
	
	public void onClick_btnTrainingList(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked && !isRecording) {
			// The selection screen replaces this one; finishing keeps it off the back stack.
			Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
    
	public void onClick_btnGPS(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked && !isStopFlashing) {
			if (isRecording) {
				manageQualitySignals(true);
			}

			// This button swaps between tachimeter and map. When the summary or the chart is open,
			// it closes that first and shows the map. mapFragment.inGps is true exactly when this
			// button leaves the tachimeter hidden.
			if (tachimeterLayout.getVisibility() == View.VISIBLE) { 
				tachimeterLayout.setVisibility(View.INVISIBLE);
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				mapFragment.inGps = true;
			} else {
				if (isSummaryShow) {
					hideFragment();
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					tachimeterLayout.setVisibility(View.INVISIBLE);
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					mapFragment.inGps = true;
				} else {
					if (isChartShow) {
						hideFragment();
						btnGraph.setImageResource(R.drawable.ic_graph_on);
						tachimeterLayout.setVisibility(View.INVISIBLE);
						btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
						mapFragment.inGps = true;
					} else {
						tachimeterLayout.setVisibility(View.VISIBLE);
						btnGPS.setImageResource(R.drawable.ic_gps_on);
						mapFragment.inGps = false;
					}
				}
			}
		}
	}
	
	public void onClick_btnGraph(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		// The chart opens only while recording, unlike the summary.
		if (!isScreenLocked && !isStopFlashing && isRecording) {
			if (!isChartShow) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = false;
				isChartShow = true;
				btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_summary_on);

				manageQualitySignals(false);

				fragmentBundle = new Bundle();
				// INVISIBLE keeps the tachimeter in the layout, so its bottom edge is still valid
				// after hiding it and is handed to the chart.
				fragmentBundle.putInt("Bottom", tachimeterLayout.getBottom());
				FragmentTransaction ft = fm.beginTransaction();
				fragmentChart = (RealTimeChartFragment) Fragment.instantiate(activity, RealTimeChartFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentChart);
				ft.commit();
			} else {
				hideFragment();
				btnGraph.setImageResource(R.drawable.ic_graph_on);

				if (isRecording) {
					manageQualitySignals(true);
				}				
			}
		}
	}
	
	public void onClick_btnSummary(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		
		if (!isScreenLocked && !isStopFlashing) {
			if (!isSummaryShow) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = true;
				isChartShow = false;
				
				if (isRecording) {
					btnGraph.setImageResource(R.drawable.ic_graph_on);
				}
				else {
					btnGraph.setImageResource(R.drawable.ic_graph_off);
				}
				
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
				
				manageQualitySignals(false);
				fragmentBundle = new Bundle();
				Display display = getWindowManager().getDefaultDisplay();
				// Space for the summary is the display height minus the unlock bar and the button
				// bar; for example 1280 - 100 - 120 = 1060 pixels.
				int screenHeight = display.getHeight();
				screenHeight = (screenHeight - layUnlockScreen.getHeight()  - layButtonOption.getHeight());
				
				fragmentBundle.putInt("ScreenHeight", screenHeight);
				
				FragmentTransaction ft = fm.beginTransaction();
				fragmentSummary = (RealTimeSummaryFragment) Fragment.instantiate(activity, RealTimeSummaryFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentSummary);
				ft.commit();
			} else {
				hideFragment();
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				if (isRecording) {
					manageQualitySignals(true);
				}
			}
		}
	}

	public void onClick_layTouchToUnlock(View view) {
		manageScreenBrightness(false);
	}
	
    /**
     * Each action name maps to one propagate call. Missing extras read as 0 or false.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            if (intent.getAction().equals("recording_current_values3")) {
                // These locals hide the fields of the same names, so the fields are not updated
                // from this broadcast.
                float currentSpeed = intent.getFloatExtra("speed", 0);
                float currentPower = intent.getFloatExtra("power", 0);
                float currentCalories = intent.getFloatExtra("calories", 0);
                float currentPartialDistance = intent.getFloatExtra("partialDistance", 0);
                int currentAltitude = intent.getIntExtra("altitude", 0);

            	propagateRelatimeMeasuresWhileRecording(currentSpeed, currentPower, currentCalories, currentPartialDistance, currentAltitude);
            }
            else if (intent.getAction().equals("recording_show_toast_message3")) {
                int messageCode = intent.getIntExtra("message", 0);
                int param1 = intent.getIntExtra("param1", 0);
                int param2 = intent.getIntExtra("param2", 0);
                long param3 = intent.getLongExtra("param3", 0);
            	propagateVoiceAnnouncement(messageCode, param1, param2, param3);
            }
            else if (intent.getAction().equals("recording_hr_values3")) {
                int currentHeartrate = intent.getIntExtra("heartrate", 0);
            	propagateHeartrateWhileRecording(currentHeartrate);
            }
            else if (intent.getAction().equals("recording_cad_values3")) {
                int currentCadence = intent.getIntExtra("cadence", 0);
            	propagateCadenceWhileRecording(currentCadence);
            }
            else if (intent.getAction().equals("automatic_pause_manager3")) {
            	boolean state = intent.getBooleanExtra("state", false);
            	setRecordingPaused(state);
            }
        }
    }
}
