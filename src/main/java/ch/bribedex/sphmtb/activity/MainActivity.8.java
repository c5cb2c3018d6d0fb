package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.content.TrackDataType;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.DevelopmentTools;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
		SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	private Activity activity;

	// Views
	private TextView tvCountdown;
	private ImageButton btnRecStop;
	private ImageButton btnSpecStop;
	private ImageButton btnSpecStay;
	private ImageButton btnSpecJump;
	private ImageButton btnLockUnlockSx;
	private ImageButton btnLockUnlockDx;
	
	private TachimeterManager tachimeterInternalTarget;
	private TachimeterManager tachimeterCountdown;
	
	// Data
	private int accountLevel;
	private boolean internalTachimeterShowHeartrate = true;
	private boolean isScreenLocked;
	private boolean isCountdown;
	private int numberDim;
	public boolean isRecording;
	private long recordingSessionId;
	private int chosenSessionType;
	private long chosenSessionId;
	private TrainingStatistics fromDbTrainingStatistics;
	
	// Tasks
	private TimerTask timeStartingTask;
	private TimerTask timeStoppingTask;
	private TimerTask timeStayingTask;
	private int counterCountdown;
	private int counterSlice;
	private int counterStop;
	private boolean isStopFlashing;
	private boolean isSecondStop;
	private int counterStay;
	private boolean isStayFlashing;
	private boolean isJumpFlashing;
	private boolean isSecondStay;
	private boolean isSecondJump;
	private int[] colorArray;
	private int color;
	
	// Utils
	private TrackDataHub trackDataHub;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private Handler handler;
	private Handler handlerTimer;
	private FragmentManager fm;

	boolean isTimerRunning;
	private final Timer timer;
	private final Runnable updateTotalTime;

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {				
		// The menu only acts when the screen is unlocked and nothing is recording. During a
		// recording every item is ignored.
		if ((isScreenLocked == false) && (isRecording == false)) {
			// Unlocking with mode 0 happens before any item is handled.
			unlockScreen(0);
			
			Intent intent;
			switch (item.getItemId()) {
			case android.R.id.home:
				activity.finish();
				break;
			case R.id.menuHelp:
				FragmentTransaction ft = fm.beginTransaction();
				// The tag lookup keeps a second tap from stacking another help dialog.
				Fragment prev = fm.findFragmentByTag("helper_dialog");
				if (prev == null) {
					ft.addToBackStack(null);
					HelperDialog myHelperDialog = new HelperDialog();
					myHelperDialog.show(ft, "helper_dialog");
					// Passo i parametri
					myHelperDialog.passData(activity, 0);
				}
				break;
			case R.id.menu_calendar:
				// Paid features need accountLevel 1 or higher, otherwise the pay dialog opens with
				// mode 1.
				if (accountLevel >= 1) {
					intent = new Intent(activity, CalendarSchedulerActivity.class);
					intent.putExtra("SourceActivity", "SchedulazioneSessione");
					activity.startActivity(intent);
					// Each navigation item finishes this activity after starting the next one.
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_history:
				intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "History");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_paths:				
				intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "Paths");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_test:
				if (accountLevel >= 1) {
					intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "TestHistory");
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_models:
				if (accountLevel >= 1) {
					intent = new Intent(activity, AllModelsActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_equipments:
				if (accountLevel >= 1) {
					intent = new Intent(activity, EquipmentsListActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_user_profile:
				intent = new Intent(activity, AccountCreateActivity.class);
				intent.putExtra("SourceActivity", "Main");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_settings:
				intent = new Intent(activity, SettingsActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_sync:
				String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
				// Sync needs a stored username and accountLevel 0 or higher. An empty username
				// opens the pay dialog with mode 0.
				if ( !username.isEmpty() && accountLevel >= 0) {
					Log.e(TAG, "---> Syncro launched...");
					tdtrainerProviderUtils.serverSync(activity);
				} else {
					new PayDialog(activity, 0).show();
				}
				break;
			case R.id.menu_eshop:
				SystemUtils.openEshopInBrowser(activity);
				break;
				
			case R.id.menuDwlDb:
				DevelopmentTools.copyDbToMicroSd(activity);
				break;
				
			default:
				break;
			}
			
		} else if ((isScreenLocked == true) && (isRecording == false)) {
			lockScreen();
		}

		// Always returns false, whether or not an item was handled.
		return false;
	}
	
	
	public TrackDataHub getTrackDataHub() {
		return trackDataHub;
	}
	
	
	private synchronized void resumeTrackDataHub() {
		// Only these data types are delivered to this screen. Calls are synchronized with
		// pauseTrackDataHub so register and unregister do not interleave.
		trackDataHub.registerTrackDataListener(this, EnumSet.of(
        		TrackDataType.SELECTED_SESSION,
        		TrackDataType.SESSIONS_TABLE,
        		TrackDataType.SUBSESSIONS_TABLE,
				TrackDataType.LOCATION,
				TrackDataType.GPSFIX
				)
				);
	}
	
	private synchronized void pauseTrackDataHub() {
		trackDataHub.unregisterTrackDataListener(this);
	}
	
	
	private synchronized boolean isSelectedSessionRecording() {
		if (trackDataHub != null) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private synchronized void pauseTimer() {
		// The flag keeps at most one updateTotalTime callback pending. Pausing twice is harmless.
		if (isTimerRunning) {
			isTimerRunning = false;
			handler.removeCallbacks(updateTotalTime);
		}
	}
	
	private synchronized void resumeTimer() {
		if (isTimerRunning == false) {
			// The first update comes one second after resuming, not immediately.
			handler.postDelayed(updateTotalTime, 1000); 
			isTimerRunning = true;	
		}
	}
	

	@Override
	public void onSelectedSessionChanged(Session selectedSession) {
		return;
	}

	
	private int subsessionsCounter;
	@Override
	public void onSessionUpdated(final Session selectedSession) {
		// The listener may be called off the UI thread, so views are updated through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Recupero i dati aggiornati
				fromDbTrainingStatistics = null;
				if (selectedSession!=null) {
					fromDbTrainingStatistics = selectedSession.getTrainingStatistics();
					updateUi(activity);
				}
			}
		});
	}

	
	@Override
	public void onSubsessionUpdated() {
		// Questa porzione di codice "onSubsessionUpdated" serve esclusivamente per aggiornare il tachimetro interno sotto lo speedometer principale
		activity.runOnUiThread(new Runnable() {
			public void run() {
				subsessionsCounter++;
			
				showSubsessionArrowsInTachymeter(false, false);
			
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				// The Nth call reads the Nth subsession of chosenSessionId. The list must already
				// hold at least subsessionsCounter entries, or get throws.
				Subsession currentSubsession = allSubs.get(subsessionsCounter-1); // !!! e' meglio forse reperire il "currentSubsession" direttamente dal db, invece che dall'array "allSubs"
				
				// Type 1 draws the target range with mode 1 and type 2 with mode 0. Any other type
				// has no range (0, 0), and the heart rate preference chooses mode 1 or 2.
				if (currentSubsession.getSubsessionType() == 1) {
					internalTachimeterShowHeartrate = true;
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 1);
					
				} else if (currentSubsession.getSubsessionType() == 2) {
					internalTachimeterShowHeartrate = false;
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 0);
					
				} else {
					// Imposto le opzioni per la visualizzazione del tachimetro interno...
					internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);					
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(0.0f, 0.0f, (internalTachimeterShowHeartrate==false)?(2):(1));
				}
				
				// Qui, invece, gestisco la grafica del tachimetro interno...
				setTachimeterAppearance();
				// Infine, setto il colore di background ed invalido il canvas del tachimetro
				tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
				tachimeterInternalTarget.invalidate();
			}
		});
	}


	@Override
	public void onLocationChanged(Location location) {
		// Required by TrackDataListener. This screen ignores the event.
		return;
	}


	@Override
	public void onLocationStateChanged(LocationState locationState) {
		return;
	}


	@Override
	public void onHeadingChanged(double heading) {
		return;
	}


	@Override
	public void onSegmentSplit(Location lastDiffLocation) {
		return;
	}


	@Override
	public void onSampledInSessionSample(Location loggableLocation) {
		return;
	}


	@Override
	public void onSampledOutSessionSample(Location loggableLocation) {
		return;
	}


	@Override
	public void onNewSessionSamplesDone() {
		return;
	}


	@Override
	public void clearSessionSamples() {
		return;
	}


	@Override
	public void onGpsFixChanged(boolean fix) {
		return;
	}


	@Override
	public boolean onMeasureUnitsChanged(int units) {
		return false;
	}


	@Override
	public boolean onReportSpeedChanged(boolean useGPSSpeed) {
		return false;
	}


	@Override
	public boolean onMinRecordingDistanceChanged(int sampleInterval) {
		return false;
	}
	
	
	/**
	 * Each tick runs every 28 ms and 37 ticks (counterSlice 0 to 36) make one count, so a count
	 * lasts about 1036 ms. A 10 second countdown therefore runs for about 10.4 s before
	 * startRecording.
	 */
	private void launchCountdownTask() {
    	
    	if (timeStartingTask == null) {
    		
    		timeStartingTask = new TimerTask() {
    			@Override
    			public void run() {
    				
    				// TimerTask runs on the Timer thread, so all view and counter work is posted
    				// to handlerTimer.
    				handlerTimer.post(new Runnable() {

						@Override
						public void run() {
							
							// All'inizio...
							if (counterSlice == 0) {
								if (counterCountdown >= 0) {
									// ...aggiorno il colore del tachimetro
									if (colorArray != null) {
										// colorArray must hold more entries than the starting
										// count. With 11 colours, count 10 uses index 0 and count
										// 0 uses index 10.
										color = getResources().getColor(colorArray[colorArray.length - counterCountdown-1]);
									} else {
										color = getResources().getColor(R.color.orangeBkg);
									}
									
									// ...Update the digits dimension
									numberDim = 28;
									
									// ... parlo
									if (counterCountdown <= 10 || counterCountdown%10==0) {
										if (counterCountdown != 0) {
											speakAnnouncement(Integer.toString(counterCountdown), true, true);
										} else {
											speakAnnouncement(getString(R.string.various_go), true, true);
										}
									}
								}
							}

							// Update the slice and the counter...
							if (counterSlice == 36) {
								counterSlice = 0;
								counterCountdown--;
							} else {
								counterSlice++;
							}
							
							// The isRecording check keeps startRecording from running again once
							// recording has begun. The task is cancelled and nulled first, so a
							// later launchCountdownTask can schedule a new one.
							if (counterCountdown < 0 && isRecording == false) {
								// ...se entro qui, fermo il counter...
								if (timeStartingTask != null) {
									timeStartingTask.cancel();
									timeStartingTask = null;
									isCountdown = false;
								}
								
								// ...e avvio la registrazione
								startRecording();
								
							} else if (counterCountdown >= 0) {
								// ...aggiungo alle dimensioni del digit il valore necessario
								numberDim+=2;
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0)
									tvCountdown.setText(String.valueOf(counterCountdown));
								else
									tvCountdown.setText(getString(R.string.various_go));
	
					        	tachimeterCountdown.updateTimer(counterSlice, color);
		
					        	tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
								
							}
						}
    				});
    			}
    		};
    	
    		// Runs at once with no delay. A second call while a countdown is active is ignored
    		// because the field is not null.
    		timer.schedule(timeStartingTask, 0, 28);
    	}
    }
	
	
	private void launchRecordingStopTask() {
    	
    	if (timeStoppingTask == null) {
    		
    		timeStoppingTask = new TimerTask() {
    			@Override
    			public void run() {
    				handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							
							// A second tap while recording confirms the stop. Without a second tap
							// the flashing expires.
							if (isSecondStop == true && isRecording == true) {
								// secondo tap sul btnRecStop, quindi confermato...
								
								Session stoppingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
								
								// Types 10 and 11 are scheduled sessions. They get a confirmation
								// dialog instead of an immediate stop.
								if (stoppingSession.getSessionType() == 10 || stoppingSession.getSessionType() == 11) {
									// Trattandosi di una sessione schedulata, lancia il dialog di conferma...
									Log.i(TAG, "Stop recording: CONFERMATO! Lancio il dialog per le schedulate...");
									
									if (timeStoppingTask != null) {
										showPrematureScheduledSessionStopDialog();
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}

								} else {
									// Trattandosi di una qualsiasi altra sessione, procede...
									Log.i(TAG, "Stop recording: CONFERMATO!");
									
									// Ferma il task...
									if (timeStoppingTask != null) {
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
									// ... e ferma la registrazione
									stopRecording();
								}
								
							} else {
								// Whole seconds flashed so far, since 250 ms go by per tick. The
								// window closes at counterStop 20, after about 5 s.
								long flashDuration = (counterStop*250L)/1000L;
								
								if (flashDuration >= 5) {
									Log.i(TAG, "Stop recording: ANNULLATO!");
									// circa 5000 millisecondi, torna come prima...
									isStopFlashing = false;
									isSecondStop = false;
									// Scheduled sessions (10, 11) unlock with mode 2, all other
									// sessions with mode 1.
									unlockScreen(((chosenSessionType != 10) && (chosenSessionType != 11) )?(1):(2));
									// ...visibilità dei button...
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									// ...e infine, ferma il task
									if (timeStoppingTask != null) {
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
								} else {								
									// Animo il button dello stop...
									if ((counterStop%2)==0) {
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
									} else {
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
									}						
									counterStop++;							
								}
							}
						}
    				});
    			}
    		};
    		// A 250 ms period is assumed by the flashDuration arithmetic above. Changing it
    		// changes the 5 s window.
    		timer.schedule(timeStoppingTask, 0, 250);
    	}
    }
	
	
	private void launchRecordingStayTask() {
    	
    	if (timeStayingTask == null) {
    		
    		timeStayingTask = new TimerTask() {
    			@Override
    			public void run() {
    				handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							
							// A confirmed stay stores subsession state 3 and clears both the stay
							// and jump flashing flags, so the jump flow is also reset.
							if (isSecondStay == true && isRecording == true) {
								// secondo tap sul btnStay, quindi confermato...
								if (timeStayingTask != null) {									
									// ...preparo l'avviamento...
									PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 3);
									// ...riporto il button allo stato iniziale, e cambio la visibilità dei button halt-jump
									btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_off);
									btnSpecJump.setVisibility(View.VISIBLE);
									btnSpecStop.setVisibility(View.VISIBLE);
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									isStayFlashing = false;
									isSecondStay = false;
									isJumpFlashing = false;
									isSecondJump = false;
									// fermo il task
									timeStayingTask.cancel();
									timeStayingTask = null;
								}
								
							} else {
								// Same 250 ms per tick arithmetic as the stop task: 20 ticks are
								// about 5 s.
								long flashDuration = (counterStay*250L)/1000L;
								
								if (flashDuration >= 5) {
									Log.i(TAG, "Stay recording: ANNULLATO!");
									// circa 5000 millisecondi, torna come prima...
									isStayFlashing = false;
									isSecondStay = false;
									// Stay is only offered during a recording, so it always
									// unlocks with mode 2.
									unlockScreen(2);
									// ...visibilità dei button...
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									// ...e infine, ferma il task
									if (timeStayingTask != null) {
										timeStayingTask.cancel();
										timeStayingTask = null;
									}
								} else {								
									// Animo il button...
									if ((counterStay%2)==0) {
										btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_light);
									} else {
										btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
									}
									counterStay++;
								}
							}
						}
    				});
    			}
    		};
    		timer.schedule(timeStayingTask, 0, 250);
    	}
    }
}
