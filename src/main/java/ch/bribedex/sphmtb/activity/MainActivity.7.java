package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.SoundManager;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.sensor.SensorManagerFactory;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
        SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    /**
     * The tag is the "SPH." prefix plus the simple class name, which lets log filtering select
     * this app's entries.
     */
    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
    /**
     * Used as the context for preferences, string formatting and the temporary sensor manager.
     */
    private Activity activity;
    /**
     * Queried for the recording service, which is null when not bound.
     */
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    // Reference to the temporary sensor manager (i.e. not linked with the
    // recording service).
    private TDSensorManager tempSensorManager;
    // An instance of TextToSpeech.
    private TextToSpeech tts;
    /**
     * Values 0 and below, and -1 in particular, change the menu icons in onCreateOptionsMenu.
     */
    private int accountLevel;
    /**
     * Used to look up subsessions when building announcements; it must be set before any
     * subsession event arrives.
     */
    private TDTrainerProviderUtils tdtrainerProviderUtils;

    /**
     * Forwards an event from the service to the Speech engine while also
     * updating the displayed message on the screen.
     * 
     * @param messageId
     * @param param1
     * @param param2
     * @param param3
     */
    private void propagateVoiceAnnouncement(int messageId, int param1, int param2, long param3) {

        // Local sound manager
        SoundManager sm = new SoundManager();

        // Both texts stay empty for branches that don't set them.
        String screenMessage = "";
        String voiceAnnouncement = "";

        // Message ids with no case here, for example 4 and 5, do nothing. For each case the shown
        // code decides whether there is a toast, speech, a tone or arrows.
        switch (messageId) {

        // Distance checkpoints
        case 1:

            // param1 selects the checkpoint: 0 to 4 map to 25, 50, 75, 95 and 100. Any other value
            // shows and speaks nothing.
            switch (param1) {

            // Shows (screen and voice) that the distance checkpoint_25 is achieved
            case 0:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;      
                
            case 2:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_75);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_95);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_100);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;           

            default:
                break;
            }
            break;

        // Time checkpoints
        case 2:

            // Same mapping as the distance checkpoints: param1 0 to 4 map to 25, 50, 75, 95 and
            // 100, and anything else is ignored.
            switch (param1) {
            
            // Shows (screen and voice) that the time checkpoint_25 is achieved
            case 0:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 2:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_75);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_95);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_100);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            default:
                break;
            }
            break;

        // Shows (screen and voice) that a calory checkpoint is achieved
        case 3:

            // Same mapping again for calories: param1 0 to 4 map to 25, 50, 75, 95 and 100, and
            // anything else is ignored.
            switch (param1) {
            
            case 0:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 2:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_75);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_95);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_100);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;

            default:
                break;

            }
            break;

        // Shows (screen) and voice announcement that a subsession was
        // completed plus gives some details on the subsession
        case 6:
            screenMessage = getString(R.string.screenmsg_subsession_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // Passing false selects the "completed" templates. Here param1 and param2 are the
            // subsession position and total, and param3 is the subsession looked up.
            voiceAnnouncement = createSubsessionCompletedAnnouncement(false, param1, param2, param3);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Shows (screen) that the scheduled session was completed.
        case 7:

            // This event is screen-only; voiceAnnouncement stays empty and nothing is spoken.
            screenMessage = getString(R.string.screenmsg_sched_session_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            break;

        // Shows (screen) and voice announcement that the a circuit lap was
        // completed
        case 8:
            screenMessage = getString(R.string.screenmsg_circuit_lap_done);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // The lap template takes two integers, param1 and param2, in that order.
            voiceAnnouncement = activity
                    .getString(R.string.voicemsg_circuit_lap_done, param1, param2);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Shows (screen) and voice announcement that the all circuit laps we're
        // completed
        case 9:
            screenMessage = getString(R.string.screenmsg_circuit_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            voiceAnnouncement = getString(R.string.voicemsg_circuit_completed);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'no data' message and plays a tone unless the TTS engine
        // is speaking
        case 10:

            screenMessage = getString(R.string.screenmsg_subsess_no_hr);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // The tone is skipped while the TTS engine is speaking so it never plays over a spoken
            // announcement. Here and in the other tone cases tts must already be non-null.
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'minimum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 11:

            // The arrow and the tone do not depend on the popup preference; only the toast does.
            // The preference defaults to true when it is unset.
            showSubsessionArrowsInTachymeter(true, true);
            boolean showBehavior = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);
            if (showBehavior){
	            screenMessage = getString(R.string.screenmsg_subsess_min_hr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking()){
               sm.playTone(600, param1);
            }
            break;

        // Writes a 'maximum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 12:

            // The second argument is false for the maximum cases (12, 14) and true for the minimum
            // cases (11, 13).
            showSubsessionArrowsInTachymeter(true, false);
            boolean showBehavior1 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior1){
                screenMessage = getString(R.string.screenmsg_subsess_max_hr_exceeded);
			    showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        // Writes a 'minimum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 13:

            showSubsessionArrowsInTachymeter(true, true);
            boolean showBehavior11 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior11){
	            screenMessage = getString(R.string.screenmsg_subsess_min_pwr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'maximum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 14:

            showSubsessionArrowsInTachymeter(true, false);
            boolean showBehavior12 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior12){
	            screenMessage = getString(R.string.screenmsg_subsess_max_pwr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        // Shows a 'challenge completed' message (also mentions the status of the
        // challenge, i.e. winning, losing in case of a challenge)
        case 15:

            // Screen message
            screenMessage = getString(R.string.screenmsg_challenge_completed);
            
            // In case of a challenge, attach also the challenge winner and loser
            if (param1 == 3)
            {
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_winning_short);
            }else if (param1 == 1){
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_losing_short);
            }else if (param1 == 2){
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_drawing_short);
            }                        
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            break;

        // Writes a 'GPS coupled' message
        case 16:
            screenMessage = getString(R.string.screenmsg_gps_coupled);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            voiceAnnouncement = getString(R.string.voicemsg_gps_coupled);
            speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'threshold speed under' message
        case 17:

            screenMessage = getString(R.string.screenmsg_threshold_speed_under);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'threshold speed over' message
        case 18:

            screenMessage = getString(R.string.screenmsg_threshold_speed_over);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        case 19:

            // Shows (voice announcement) that the first subsession is
            // started plus gives some details on it (e.g. assigned HR range)
            voiceAnnouncement = createSubsessionCompletedAnnouncement(true, param1, param2, param3);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'Low battery' message warning the user that the battery is
        // low
        case 20:

            screenMessage = getString(R.string.screenmsg_low_battery);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            voiceAnnouncement = getString(R.string.voicemsg_low_battery);
            speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes an 'Application abandoned' message warning the user that a
        // partial session was saved
		case 21:

			// Warning message
			screenMessage = getString(R.string.screenmsg_app_abandoned_partial);
			showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

			// Voice message
			voiceAnnouncement = 
					getString(R.string.voicemsg_app_abandoned_partial);
			this.speakAnnouncement(voiceAnnouncement, false, true);		
			break;

		// Writes an 'Application will be closed' message warning the user that the application
		// is closing
		case 22:

			// Warning message
			screenMessage = getString(R.string.screenmsg_app_abandoned_closing);          
			showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

			voiceAnnouncement = 
					getString(R.string.voicemsg_app_abandoned_closing);
			this.speakAnnouncement(voiceAnnouncement, false, true);		
			break;
        
        // Advises the user on the automatic pause behavior status (on/off)
		case 23:
        	
        	// Only the exact value 1 means on; every other param1, including 0 and negatives,
        	// announces off.
        	if (param1 == 1){
        		// Automatic pause on (writes message and voice announcement)
                screenMessage = getString(R.string.screenmsg_automatic_pause_on);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                voiceAnnouncement = getString(R.string.voicemsg_automatic_pause_on);
                speakAnnouncement(voiceAnnouncement, false, true);
        	}else{
        		// Automatic pause off (writes message and voice announcement)
                screenMessage = getString(R.string.screenmsg_automatic_pause_off);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                voiceAnnouncement = getString(R.string.voicemsg_automatic_pause_off);
                speakAnnouncement(voiceAnnouncement, false, true);
        	}
			break;

        default:
            break;

        }
    }

    private void propagateStopRecording() {
        // Stopping is delegated entirely to stopRecording.
        this.stopRecording();
    }

    /**
     * Creates the announcement to be given by the TTS engine for indicating
     * that the next subsession has started.
     * 
     * @param goNoGo
     * @param subsessionID
     * @param totalSubsession
     * @param sessionID
     * @return
     */
    private String createSubsessionCompletedAnnouncement(boolean goNoGo, int subsessionID,
            int totalSubsession, long sessionID) {

        // The text for the announcement based on the subsession parameters
        String subsessionInfo = "";
        // The complete text for the announcement based on the subsession parameters
        String voiceAnnouncement = "";
        // The time desc as a string for the current subsession
        String timeSubAnnouncement = "";
        // The thresholds desc as a string for the current subsession
        String thresholdsSubAnnouncement = "";
        // The pause desc as a string for the current subsession
        String pauseSubAnnouncement = "";
        // The description of the current subsession
        String descriptionAnnouncement = "";
        
        
        // The subsession is looked up with the long that callers pass as param3, so param3 must
        // identify an existing subsession. Its type (1 to 5) selects the template below.
        Subsession sub = tdtrainerProviderUtils.getSubsession(sessionID);

        // The flag picks the template family: true uses the "first_info" strings for the opening
        // subsession, with no position numbers, and false uses the "completed_info" strings, which
        // take subsessionID and totalSubsession as their first two arguments. The order of the
        // format arguments must match each string resource.
        if (goNoGo) {

            // Sets the description texts for the voice announcement
            switch (sub.getSubsessionType()) {

            // HR thresholds
            case 1:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_first_info_go,
                                thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Power thresholds
            case 2:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_first_info_go,
                                thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Stopped pause
            case 3:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_pause,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Moving pause
            case 4:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_pause,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Free work
            case 5:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_free,
                        timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Unknown type: empty announcement
            default:
                break;
            }

            voiceAnnouncement = subsessionInfo;

            
        } else {

            // Sets the description texts for the voice announcement
            switch (sub.getSubsessionType()) {

            // HR thresholds
            case 1:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_completed_info_go, subsessionID,
                                totalSubsession, thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Power thresholds
            case 2:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_completed_info_go, subsessionID,
                                totalSubsession, thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Stopped pause
            case 3:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(
                        R.string.voicemsg_subsession_completed_info_pause, subsessionID, totalSubsession,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Moving pause
            case 4:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(
                        R.string.voicemsg_subsession_completed_info_pause, subsessionID, totalSubsession,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Free work
            case 5:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_completed_info_free,
                        subsessionID, totalSubsession, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Unknown type: no details
            default:
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_completed_no_info,
                        subsessionID, totalSubsession);
                break;
            }

            voiceAnnouncement = subsessionInfo;

        }

        // The final text is logged, including an empty one for unknown opening types.
        Log.d(TAG, "Annuncio vocale: " + voiceAnnouncement);

        return voiceAnnouncement;
    }

    /**
     * Creates the time description in speakable form for the current
     * subsession.
     * 
     * The duration is split into hours, minutes and seconds; hours are
     * only spoken when not zero.
     * 
     * @param duration
     * @return
     */
    private String buildTimeSubAnnouncement(int duration) {

        // The result is always built from minutes and seconds, so it is never empty.
        String timeSubAnnouncement = "";
        // Each element is parsed with Integer.parseInt, so the array needs at least three numeric
        // strings: hours, minutes, seconds. Anything else throws NumberFormatException.
        String[] time = StringUtils.formatCronoTimeArray(duration);

        // getQuantityString picks the plural form from the count and also formats it in. For
        // example, a count of 1 can give a singular phrase and 2 a plural one.
        String voiceHours = this.getResources().getQuantityString(R.plurals.voiceHours,
                Integer.parseInt(time[0]), Integer.parseInt(time[0]));
        String voiceMinutes = this.getResources().getQuantityString(R.plurals.voiceMinutes,
                Integer.parseInt(time[1]), Integer.parseInt(time[1]));
        String voiceSeconds = this.getResources().getQuantityString(R.plurals.voiceSeconds,
                Integer.parseInt(time[2]), Integer.parseInt(time[2]));

        StringBuilder builder = new StringBuilder();

        // The hours test compares text, so it relies on a zero hour field being exactly "00". For
        // {"01","05","30"} the result is hours, minutes, "and", seconds. For {"00","05","30"} the
        // hours part is dropped. Minutes and seconds are always spoken, even when zero.
        if (!time[0].equals("00")) {
            builder.append(voiceHours);
            builder.append(" ");
            builder.append(voiceMinutes);
            builder.append(" " + getString(R.string.various_and_conjunction) + " ");
            builder.append(voiceSeconds);
        } else {
            builder.append(voiceMinutes);
            builder.append(" " + getString(R.string.various_and_conjunction) + " ");
            builder.append(voiceSeconds);
        }

        timeSubAnnouncement = builder.toString();

        return timeSubAnnouncement;

    }

    /**
     * Creates the thresholds description in speakable form for the current
     * subsession.
     * 
     * @param type
     * @param min
     * @param max
     * @return
     */
    private String buildThresholdsSubAnnouncement(int type, int min, int max) {

        String thresholdsSubAnnouncement = "";

        switch (type) {

        // HR thresholds
        case 1:
            // The values are already rounded by the caller. For example, min 120 and max 150 give
            // "120", the conjunction, then "150" followed directly by the unit string with no
            // space added here.
            thresholdsSubAnnouncement = min + " " + getString(R.string.various_and_conjunction) + " "
                    + max + getString(R.string.unit_heartrate);
            break;

        // Power thresholds
        case 2:

            thresholdsSubAnnouncement = min + " " + getString(R.string.various_and_conjunction) + " "
                    + max + getString(R.string.unit_watt_ext);
            break;

        // Types other than 1 and 2 yield an empty string, so pause and free-work subsessions never
        // reach this method.
        default:
            break;
        }

        return thresholdsSubAnnouncement;

    }

    /**
     * Creates the pause description in speakable form for the current
     * subsession.
     * 
     * @param type
     * @return
     */
    private String buildPauseSubAnnouncement(int type) {

        String pauseSubAnnouncement = "";

        switch (type) {

        // Stopped pause
        case 3:
            pauseSubAnnouncement = getString(R.string.subs_audio_stopped_pause);
            break;

        // Moving pause
        case 4:
            pauseSubAnnouncement = getString(R.string.subs_audio_moving_pause);
            break;

        // Types other than 3 and 4 yield an empty string.
        default:
            break;
        }

        return pauseSubAnnouncement;

    }

    private void updateSensors() {

        // The recording service
        TrainingRecordingService recordingService =
        		trainingRecordingServiceConnection.getServiceIfBound();
        // Recording counts only when the service is bound and reports isRecording. An unbound
        // service is treated like not recording.
        boolean mRecording = (recordingService != null && recordingService.isRecording());
        
        if (!mRecording) {
            // Not recording: uses the temporary sensor manager
            this.updateFromTempSensorManager();
        } else {
            // Stops the temporary sensor manager if was running
            this.stopTempSensorManager();

            // Links to the sensor manager of the recording service
            this.updateFromSystemSensorManager();
        }
    }

    /**
     * Stops the temporary sensor manager.
     * 
     */
    private void stopTempSensorManager() {

        // If was linked to a temp sensor manager: release it
        if (tempSensorManager != null) {
            SensorManagerFactory.releaseTempSensorManager();
            // Clearing the field lets updateFromTempSensorManager acquire a fresh one the next
            // time recording is off.
            tempSensorManager = null;
        }

    }

    /**
     * Gets the reference to the temporary TD Sensor Manager (i.e. not coupled
     * with the service for recording).
     * 
     */
    private void updateFromTempSensorManager() {

        // The manager is acquired once and then reused on later updates while not recording.
        if (tempSensorManager == null) {
            // Get the reference to the sensor manager (factory method)
            tempSensorManager = SensorManagerFactory.getTempSensorManager(activity);
        }
    }

    /**
     * Checks that the recording service (i.e. already running for recording)
     * is bound.
     * 
     */
    private void updateFromSystemSensorManager() {

        // The recording service
        TrainingRecordingService recordingService =
        		trainingRecordingServiceConnection.getServiceIfBound();

        // When the service is not bound, this only logs and returns.
        if (recordingService == null) {
            Log.d(TAG, "Cannot get the track recording service.");
            return;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar 
        // if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        // Switches icons according to the account level
        if (accountLevel<=0){
            MenuItem calItem = menu.findItem(R.id.menu_calendar);
            calItem.setIcon(R.drawable.menu_calendar_pay);
            MenuItem testItem = menu.findItem(R.id.menu_test);
            testItem.setIcon(R.drawable.menu_test_pay);
            MenuItem sessItem = menu.findItem(R.id.menu_models);
            sessItem.setIcon(R.drawable.menu_session_pay);
            MenuItem eqItem = menu.findItem(R.id.menu_equipments);
            eqItem.setIcon(R.drawable.menu_equipment_pay);
        }
        // Only level -1 also swaps the sync icon, so -1 gets five swapped icons and 0 gets four.
        if (accountLevel==-1){
            MenuItem syncItem = menu.findItem(R.id.menu_sync);
            syncItem.setIcon(R.drawable.menu_sync_pay);
        }
        
        // Returning true makes the inflated menu show.
        return true;
    }
    
}
