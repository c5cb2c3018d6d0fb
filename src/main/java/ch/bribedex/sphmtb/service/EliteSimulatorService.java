/*
 * Replays a stored training session on an Elite trainer by sending a resistance value over an ANT
 * channel, while reading the trainer's cadence and speed through an ANT+ cadence manager. onCreate
 * picks the resistance calculator from a preference, shows the foreground notification and binds
 * the ANT radio service asynchronously. When that service connects, or the provider later reports
 * a free channel, a channel is acquired and a SimulationThread is started. The thread waits for
 * the "channel_opened_msg3" broadcast, then ticks once a second, handling one sample every
 * SKIP_TIME_DISTANCE ticks and broadcasting values to the GUI. A Timer refreshes the trainer
 * buffers every UPDATE_RATE, pause comes from a preference listener, and stopSimulation clears
 * isReproducing to end the loop.
 */
package ch.bribedex.sphmtb.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.SplashActivity;
import ch.bribedex.sphmtb.ant.EliteChannelController;
import ch.bribedex.sphmtb.ant.EliteChannelInfo;
import ch.bribedex.sphmtb.ant.util.EliteRealAxiomUtilsImpl;
import ch.bribedex.sphmtb.ant.util.EliteRealEmotionUtilsImpl;
import ch.bribedex.sphmtb.ant.util.EliteRealPowerUtilsImpl;
import ch.bribedex.sphmtb.ant.util.EliteRealTourUtilsImpl;
import ch.bribedex.sphmtb.ant.util.EliteRealTurboMuinUtilsImpl;
import ch.bribedex.sphmtb.ant.util.EliteRealUtils;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphmtb.stats.DoubleBuffer;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EliteSimulatorService extends Service {
	private static final String TAG = "SPH."+EliteSimulatorService.class.getSimpleName();

	/**
	 * Sets isCommunicationStarted when the channel-opened broadcast arrives; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * True from startSimulation until stopSimulation; it is written on the main thread, and the
	 * simulation thread's replay loop exits once it reads false.
	 */
	private volatile boolean isReproducing;
	/**
	 * Driven only by the simulation_paused_key preference through sharedPreferenceChangeListener.
	 */
	private boolean isReproducingPaused; // if true, the reproduction is paused
    /**
     * Chosen in onCreate from the model preference; turns the smoothed speed and power of the
     * replayed samples into the resistance sent to the trainer, and supplies the rollers
     * circumference for the cadence manager.
     */
    private EliteRealUtils eliteResistanceTool;
	private SharedPreferences sharedPreferences;
	private AntPlusCadenceManager antPlusCadenceManager;

	private Context context;

	// Timer/handler for updating the sensors buffers
	private final Timer updateSensorsTimer = new Timer();
	/**
	 * Created while the service is constructed, so it posts to the main looper; the timer's sensor
	 * reads therefore run on the main thread, not the Timer thread.
	 */
	private final Handler updateSensorsHandler = new Handler();
	/**
	 * Non-null only while a periodic task is scheduled; startSensorsPeriodicTask uses it as its
	 * "already running" guard.
	 */
	private TimerTask updateSensorsTask;
	private final int UPDATE_RATE = 3 * 1000; // milliseconds
	/**
	 * Number of one-second loop ticks per replayed sample, so samples advance roughly every three
	 * seconds.
	 */
	private final int SKIP_TIME_DISTANCE = 3;

	/**
	 * The same binder is returned to every client; stopSimulation detaches it from the service.
	 */
	private ServiceBinder binder = new ServiceBinder(this);

	/**
	 * Each buffer holds a window of five values, and its getAdvancedAverage is read as the
	 * smoothed value; the two trainer buffers are filled by the timer task, the sample and
	 * resistance buffers by the simulation thread.
	 */
	private final DoubleBuffer cadenceTrainerBuffer = new DoubleBuffer(5);
	private final DoubleBuffer speedTrainerBuffer = new DoubleBuffer(5);
	private final DoubleBuffer speedSampleBuffer = new DoubleBuffer(5);
	private final DoubleBuffer powerSampleBuffer = new DoubleBuffer(5);
	private final DoubleBuffer resistanceBuffer = new DoubleBuffer(5);

	// ANT+ data
	private boolean mAntRadioServiceBound = false;
	/**
	 * Set by mAntRadioServiceConnection and dropped again on disconnect.
	 */
	private AntService mAntRadioService = null;
	private AntChannelProvider mAntChannelProvider = null; // not null after the creation of mAntRadioService
	/**
	 * True when the provider reports at least one free channel or the legacy interface in use;
	 * updated by both the connection callback and the state-change receiver.
	 */
	private boolean isAntChannelAvailable = false;

	/**
	 * Non-null means a channel was acquired; prepareAntChannelIfPossibleAndNeeded checks it so
	 * that only one controller is created, and the simulation thread checks it before sending.
	 */
	private EliteChannelController channelController = null;

	/**
	 * Set on the main thread by DataUpdateReceiver and polled by the simulation thread; it also
	 * decides whether propagateStop reports an end or a failure.
	 */
	private volatile boolean isCommunicationStarted = false;

	public EliteSimulatorService() {
		super();
		isReproducing = false;
		isReproducingPaused = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Servizio di simulazione Elite creato!");
		this.context = this;

		//the shared preferences of the settings
		this.sharedPreferences = this.context.getSharedPreferences("SettingsActivity", MODE_PRIVATE);

		//listener that reacts to a change in preferences made by the user
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		//choose which elite trainer emulate
		switch (PrefUtils.getInt(this.context, R.string.simulating_elite_trainer_model_key, 0)) {
			case 1:
				eliteResistanceTool = new EliteRealTurboMuinUtilsImpl(this.context);
				break;
			case 2:
				eliteResistanceTool = new EliteRealPowerUtilsImpl();
				break;
			case 3:
				eliteResistanceTool = new EliteRealAxiomUtilsImpl();
				break;
			case 4:
				eliteResistanceTool = new EliteRealTourUtilsImpl();
				break;
			case 5:
				eliteResistanceTool = new EliteRealEmotionUtilsImpl();
				break;
		}
		// Binding is asynchronous; the channel and the simulation thread are created later in ANT
		// callbacks on the main thread, after onCreate has returned.
		startSimulation();

		// Start the sensors managers
		if (antPlusCadenceManager == null) {
			// Must follow the model switch because the rollers circumference comes from
			// eliteResistanceTool.
			antPlusCadenceManager = new AntPlusCadenceManager(context, eliteResistanceTool.getRollersCircum(), R.string.simulating_elite_device_number_key);
		}
		antPlusCadenceManager.startCadenceSensor();

		// Initialize the receiver of the "channel opened" broadcast messages
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}

		IntentFilter intentFilter = new IntentFilter("channel_opened_msg3");
		registerReceiver(dataUpdateReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// Clearing isReproducing first lets the simulation thread's loop end at its next check.
		stopSimulation();
		showNotification(false); // false = hides the notification

		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
		}

		// Close the ANT channel
		if (channelController != null) {
			// The simulation thread also closes and unbinds when it finishes; a second call does
			// nothing because of the null check, the mAntRadioServiceBound flag and the swallowed
			// unregister error.
			closeChannel();
		}
		doUnbindAntRadioService();

		stopSensorsPeriodicTask();
		updateSensorsTimer.cancel();

		// Stop the sensors manager
		if (antPlusCadenceManager != null) {
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}

		Log.i(TAG, "Servizio di simulazione Elite distrutto!");
		super.onDestroy();
	}

	private void startSimulation() {
		isReproducing = true;
		showNotification(true); // true = shows the notification		
		doBindAntRadioService();
	}

	private void stopSimulation() {
		isReproducing = false;
		stopSensorsPeriodicTask();

		// Stop the sensors manager
		if (antPlusCadenceManager != null) {
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}

		showNotification(false); // false = hides the notification		
		// Clears the binder's service reference and calls the linked DeathRecipient, so a
		// connected client drops its reference to this service.
		binder.detachFromService();
	}

	///////////////////
	// ANT+ methods
	private void doBindAntRadioService() {
		// The receiver is registered before binding, so provider state changes after connection
		// can still trigger channel creation.
		registerReceiver(mChannelProviderStateChangedReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));
		// The result is kept so that unbindService runs only after a successful bind.
		mAntRadioServiceBound = AntService.bindService(this, mAntRadioServiceConnection);
	}

	/** 
	 * Subject to the availability of the service, starts the public
	 * communication channel (ANT+ network) and creates a thread 
	 * to handle the reproduction of the simulation.
	 */
	private void prepareAntChannelIfPossibleAndNeeded()
	{
		// Both callbacks call this on the main thread; whichever one first sees a free channel
		// with no controller creates it, and a failed attempt leaves the controller null so a
		// later callback can retry.
		if(isAntChannelAvailable && channelController == null) {
			createAntChannel();
			if (channelController != null) {
				channelController.openChannel();
			}
		}
	}

	/**
	 * Acquires a channel on the public ANT network, wraps it in an EliteChannelController using
	 * the device-number preference (default 1), and starts the simulation thread. It does nothing
	 * while the provider is null; a null channel or an exception shows an error toast and stops
	 * the simulation.
	 */
	public void createAntChannel ()
	{
		AntChannel antChannel = null;
		if(mAntChannelProvider != null) {
			try
			{           
				antChannel = mAntChannelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC);
				if(antChannel != null) {

					channelController = new EliteChannelController(context, antChannel, false, 
							PrefUtils.getInt(context, R.string.simulating_elite_device_number_key, 1), 

							new EliteChannelController.ChannelBroadcastListener() {                        

						@Override
						public void onBroadcastChanged(EliteChannelInfo newInfo) {
						}
					});			

					//launching the thread to simulate the elite trainer
					Thread simulationThread = new Thread(new SimulationThread());
					simulationThread.start();

				} else {					
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
					stopSimulation();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();
			} catch (ChannelNotAvailableException e) {
				e.printStackTrace();
				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();
			}
		}
	}

	// Closes the channel used to broadcast data to the Elite trainer
	private void closeChannel()
	{
		if (channelController != null) {
			channelController.close();
			channelController = null;
		}
	}

	private void doUnbindAntRadioService() {
		try {
			// Wrapped because Android throws when unregistering a receiver that is not registered,
			// and both the simulation thread and onDestroy can reach this.
			unregisterReceiver(mChannelProviderStateChangedReceiver);
		} catch (Throwable e) {
		}                

		if(mAntRadioServiceBound) {
			unbindService(mAntRadioServiceConnection);
			mAntRadioServiceBound = false;
		}
	}

	/**
	 * The {@link java.lang.Runnable} instance which is
	 * used to  handle the reproduction of the simulation.
	 */
	private class SimulationThread implements Runnable {

		@Override
		public void run() {
			try {
				// Read all samples from DB
				Location s;
				TDTrainerLocation sample;	// same of "s", but cast to TDTrainerLocation 
				TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
				// -1 when no session id was stored.
				long sessionId = PrefUtils.getLong(context, R.string.simulating_elite_session_id_key, -1L);
				// Subtracted from each sample's relative time to give the "time" extra sent to the
				// GUI.
				long sessionStartTime = tdtProviderUtils.getSession(sessionId).getStartReal(); // useful to calculate elapsed time
				List<Location> samples = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false);

				// Wait (at most 60 seconds) for the trainer to start the communication
				long start = SystemUtils.getCurrentTimeSecs();
				// Polls every two seconds for up to 60 seconds; if the flag is never set, the
				// replay is skipped and cleanup runs, with propagateStop sending the failure
				// message.
				while (!isCommunicationStarted && (SystemUtils.getCurrentTimeSecs() - start < 60)) {
					Log.w(TAG, "Waiting for trainer to start communication...");
					Thread.sleep(2000); // sleep for two seconds
				}

				// If the communication started, send a toast message to the activity and start retrieving the sensors speed
				if (isCommunicationStarted) {					
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_started);

					// Start updating the sensors buffers
					startSensorsPeriodicTask();

					// Start reproducing the simulation
					int ind = 0;
					int subind = SKIP_TIME_DISTANCE; // ensures that the first sample will be considered
					// Ends when every sample has been replayed or stopSimulation clears
					// isReproducing.
					while(ind < samples.size() && isReproducing) {

						// While paused, neither subind nor ind advances and no cadence broadcast
						// is sent.
						if(isReproducingPaused) {
							Thread.sleep(1000); // sleeps for one second
							continue;
						}

						// Trace: subind starts at 3, so the first tick makes it 4, which is at
						// least 3, and sample 0 is handled at once; the next ticks give 1 and 2
						// (skipped) and then 3, which handles sample 1.
						subind++;
						if(subind >= SKIP_TIME_DISTANCE) {
							subind = 0;

							Log.i(TAG, "Gestisco il sample in posizione: "+ind);

							// Handles the sample pointed by "ind"
							// a) Retrieve sample ind data
							s = samples.get(ind);
							sample = (TDTrainerLocation)s;

							// b) Set the speed/power samples buffers
							speedSampleBuffer.setNext(sample.getSpeed());
							powerSampleBuffer.setNext(sample.getPower());

							// c) Compute the resistance to apply
							int resistance = eliteResistanceTool.compute((float)speedSampleBuffer.getAdvancedAverage(), (float)powerSampleBuffer.getAdvancedAverage());					

							// The channel controller may have been closed while the thread is still running
							EliteChannelController controller = channelController;
							if (controller != null) {
								// d) Set the resistance buffers
								resistanceBuffer.setNext(resistance);

								// e) Broadcast data to the Elite trainer			
								controller.setResistanceValue((int)Math.round(resistanceBuffer.getAdvancedAverage()));
							} else {
								Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
							}

							// f) Send the appropriate broadcast messages
							Intent broadcastIntent = new Intent("elite_current_values_samples3");
							broadcastIntent.putExtra("time", sample.getTimeRelative() - sessionStartTime);
							broadcastIntent.putExtra("resistance", resistance);
							broadcastIntent.putExtra("speedSample", (float)speedSampleBuffer.getAdvancedAverage());
							broadcastIntent.setPackage(getPackageName());
							sendBroadcast(broadcastIntent);

							ind++;
						}

						// Sent on every unpaused tick, about once a second, including skip ticks,
						// so it often repeats values that the timer refreshes only every
						// UPDATE_RATE.
						Intent broadcastIntent = new Intent("elite_current_values_cadsens3");						
						broadcastIntent.putExtra("speedCadsens", (float)speedTrainerBuffer.getAdvancedAverage());						
						broadcastIntent.putExtra("cadence", (int)Math.round(cadenceTrainerBuffer.getAdvancedAverage()));
						broadcastIntent.setPackage(getPackageName());
						sendBroadcast(broadcastIntent);

						Thread.sleep(1000); // sleeps for one second
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Stops everything
				closeChannel();
				doUnbindAntRadioService();
				propagateStop();
			}
		}
	}

	///////////////////////
	// Sensors update
	/**
	 * Starts the periodic task which gets the cadence and speed values and stores them in the buffers.
	 */
	private void startSensorsPeriodicTask() {
		// Prevents a second schedule on the shared Timer while a task is active.
		if(updateSensorsTask == null) {
			updateSensorsTask = new TimerTask() {
				public void run() {
					// the update itself is posted to the handler's thread
					updateSensorsHandler.post(new Runnable() {
						public void run() {
							if (antPlusCadenceManager != null) {

								// Propagate cadence sensor data
								TDSensor.SensorState sensorStateCadence = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
								if (sensorStateCadence == TDSensor.SensorState.CONNECTED) {

									// When no new value arrived since the last tick, 0 is pushed,
									// so a stalled sensor pulls the average toward zero.
									long cadence = 0;
									if (antPlusCadenceManager.isNewCadenceValueAvailable()) {
										cadence = antPlusCadenceManager.getCadence();		
									}
									cadenceTrainerBuffer.setNext(cadence);

									// Propagate speed sensor data
									double speed = 0;
									if (antPlusCadenceManager.isNewSpeedValueAvailable()) {
										speed = antPlusCadenceManager.getSpeed();
									}
									speedTrainerBuffer.setNext(speed);
								}
								// Reset the "new data available" flags
								antPlusCadenceManager.setNewCadenceValueAvailable(false);
								antPlusCadenceManager.setNewSpeedValueAvailable(false);
							}
						}
					});
				}
			};
			// The first run happens immediately (delay 0), then every UPDATE_RATE milliseconds.
			updateSensorsTimer.schedule(updateSensorsTask, 0, UPDATE_RATE);
		}
	}

	/**
	 * Stops the periodic task which gets the cadence and speed values.
	 */
	private void stopSensorsPeriodicTask() {
		if (updateSensorsTask != null) {
			updateSensorsTask.cancel();
			// Clearing the field lets a later call schedule a fresh task on the same Timer.
			updateSensorsTask = null;
		}
	}

	////////////////////////////
	// Broadcast messages
	private void propagateTextToActivityToast(int stringId) {
		Intent broadcastIntent = new Intent("elite_show_toast_message3");
		// The GUI receives a string resource id, not text.
		broadcastIntent.putExtra("stringId", stringId);
		sendBroadcast(broadcastIntent);
	}

	/** 
	 * Sends to the GUI a message informing that the reproduction has ended 
	 * or that it did not started due to some kind of error.
	 */
	private void propagateStop() {
		// The failure action is chosen when the trainer never confirmed that the channel was open.
		Intent broadcastIntent = new Intent(isCommunicationStarted ? "elite_simulation_end_message3" : "elite_simulation_failed_message3");
		sendBroadcast(broadcastIntent);
	}

	///////////////
	// Other methods
	private void showNotification(boolean isStarting) {
		// true puts the service in the foreground with an ongoing notification that reopens
		// SplashActivity as a launcher start, and on API 18–19 also posts a grouped notification
		// under a fixed id; false leaves the foreground, removing its notification, and cancels
		// that id.
		if (isStarting) {

			// Builds a notification for mobile devices
			Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
			notificationIntent.setAction("android.intent.action.MAIN");
			notificationIntent.addCategory("android.intent.category.LAUNCHER");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras on each call.
			PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder phoneBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher_notification)
			.setContentTitle(getString(R.string.application_name))
			.setContentText(getString(R.string.elite_simulator_notification))
			.setContentIntent(intent)
			.setOngoing(true);

			// The foreground notification uses id 1, separate from the extra notification's id, so
			// the cancel call in the else branch does not affect it.
			startForegroundService(phoneBuilder.build());

			// Handles Android Wear devices
			if ((Build.VERSION.SDK_INT >= 18) && (Build.VERSION.SDK_INT <= 19)) {
				// Builds a notification for Android Wear devices
				NotificationCompat.Builder wearBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_notification)
				.setContentTitle(getString(R.string.application_name))
				.setContentText(getString(R.string.elite_simulator_notification))
				.setContentIntent(intent)
				.setGroup("GROUP") // For Wear 2.0 compatibility
				.setGroupSummary(false); // For Wear 2.0 compatibility

				NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
				mNotificationManager.notify(1241597842, wearBuilder.build());
			}
		} else {
			stopForegroundService();
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
			mNotificationManager.cancel(1241597842);
		}
	}

	protected void startForegroundService (Notification notification)
	{
		startForeground(1, notification);
	}

	protected void stopForegroundService()
	{
		stopForeground(true); // true = removes notification area; false = do not remove notification area
	}

	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("channel_opened_msg3")) {				
				// Releases the simulation thread from its 60-second wait loop.
				isCommunicationStarted = true;
			}
		}
	}

	/**
	 * Handles the state changes of a connection with an ANT Channel Provider.
	 */
	private final BroadcastReceiver mChannelProviderStateChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(action)) {

				isAntChannelAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0) > 0;
				// Either condition is enough to treat a channel as available.
				isAntChannelAvailable |= intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);
				prepareAntChannelIfPossibleAndNeeded();
			}
		}
	};

	private final ServiceConnection mAntRadioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAntRadioService = new AntService(service);

			try {
				mAntChannelProvider = mAntRadioService.getChannelProvider();
				isAntChannelAvailable = mAntChannelProvider.getNumChannelsAvailable() > 0;
				isAntChannelAvailable |= mAntChannelProvider.isLegacyInterfaceInUse();
				// Creates the channel right away if one is already free at connection time.
				prepareAntChannelIfPossibleAndNeeded();

			} catch (RemoteException e) {
				e.printStackTrace();
			}                    
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the provider cleared, createAntChannel does nothing until a reconnection; an
			// existing controller is left as it is.
			mAntChannelProvider = null;
			mAntRadioService = null;
			isAntChannelAvailable = false;
		}        
	};

	///////////////////////////////////
	// Binder for EliteSimulatorService
	static class ServiceBinder extends Binder {

		private EliteSimulatorService service;
		private DeathRecipient deathRecipient;

		public ServiceBinder(EliteSimulatorService service) {
			this.service = service;
		}

		@Override
		public boolean pingBinder() {
			return isBinderAlive();
		}

		EliteSimulatorService getService() {
			return service;
		}

		@Override
		public boolean isBinderAlive() {
			return service != null;
		}

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags) {
			// Stores only the last recipient and ignores flags.
			deathRecipient = recipient;
		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
			if (!isBinderAlive()) {
				// After detachFromService the recipient cannot be unlinked, and false is returned.
				return false;
			}
			deathRecipient = null;
			return true;
		}

		private void detachFromService() {
			this.service = null;
			// Clears the owner and descriptor that attachInterface had set.
			attachInterface(null, null);
			if (deathRecipient != null) {
				deathRecipient.binderDied();
			}
		}
	}

	//the shared preferences changed corresponding listener
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		/**
		 * Gets notified about the changes made by the user in the Shared Preferences of the application.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			/* check if the key is null (which means all the preferences have been deleted) 
            OR if the preferences key is simulation_paused_key */
			if (key == null || key.equals(PrefUtils.getKey(context, R.string.simulation_paused_key))) {
				if(PrefUtils.getBoolean(context, R.string.simulation_paused_key, false)) {
					isReproducingPaused = true;
				} else {
					isReproducingPaused = false;
				}
			}
		}
	};
}
