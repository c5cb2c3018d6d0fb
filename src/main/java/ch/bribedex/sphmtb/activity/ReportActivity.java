/*
 * Shows the report for one session, either as a chart fragment or as an editable summary form, as
 * chosen by the WHERE extra, and then sends the user back to the screen named by the
 * SourceActivity extra. onCreate turns the extras into source flags, loads the stored session
 * values for the form, attaches the fragment and starts a TextToSpeech engine. When that engine is
 * ready, onInit speaks a summary for sessions coming from Main. saveSessionFields checks the form
 * against the stored values and writes any change; backActivity and the dialog fragments decide
 * whether to save, ask, or delete through discardSession. A phone-state listener and audio focus
 * control speech, and the listener is released in onDestroy.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.fragment.StaticChartFragment;
import ch.bribedex.sphmtb.fragment.StaticSummaryFragment;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Summary screen after each session.
 * It shows either a static graph or a summary of the session.
 * It also allows to insert some information about the ride and the way it felt.
 * Information is stored into the database.
 */

public class ReportActivity extends SherlockFragmentActivity implements
OnInitListener {

	/**
	 * Result codes returned by saveSessionFields and turned into toasts by backActivity and
	 * DialogSaveDiscard. OK is also returned when the screen is not SUMMARY, because nothing is
	 * saved then.
	 */
	static final int SESSION_SAVE_OK = 0;
	static final int SESSION_SAVE_KO_DUPLICATE_NAME = 1;
	static final int SESSION_SAVE_KO_INCOMPLETE = 2;
	static final int SESSION_SAVE_KO_WEIGHT_WRONG = 3;
	
	private static final String TAG = "SPH." + ReportActivity.class.getSimpleName();
	private Activity activity;

	// Activity members
	private long sessionId;
	/**
	 * onCreate sets at most one of these three source flags, from the SourceActivity extra
	 * (History, Main or PathCreate). backActivity tests them in that same order, and none is set
	 * when the intent carries no extras.
	 */
	private boolean storicosession = false; // If true, it's from history
	private boolean mainActivity = false; // If true, it's from main explore
	private boolean pathCreate = false; // If true, it's from path create
	private boolean inGps = false; // IF previous session was GPS, not indoor
	/**
	 * isPlaying and counter come from the History extras and are replaced by saved instance state
	 * on recreation. They are then passed on to MainHistoryActivity and CircuitLapsActivity.
	 * isFinishedChanging is only written by setPlaying and carried through instance state.
	 */
	private boolean isPlaying = false;
	private boolean isFinishedChanging = false;
	private int counter;
	private RelativeLayout layColorBar;
	private String where = null; // Where comes from: SUMMARY or GRAPH
	private StaticSummaryFragment fragmentSummary;
	/**
	 * Arguments for whichever fragment gets attached. GRAPH fills it only for History sessions,
	 * while SUMMARY always adds the session id and a source index.
	 */
	private Bundle fragmentBundle = null;
	private StaticChartFragment fragment;

	// Session summary and Path Create parameters
	private String namePre = null;
	/**
	 * Each *Pre field holds the value loaded from the database when the SUMMARY screen opens. The
	 * matching *Post field holds what saveSessionFields read from the form, and only a difference
	 * within some pair leads to a database update.
	 */
	private String namePost = null;
	/**
	 * pathName and pathPrivacy are only read from the PathCreate extras and handed back unchanged
	 * to PathCreateActivity in backActivity.
	 */
	private String pathName = "";
	private boolean pathPrivacy = false;
	private float weightBeforePre = 0f;
	private float weightBeforePost = 0f;
	private float weightAfterPre = 0f;
	private float weightAfterPost = 0f;
	private int groundPre = 0;
	private int groundPost = 0;
	private int weatherPre = 0;
	private int weatherPost = 0;
	private int effortRealPre = 0;
	private int effortRealPost = 0;
	private int privacyPre = Constants.PRIVACY_PUBLIC;
	private int privacyPost = Constants.PRIVACY_PUBLIC;

	/**
	 * 0 means weights are typed in kilograms and distances spoken in kilometres. Any other value
	 * makes saveSessionFields convert pounds and computeSummaryMsg convert to miles.
	 */
	private int measureUnits;

	// Database Access
	private TDTrainerProviderUtils tdtProviderUtils;

	// Announcement facilities
	private TextToSpeech tts;
	/**
	 * phoneStateListener clears this while the phone is not idle, and speakAnnouncement returns
	 * without speaking while it is false.
	 */
	private boolean isSpeechAllowed;
	private AudioManager audioManager;
	/**
	 * Filled in onCreate only for Main sessions of type 6, 10 or 11, and placed before the summary
	 * in onInit; for every other case it stays empty.
	 */
	private String queuedMessage = ""; // Additional optional message to append
	/**
	 * Gives back the audio focus requested in speakAnnouncement once an utterance ends. Both calls
	 * pass a null focus listener, and a return of 0 means the release was refused, which is only
	 * logged.
	 */
	private final OnUtteranceCompletedListener utteranceListener =
			new OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			if (audioManager.abandonAudioFocus(null) == 0) {
				Log.w(TAG, "Failed to relinquish audio focus.");
			}
		}
	};
	/**
	 * Any state other than idle, such as ringing or an active call, blocks speech and cuts off an
	 * announcement already playing.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			isSpeechAllowed = state == TelephonyManager.CALL_STATE_IDLE;

			// Immediately stop speech if a call/voip comes
			if (!isSpeechAllowed && (tts != null) && tts.isSpeaking()) {
				tts.stop();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report);

		this.activity = this;

		System.gc();

		// Read once here, so a change to the preference only takes effect when the activity is
		// created again.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);

		layColorBar = (RelativeLayout) activity.findViewById(R.id.aReport_colorIndicator);

		// Action Bar Layout
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Top left icon enabled
		
		// Retrieve previous activity
		Bundle extras = getIntent().getExtras();
		// Without extras, none of the flags, sessionId or where is set, so where stays null and no
		// fragment is attached.
		if (extras != null) {
			String from = extras.getString("SourceActivity");

			if (from.equals("History")) {
				// Coming from History
				storicosession = true;
				// Playback state, GPS flag and counter from the history screen, returned to
				// MainHistoryActivity on back.
				isPlaying = extras.getBoolean("PLAYING");
				inGps = extras.getBoolean("ISGPS");
				counter = extras.getInt("COUNTER");
				where = extras.getString("WHERE");
				sessionId = extras.getLong("ID");
				layColorBar.setBackgroundColor(getResources().getColor(R.color.blueBorder));
				getSupportActionBar().setTitle(R.string.title_activity_main_history);
			}
			else if (from.equals("Main")) {
				// Coming from MainActivity
				mainActivity = true;
				where = extras.getString("WHERE");
				sessionId = extras.getLong("ID");
				
				// Prepare voice announcement message (if any)
				if (extras.containsKey("TYPE") && extras.containsKey("RESULT")) {
					int sessionType = extras.getInt("TYPE");
					int challengeResult = extras.getInt("RESULT");
					
					switch(sessionType) {
					case 6: {
						queuedMessage = getString(R.string.voicemsg_challenge_completed);
						
						// Challenge outcome codes are 3 for winning, 1 for losing, 2 for drawing
						// and 999 for unknown. Any other value keeps only the completion sentence,
						// with no trailing space.
						if (challengeResult == 3) {
							queuedMessage += " " + getString(R.string.voice_template_add_challenge_winning_short);
						} else if (challengeResult == 1) {
							queuedMessage += " " + getString(R.string.voice_template_add_challenge_losing_short);
						} else if (challengeResult == 2) {
							queuedMessage += " " + getString(R.string.voice_template_add_challenge_drawing_short);
						} else if (challengeResult == 999) {
							queuedMessage += " " + getString(R.string.voice_template_add_challenge_unknown_short);
						}
						
						break;
					}
					case 10: {
						queuedMessage = getString(R.string.voicemsg_sched_session_completed);
						
						break;
					}
					// Type 11 also announces the next planned session of the same training, or
					// that the table is complete. This reads the database synchronously while
					// onCreate runs.
					case 11: {
						queuedMessage = getString(R.string.voicemsg_sched_session_completed)
								+ " " + retrieveNextScheduledAutoSessionInfo(sessionId);
						
						break;
					}
					}
				}
			}
			else if (from.equals("PathCreate")) {
				// Coming from PathCreateActivity
				sessionId =	extras.getLong("ID");
				where = extras.getString("WHERE");
				pathName = extras.getString("PathName");
				pathPrivacy = extras.getBoolean("PathPrivacy");
				pathCreate = true;
				layColorBar.setBackgroundColor(getResources().getColor(R.color.greenBorder));
				getSupportActionBar().setTitle(R.string.title_activity_path_create);
			}
		}

		// Create speech engine.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The engine starts asynchronously and later calls onInit on this activity, which is when
		// the summary is spoken.
		tts = new TextToSpeech(this, this);
		isSpeechAllowed = true;
		// Speech starts out allowed, and the call-state listener turns it off as soon as a call is
		// reported.
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Restored after the extras are read, so after a rotation the saved values override the
		// PLAYING and COUNTER extras of the intent.
		if (savedInstanceState != null) {
			isPlaying = savedInstanceState.getBoolean("IsPlayingRotated");
			isFinishedChanging = savedInstanceState.getBoolean("IsFinishedPlayingRotated");
			counter = savedInstanceState.getInt("CounterTimerRotated");
		}

		if (where != null) {
			if (where.equals("GRAPH")) {
				// Details/Graph screen
				FragmentManager fm;
				FragmentTransaction ft;

				fm = getSupportFragmentManager();
				// After recreation the FragmentManager may already hold a restored fragment in the
				// container. A new chart fragment is added by a transaction only when the
				// container is empty.
				fragment = (StaticChartFragment) fm.findFragmentById(R.id.activity_report_pager);
				fragmentBundle = new Bundle();
				if (storicosession) {
					fragmentBundle.putString("index", "StoricoSessioni");
					fragmentBundle.putLong("id", sessionId);
					fragmentBundle.putBoolean("PLAYING", isPlaying);
				}

				if (fragment == null) {
					ft = fm.beginTransaction();
					fragment = (StaticChartFragment) Fragment.instantiate(activity,
							StaticChartFragment.class.getName(), fragmentBundle);
					ft.add(R.id.activity_report_pager, fragment);
					ft.commit();
				}
				else {
					// When a restored fragment is present, no transaction runs and the field just
					// receives a new instance built from the same bundle, which is not attached.
					fragment = (StaticChartFragment) Fragment.instantiate(activity,
							StaticChartFragment.class.getName(), fragmentBundle);
				}
			}
			else if (where.equals("SUMMARY")) {
				// User semplified data entry screen

				Session session = tdtProviderUtils.getSession(sessionId);
				// Snapshot of the stored values, which saveSessionFields compares with the form to
				// decide whether to write. A session must exist for sessionId here.
				namePre = session.getSessionName();
				weightBeforePre = session.getWeightBefore();
				weightAfterPre = session.getWeightAfter();
				groundPre = session.getGroundType();
				weatherPre = session.getWeatherType();
				effortRealPre = session.getEffortReal();
				privacyPre = session.getPrivacy();

				FragmentManager fm;
				FragmentTransaction ft;

				fm = getSupportFragmentManager();
				// Same restore check as the GRAPH branch, applied to the summary form fragment.
				fragmentSummary = (StaticSummaryFragment) fm.findFragmentById(R.id.activity_report_pager);
				fragmentBundle = new Bundle();
				if (storicosession) {
					fragmentBundle.putString("index", "StoricoSessioni");
				}
				else if (mainActivity) {
					fragmentBundle.putString("index", "MainActivity");
				}
				else if (pathCreate) {
					fragmentBundle.putString("index", "PathCreate");
				}
				// The id is passed for every source, unlike the GRAPH bundle, which only gets it
				// for History.
				fragmentBundle.putLong("id", sessionId);

				if (fragmentSummary == null) {
					ft = fm.beginTransaction();
					fragmentSummary = (StaticSummaryFragment) Fragment.instantiate(activity,
							StaticSummaryFragment.class.getName(), fragmentBundle);
					ft.add(R.id.activity_report_pager, fragmentSummary);
					ft.commit();
				}
				else {
					fragmentSummary = (StaticSummaryFragment) Fragment.instantiate(activity,
							StaticSummaryFragment.class.getName(), fragmentBundle);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate after the extras, so these values win on recreation.
		outState.putInt("CounterTimerRotated", counter);
		outState.putBoolean("IsPlayingRotated", isPlaying);
		outState.putBoolean("IsFinishedPlayingRotated", isFinishedChanging);
	}

	@Override
	public void onBackPressed(){
		// Back never simply finishes. backActivity decides whether to save in place, ask through a
		// dialog, or return to path creation.
		backActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The call listener is unregistered with LISTEN_NONE before TextToSpeech is shut down, so
		// it no longer reaches the engine afterwards.
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		super.onDestroy();
	}

	public void chooseSaveDiscardAndExitFromReport() {
		// Create and show the dialog.
		FragmentManager fm = getSupportFragmentManager();
		// Any dialog already shown under the "dialog" tag is removed in this same transaction, so
		// only one of these prompts is visible at a time. Adding to the back stack lets Back close
		// it.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogSaveDiscard dialogSaveOrDiscard = new DialogSaveDiscard();
		// passData reads the session type synchronously, so it has to run before show.
		dialogSaveOrDiscard.passData(sessionId, tdtProviderUtils);
		dialogSaveOrDiscard.show(ft, "dialog");
	}

	/**
	 * Save-or-discard prompt for sessions coming from Main. Saving calls saveSessionFields(true),
	 * which on success opens MainActivity and finishes the activity.
	 */
	public static class DialogSaveDiscard extends DialogFragment {
		boolean isSavingSessionScheduled = false;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				isSavingSessionScheduled = savedInstanceState.getBoolean("isSavingSessionScheduled");
			}
			AlertDialog.Builder deletDialog = new AlertDialog.Builder(
					getActivity());
			deletDialog.setTitle(R.string.delete_dialog_session_title);
			deletDialog.setMessage(R.string.delete_dialog_session_message);
			deletDialog.setPositiveButton(
					getResources().getText(R.string.various_save),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// On success the form is already saved and MainActivity started; each
							// failure code shows its own toast instead.
							final int result = ((ReportActivity) getActivity()).saveSessionFields(true);
							switch (result) {
							case SESSION_SAVE_OK:
								dialog.dismiss();
								
								break;
							case SESSION_SAVE_KO_DUPLICATE_NAME:
								Toast.makeText(((ReportActivity) getActivity()), R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
								break;
							case SESSION_SAVE_KO_INCOMPLETE:
								Toast.makeText(((ReportActivity) getActivity()), R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
								break;
							case SESSION_SAVE_KO_WEIGHT_WRONG:
								Toast.makeText(((ReportActivity) getActivity()), R.string.various_wrong_entry, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					});
			
			// Discarding is not allowed for scheduled sessions.
			if (!isSavingSessionScheduled) {
				deletDialog.setNegativeButton(
						getResources().getText(R.string.various_discard),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								((ReportActivity) getActivity()).discardSession();
								dialog.dismiss();
							}
						});
			}
			
			return deletDialog.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("isSavingSessionScheduled", isSavingSessionScheduled);
		}
		
		/**
		 * Must be called before show, because onCreateDialog reads isSavingSessionScheduled. A
		 * dialog recreated by the system takes the flag back from its saved state.
		 */
		public void passData(long sessionId, TDTrainerProviderUtils tdtProviderUtils) {
			// Types 10 and 11 count as scheduled, the same types for which onCreate prepares
			// scheduled-session announcements. A scheduled session gets no discard button.
			Session savingSession = tdtProviderUtils.getSession(sessionId);
			isSavingSessionScheduled = ((savingSession.getSessionType() == 11)
					|| (savingSession.getSessionType() == 10));
		}
	}

	/**
	 * Confirmation shown by directlyDiscardAndExitFromReport. Confirming deletes the session and
	 * returns to MainActivity, while cancelling only closes the prompt.
	 */
	public static class DialogConfirmDiscard extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder deletDialog = new AlertDialog.Builder(
					getActivity());
			deletDialog.setTitle(R.string.delete_dialog_session_title);
			deletDialog
			.setMessage(R.string.delete_dialog_session_discard_message);
			deletDialog.setPositiveButton(
					getResources().getText(R.string.various_discard),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((ReportActivity) getActivity())
							.discardSession();
						}
					});
			deletDialog.setNegativeButton(
					getResources().getText(R.string.various_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			return deletDialog.create();
		}
	}

	/**
	 * Uses the same "dialog" tag as chooseSaveDiscardAndExitFromReport, so showing one replaces
	 * the other.
	 */
	public void directlyDiscardAndExitFromReport() {
		// Create and show the dialog.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogConfirmDiscard dialogConfirmDiscard = new ReportActivity.DialogConfirmDiscard();
		dialogConfirmDiscard.show(ft, "dialog");
	}

	public void directlySaveAndExitFromReport() {
		// Goes to MainActivity only when saving succeeds; the returned code is not acted on here.
		saveSessionFields(true);
	}

	public void backActivity() {
		// History saves in place and, on success, returns to the history screen with the playback
		// state. Main asks through a dialog. PathCreate returns to path creation without saving
		// the form.
		if (storicosession) {
			// Save when user presses back button
			final int result = saveSessionFields(false);
			switch (result) {
			case SESSION_SAVE_OK:
				Intent intent = new Intent(activity, MainHistoryActivity.class);
				intent.putExtra("ID", sessionId);
				intent.putExtra("FROM", "CHART");
				intent.putExtra("ISGPS", inGps);
				intent.putExtra("COUNTER", counter);
				intent.putExtra("PLAYING", isPlaying);
				activity.startActivity(intent);
				activity.finish();
				break;
			case SESSION_SAVE_KO_DUPLICATE_NAME:
				Toast.makeText(this, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
				break;
			case SESSION_SAVE_KO_INCOMPLETE:
				Toast.makeText(this, R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
				break;
			case SESSION_SAVE_KO_WEIGHT_WRONG:
				Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_SHORT).show();
				break;
			}
		}
		else if (mainActivity) {
			chooseSaveDiscardAndExitFromReport();
		}
		else if (pathCreate) {
			// Hands back the path name and privacy received in onCreate, so the path creation
			// screen can continue with them.
			Intent intent = new Intent(activity, PathCreateActivity.class);
			intent.putExtra("ID", sessionId);
			intent.putExtra("PathName", pathName);
			intent.putExtra("PathPrivacy", pathPrivacy);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Checks run in order: name, weight before, weight after, then the three choice groups. The
	 * first failure code is returned and nothing is written until every check passes. For GRAPH it
	 * returns SESSION_SAVE_OK without touching the database or navigating.
	 */
	final int saveSessionFields(final boolean returnToMain) {
		if (where.equals("SUMMARY")) {
			// Access session from database.
			Session session = tdtProviderUtils.getSession(sessionId);

			// Retrieve current values from fragment.
			final EditText txtSessionName = 
					(EditText) findViewById(R.id.frgStaticSummary_eTxtSessionName);
			final String sessionName = txtSessionName.getText().toString();
			if (sessionName.isEmpty()) {
				// An empty name is replaced by the session's real start time formatted by
				// StringUtils. getStartReal is multiplied by 1000 to give the milliseconds that
				// the formatter receives.
				namePost = StringUtils.formatTimestampAsDMYHMS(session.getStartReal() * 1000L);
			} else {
				namePost = sessionName;
			}
			// Check in DB for uniqueness, but only if name is changed!!
			if (!namePre.equals(namePost)) {
				// Keeping the stored name never counts as a duplicate of itself, because the
				// lookup only runs for a changed name.
				if (tdtProviderUtils.checkSessionNameForDuplicates(namePost)) {
					return SESSION_SAVE_KO_DUPLICATE_NAME;
				}
			}

			final EditText txtWeightBefore = 
					(EditText) findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore);
			final String weightBefore = txtWeightBefore.getText().toString();
			// An empty field stores 0, meaning no weight was given; an entered value of 0 also
			// passes the range check below.
			if (weightBefore.isEmpty()) {
				weightBeforePost = 0f;
			} else {
				try {
					// With measureUnits 0 the text is taken as kilograms; otherwise it is read as
					// pounds and converted.
					if (measureUnits == 0) {
						weightBeforePost = Float.parseFloat(weightBefore);
					}
					else {
						// Pounds to kilograms
						weightBeforePost = Float.parseFloat(weightBefore) * 0.45359236f;
					}
				} catch (NumberFormatException e) {
					return SESSION_SAVE_KO_WEIGHT_WRONG;
				}
				
				// Accepted values are 40 to 200 kg after conversion, or exactly 0. For example,
				// 150 lb gives 68.04 kg and passes, 80 lb gives 36.29 kg and is rejected, and so
				// is 450 lb at 204.12 kg. Negative values fall below 40 and are rejected too.
				if (weightBeforePost > 200f
						|| (weightBeforePost < 40f && weightBeforePost != 0f)) {
					return SESSION_SAVE_KO_WEIGHT_WRONG;
				}
			}

			final EditText txtWeightAfter = 
					(EditText) findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter);
			final String weightAfter = txtWeightAfter.getText().toString();
			if (weightAfter.isEmpty()) {
				weightAfterPost = 0f;
			} else {
				try {
					if (measureUnits == 0) {
						weightAfterPost = Float.parseFloat(weightAfter);
					}
					else {
						// Pounds to kilograms
						weightAfterPost = Float.parseFloat(weightAfter) * 0.45359236f;
					}
				} catch (NumberFormatException e) {
					return SESSION_SAVE_KO_WEIGHT_WRONG;
				}
				
				// Same parsing, conversion and range rules as the weight before, checked on their
				// own.
				if (weightAfterPost > 200f
						|| (weightAfterPost < 40f && weightAfterPost != 0f)) {
					return SESSION_SAVE_KO_WEIGHT_WRONG;
				}
			}

			// Each helper returns the code of the checked radio button, or its own default when
			// none is checked.
			weatherPost = retrieveCurrentWeather();
			groundPost = retrieveCurrentGround();
			effortRealPost = retrieveCurrentEffort();
			
			if (effortRealPost == 0
					|| weatherPost == 0
					|| groundPost == 0) {
				return SESSION_SAVE_KO_INCOMPLETE;
			}

			final CheckBox cbShare = (CheckBox) findViewById(R.id.frgStaticSummary_cbShare);
			// A checked share box means public and an unchecked one private, whatever the stored
			// value was.
			privacyPost = cbShare.isChecked() ? Constants.PRIVACY_PUBLIC
					: Constants.PRIVACY_PRIVATE;

			// If there has been a change in the fields, update the database.
			if (!namePost.equals(namePre) || weightBeforePost != weightBeforePre
					|| weightAfterPost != weightAfterPre || groundPost != groundPre
					|| weatherPost != weatherPre || effortRealPost != effortRealPre
					|| privacyPost != privacyPre) {
				// Update the session fields.
				session.setSessionName(namePost);
				session.setWeightBefore(weightBeforePost);
				session.setWeightAfter(weightAfterPost);
				session.setEffortReal(effortRealPost);
				session.setGroundType(groundPost);
				session.setWeatherType(weatherPost);
				session.setPrivacy(privacyPost);
				
				// Update session into database.
				session.setSyncTime(-1);
				tdtProviderUtils.updateSession(session);
			}
			// Runs whether or not anything changed, for the session loaded at the start of this
			// method.
			SyncUtils.downloadSessionPreviewIfNeeded(activity, session.getId());

			// Navigation happens only after a successful save; every failure code has already
			// returned and leaves the user on the form.
			if (returnToMain) {
				Intent intent = new Intent(activity, MainActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		
		// Data saved.
		return SESSION_SAVE_OK;
	}
	
	final void discardSession() {
		// Delete the session from DB.
		tdtProviderUtils.markForDeleteSession(sessionId);
		tdtProviderUtils.executeDeleteSession(sessionId);
		
		final Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	private int retrieveCurrentWeather() {
		final RadioButton rbWeatherSunny =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherSunny);
		final RadioButton rbWeatherVariable =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherVariable);
		final RadioButton rbWeatherCloudy =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherCloudy);
		final RadioButton rbWeatherRainy =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherRainy);
		final RadioButton rbWeatherStormy =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherStormy);
		final RadioButton rbWeatherFoggy =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherFoggy);
		final RadioButton rbWeatherSnowy =
				(RadioButton) findViewById(R.id.frgStaticSummary_weatherSnowy);

		// Buttons are tested in order and the first checked one wins. With none checked the result
		// is 2, the same code as the variable button.
		int choice = 2;
			if (rbWeatherSunny.isChecked()) {
				choice = 1;
			} else if (rbWeatherVariable
					.isChecked()) {
				choice = 2;
			} else if (rbWeatherCloudy.isChecked()) {
				choice = 3;
			} else if (rbWeatherRainy.isChecked()) {
				choice = 4;
			} else if (rbWeatherStormy.isChecked()) {
				choice = 5;
			} else if (rbWeatherFoggy.isChecked()) {
				choice = 6;
			} else if (rbWeatherSnowy.isChecked()) {
				choice = 7;
			}
		return choice;
	}

	private int retrieveCurrentGround() {
		final RadioButton rbGroundRoad =
				(RadioButton) findViewById(R.id.frgStaticSummary_groundRoad);
		final RadioButton rbGroundGravel =
				(RadioButton) findViewById(R.id.frgStaticSummary_groundGravel);
		final RadioButton rbGroundMixed =
				(RadioButton) findViewById(R.id.frgStaticSummary_groundMixed);

		// Mixed and no selection both give 1, road gives 2 and gravel 3, so the codes do not
		// follow the order of the buttons.
		int choice = 1;

		if (rbGroundRoad.isChecked()) {
			choice = 2;
		} else if (rbGroundGravel.isChecked()) {
			choice = 3;
		} else if (rbGroundMixed.isChecked()) {
			choice = 1;
		}
		return choice;
	}

	private int retrieveCurrentEffort() {
		final RadioButton rbEffortVeryLow =
				(RadioButton) findViewById(R.id.frgStaticSummary_effortVeryLow);
		final RadioButton rbEffortLow =
				(RadioButton) findViewById(R.id.frgStaticSummary_effortLow);
		final RadioButton rbEffortMedium =
				(RadioButton) findViewById(R.id.frgStaticSummary_effortMedium);
		final RadioButton rbEffortHigh =
				(RadioButton) findViewById(R.id.frgStaticSummary_effortHigh);
		final RadioButton rbEffortVeryHigh =
				(RadioButton) findViewById(R.id.frgStaticSummary_effortVeryHigh);

		// Codes 1 to 5 follow the buttons from very low to very high, and no selection gives 3,
		// the medium code.
		int choice = 3;

		if (rbEffortVeryLow.isChecked()) {
			choice = 1;
		} else if (rbEffortLow.isChecked()) {
			choice = 2;
		} else if (rbEffortMedium.isChecked()) {
			choice = 3;
		} else if (rbEffortHigh.isChecked()) {
			choice = 4;
		} else if (rbEffortVeryHigh.isChecked()) {
			choice = 5;
		}

		return choice;
	}

	/**
	 * Builds the spoken follow-up for scheduled type 11. It returns empty text when the session or
	 * its list is missing, a "table complete" text when the list is empty, and otherwise the day
	 * and month of the first listed session.
	 */
	private String retrieveNextScheduledAutoSessionInfo(long sessionId) {
		final Session session = tdtProviderUtils.getSession(sessionId);
		
		final String announcement;
		if (session == null) {
			announcement = "";
		} else {
			// Sessions of the same training, ordered by start_scheduled; the first element is
			// taken as the next one.
			final List<Session> plannedSessionList = tdtProviderUtils.getSessionsByTrainingId(
					session.getTrainingId(),
					"start_scheduled",
					true);
			if (plannedSessionList == null) {
				announcement = "";
			} else {
				if (plannedSessionList.size() > 0) {
					final long startSchedule = plannedSessionList.get(0).getStartScheduled();
					
					// Convert long timestamp into "nice" date string
					final Calendar sessionCal = Calendar.getInstance();
					// start_scheduled is treated as seconds. Multiplying by 1000d and rounding
					// gives milliseconds for a Calendar in the device's default time zone.
					sessionCal.setTimeInMillis(Math.round(startSchedule * 1000d));
					
					// Calendar.MONTH starts at 0, so adding 1 gives 1 for January up to 12 for
					// December. months_array is indexed with that value, so it needs at least 13
					// entries, with index 0 unused here.
					final int month = sessionCal.get(Calendar.MONTH) + 1;
					final int day = sessionCal.get(Calendar.DAY_OF_MONTH);
					final String[] monthsList = getResources().getStringArray(R.array.months_array);
					final String dateString = monthsList[month];
					
					announcement = getString(R.string.calendar_audio_next_session, day, dateString);
				} else {
					announcement = getString(R.string.calendar_audio_table_complete);
				}
			}
		}
		
		return announcement;
	}
	
	/**
	 * Accessors for the counter and playback state, which the activity keeps across rotation and
	 * forwards on navigation.
	 */
	public int getCounter() {
		return counter;
	}

	public void setCounter(int count) {
		this.counter = count;
	}

	public boolean isPlaying() {
		return this.isPlaying;
	}

	/**
	 * Sets both flags together. isFinishedChanging has no getter here and is only kept in
	 * onSaveInstanceState.
	 */
	public void setPlaying(boolean isPlay, boolean isFinish) {
		this.isPlaying = isPlay;
		this.isFinishedChanging = isFinish;
	}

	@Override
	public void onInit(int status) {
		// Called once the engine started in onCreate is ready. On failure nothing is spoken and
		// the summary is not tried again.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;

			// Falls back to English when the UI locale lacks voice data or is not supported.
			int languageAvailability = tts.isLanguageAvailable(locale);
			if (languageAvailability == TextToSpeech.LANG_MISSING_DATA
					|| languageAvailability == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
			tts.setSpeechRate(Constants.TEXT_TO_SPEECH_RATE); // a bit quicker, stylish
			// The completion listener gives back the audio focus taken in speakAnnouncement.
			tts.setOnUtteranceCompletedListener(utteranceListener);
			Log.d(TAG, "TTS initialization complete!");

			// Say stats when everything is ready
			if (mainActivity) {
				// Enqueue additional message only if present
				if (!queuedMessage.isEmpty()) {
					// Only sessions from Main are announced. Any queued challenge or schedule text
					// comes first, followed by a space.
					speakAnnouncement(queuedMessage + " " + computeSummaryMsg());
				} else {
					speakAnnouncement(computeSummaryMsg());
				}
			}
		} else {
			Log.e(TAG, "TTS initialization failed!");
		}
	}

	public void speakAnnouncement(String announcement) {
		// Skip all if voice frequency is zero.
		if (PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) == 0) {
			return;
		}

		if (!isSpeechAllowed) {
			Log.i(TAG, "Speech is not allowed at this time.");
			return;
		}

		// Speak the specified text.
		int result = audioManager.requestAudioFocus(null,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		// A refused focus request is only logged, and speech still goes ahead.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Log.w(TAG, "Failed to request audio focus.");
		}
		// The completion listener is only called for utterances that carry an id; the value itself
		// is never checked.
		final HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
		SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"not_used");
		// QUEUE_FLUSH drops anything still queued, so a new announcement replaces one that has not
		// finished.
		tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, SPEECH_PARAMS);
	}

	/**
	 * Builds the distance, total time and speed-or-pace text from the stored session. For a zero
	 * distance it returns an empty string, which is still passed on to speakAnnouncement.
	 */
	public String computeSummaryMsg() {
		final Session session = tdtProviderUtils.getSession(sessionId);
		boolean isReportingSpeed = PrefUtils.getBoolean(activity,
				R.string.report_speed_key, true);

		// The 0.001 and 3.6 factors treat stored distance as metres and average speed as metres
		// per second. For example, 15000 m and 5 m/s give 15 km and 18 km/h.
		double totalDistanceKm = session.getDistanceTot() * 0.001;
		double speedKmH = session.getSpeedAvg() * 3.6;

		String announcement;
		if (totalDistanceKm == 0) {
			// Nothing to report if the user hasn't moved anywhere.
			announcement = "";
		} else {
			double totalDistance;
			if (measureUnits == 0) {
				totalDistance = totalDistanceKm;
			} else {
				// Non-metric units convert both values to miles: 15 km becomes about 9.32 mi and
				// 18 km/h about 11.18 mph. speedKmH keeps its name but then holds miles per hour.
				totalDistance = totalDistanceKm * 0.621371192;
				speedKmH *= 0.621371192237334;
			}

			// Prepare speed or pace announcement information
			String speedOrPaceAnnouncement;
			if (isReportingSpeed) {
				int speedPlural = measureUnits == 0 ? R.plurals.voiceSpeedKilometersPerHour
						: R.plurals.voiceSpeedMilesPerHour;
				speedOrPaceAnnouncement = (getResources()
						.getQuantityString(speedPlural,
								NumericUtils.getQuantityCount(speedKmH),
								speedKmH));
			} else {
				double pace = 0;
				// Pace is the inverse of speed, in hours per unit. A zero speed leaves pace at 0
				// rather than dividing by zero.
				if (speedKmH != 0) {
					pace = 1d / speedKmH;
				}
				// 3.6E06 × pace × 0.001 equals 3600 × pace, which is seconds per unit. For
				// example, 20 km/h gives 0.05 h/km and 180.
				speedOrPaceAnnouncement = getString(
						measureUnits == 0 ? R.string.voice_pace_per_kilometer
								: R.string.voice_pace_per_mile,
								NumericUtils.getTimeAnnouncement(activity, (long) (3.6E06 * pace * 0.001)));
			}

			// Place together all parts of announcement template
			String distanceOrSpeedAnnouncement;
			int distancePlural = measureUnits == 0 ? R.plurals.voiceTotalDistanceKilometers
					: R.plurals.voiceTotalDistanceMiles;
			distanceOrSpeedAnnouncement = (getResources()
					.getQuantityString(distancePlural,
							NumericUtils.getQuantityCount(totalDistance),
							totalDistance));
			// Total time is passed on as stored, without any unit conversion.
			String timeAnnouncement = NumericUtils.getTimeAnnouncement(activity, session.getTimeTot());
			// After formatting, every comma in the result, including any in the template text, is
			// replaced by the spoken decimal separator string, since locale formatting may write
			// decimals with a comma.
			announcement = getString(R.string.voice_template,
					distanceOrSpeedAnnouncement,
					timeAnnouncement,
					speedOrPaceAnnouncement);

			// Replace all commas with the spoken decimal separator
			announcement = announcement.replaceAll(",",
					getString(R.string.voice_decimal_separator));
		}

		return announcement;
	}

	/**
	 * Used with LISTEN_CALL_STATE in onCreate and LISTEN_NONE in onDestroy. When no telephony
	 * service exists, registration is simply skipped.
	 */
	protected void listenToPhoneState(final PhoneStateListener listener, int events) {
		final TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			telephony.listen(listener, events);
		}
	}

	public void onClickShowLaps(View v) {
		// The lap list is read on the UI thread. An empty list shows a toast and stays on this
		// screen.
		final List<CircuitLap> circuitLapList = tdtProviderUtils.getCircuitLapsBySessionID(sessionId);
		
		// Open Circuit Lap Details activity.
		// Only if there's some info to be shown.
		if (circuitLapList.size() > 0) {
			// Leaving for the laps screen finishes this activity without saving the form, and
			// passes along the GPS flag and playback state.
			Intent intent = new Intent(activity, CircuitLapsActivity.class);
			intent.putExtra("SessionId", sessionId);
			intent.putExtra("ISGPS", inGps);
			intent.putExtra("PLAYING", isPlaying);
			intent.putExtra("COUNTER", counter);
			activity.startActivity(intent);
			activity.finish();
		} else Toast.makeText(activity, R.string.circuit_laps_incomplete, Toast.LENGTH_SHORT).show();
	}
	
}
