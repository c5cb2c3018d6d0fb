/*
 * Runs an Elite trainer test as an Android foreground service. Creating the service binds the ANT
 * radio service, and once it connects the service acquires an ANT channel to the trainer. A
 * background thread then steps the trainer resistance through a stored test while a timer task
 * reads cadence, speed and power sensors into three DoubleBuffers. The resistance for each step
 * comes from an EliteRealUtils chosen by model preference, fed a fixed reference speed and a
 * target power that rises by a fixed increment each sample period. Flags and pause counters are
 * shared between the main thread, the pause preference listener and the test thread, and progress,
 * toasts and the end or failure are reported through broadcast intents.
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
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphmtb.service.sensor.AntPlusPowerManager;
import ch.bribedex.sphmtb.service.sensor.BluetoothLEControllerPWR;
import ch.bribedex.sphmtb.stats.DoubleBuffer;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The service's lifetime is the test run: onCreate starts everything, and the test thread or
 * onDestroy tears it down.
 */
public class EliteTestService extends Service
{
	private static final String TAG = "SPH." + EliteTestService.class.getSimpleName();

	/**
	 * Cleared by stopSimulation; the test loop checks it on each pass, so clearing it ends the run
	 * within about a second.
	 */
	private volatile boolean isReproducing = false;
	/**
	 * Mirrors the simulation_paused preference; written by sharedPreferenceChangeListener and read
	 * by the test thread.
	 */
	private volatile boolean isReproducingPaused = false;
	/**
	 * Paused seconds since the test began, subtracted from elapsed time so pauses don't count
	 * toward test length; not reset during a run.
	 */
	private volatile int pauseCounter = 0;
	/**
	 * Paused seconds within the current sample, subtracted from sample time and reset to 0
	 * whenever the power steps up.
	 */
	private volatile int pauseSample = 0;

	/**
	 * Returned by every onBind; stopSimulation detaches it so clients see the service as gone.
	 */
	private ServiceBinder binder = new ServiceBinder(this);

	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Set in onCreate from the model preference; maps a speed and a target power to the resistance
	 * value sent to the trainer.
	 */
	private EliteRealUtils eliteResistanceTool;

	/**
	 * 2 selects the Bluetooth LE power sensor and 3 the ANT+ power sensor; any other value leaves
	 * power unread.
	 */
	private int protocolPowerComunicationType;

	// Sensors
	private AntPlusCadenceManager antPlusCadenceManager;
	private BluetoothLEControllerPWR bltLEPowerController;
	private AntPlusPowerManager antPlusPowerManager;

	private Context context;
	private SharedPreferences sharedPreferences;

	// Buffers to smooth update rate from sensors
	final private DoubleBuffer cadenceTrainerBuffer = new DoubleBuffer(3);
	final private DoubleBuffer speedTrainerBuffer = new DoubleBuffer(3);
	final private DoubleBuffer powerTrainerBuffer = new DoubleBuffer(3);

	/**
	 * Cancelled for good in onDestroy; a cancelled Timer cannot schedule tasks again.
	 */
	final private Timer updateSensorsTimer = new Timer();
	/**
	 * Built with the service, so the sensor reads posted to it run on the looper of the thread
	 * that constructed the service.
	 */
	final private Handler updateSensorsHandler = new Handler();
	/**
	 * Non-null only while polling is scheduled, which lets start and stop be called repeatedly
	 * without double scheduling.
	 */
	private TimerTask updateSensorsTask;
	/**
	 * Polling period in milliseconds, so buffer values change at most every 3 s while the UI
	 * broadcast goes out every second.
	 */
	final private int UPDATE_RATE = 3000;

	// ANT
	private boolean mAntRadioServiceBound = false;
	private AntService mAntRadioService = null;
	private AntChannelProvider mAntChannelProvider = null;
	/**
	 * True when the provider reports a free channel or a legacy interface; together with a null
	 * channelController it gates channel creation.
	 */
	private boolean isAntChannelAvailable = false;
	/**
	 * Non-null from channel creation until closeChannel; while set, no second channel is created.
	 */
	private EliteChannelController channelController = null;

	//==============================================EVENTS==========================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.i(TAG, "Servizio di simulazione Elite creato!");

		context = this;
		// The same preferences file whose pause key the listener watches; mode 0 is MODE_PRIVATE.
		sharedPreferences = context.getSharedPreferences("SettingsActivity", 0);
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		// Load the proper resistance algorithm
		switch (PrefUtils.getInt(context, R.string.simulating_elite_trainer_model_key, 0))
		{
			// Preference values 1 to 5 pick the resistance implementation; only the TurboMuin
			// variant takes the context.
			case 1:
				eliteResistanceTool = new EliteRealTurboMuinUtilsImpl(context);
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
		}

		// Shows the foreground notification and starts binding to ANT; channel creation and the
		// test thread follow asynchronously from the service connection callback.
		startSimulation();

		// Create the cadenceSensor
		if (antPlusCadenceManager == null)
		{
			// Uses the chosen tool's roller circumference and the same device number preference
			// key as the trainer channel.
			antPlusCadenceManager = new AntPlusCadenceManager(context, eliteResistanceTool.getRollersCircum(), R.string.simulating_elite_device_number_key);
		}

		antPlusCadenceManager.startCadenceSensor();

		// Defaults to 1, which starts neither power sensor.
		protocolPowerComunicationType = PrefUtils.getInt(context, R.string.protocol_power_connection_key, 1);

		if (protocolPowerComunicationType == 3)
		{
			if (antPlusPowerManager == null) antPlusPowerManager = new AntPlusPowerManager();
			antPlusPowerManager.startPowerSensor(context);
		}
		// we can have BlueTooth power sensor
		else if (protocolPowerComunicationType == 2)
		{
			if (bltLEPowerController == null) bltLEPowerController = new BluetoothLEControllerPWR(context);
			bltLEPowerController.startSensor();
		}

		// Register Broadcast Listeners
		if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
		// The test thread waits for this action before running the test.
		registerReceiver(dataUpdateReceiver, new IntentFilter("channel_opened_msg3"));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The same binder every time; after stopSimulation its getService returns null.
		return binder;
	}

	@Override
	public void onDestroy()
	{
		stopSimulation();

		showNotification(false);

		// Unregister Broadcast Listener
		if (dataUpdateReceiver != null) unregisterReceiver(dataUpdateReceiver);

		// ANT
		if (channelController != null)
		{
			// The test thread may already have closed the channel and unbound; both steps check
			// their state first, so repeating them here is tolerated.
			closeChannel();
		}
		doUnbindAntRadioService();

		// Sensors
		stopSensorsPeriodicTask();
		// Ends the timer thread itself; stopSensorsPeriodicTask only cancelled the task.
		updateSensorsTimer.cancel();
		if (antPlusCadenceManager != null)
		{
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}

		Log.i(TAG, "Servizio di simulazione Elite distrutto!");
		super.onDestroy();
	}

	private void startSimulation()
	{
		// Must be true before the test thread starts, or its loop would exit at once.
		isReproducing = true;

		showNotification(true);

		// ANT
		doBindAntRadioService();
	}

	private void stopSimulation()
	{
		// Ends the test loop on its next pass; the thread then closes the channel, unbinds and
		// broadcasts the end.
		isReproducing = false;

		stopSensorsPeriodicTask();

		// Sensor managers are nulled, so a poll that still runs skips them.
		if (antPlusCadenceManager != null)
		{
			antPlusCadenceManager.stopCadenceSensor();
			antPlusCadenceManager = null;
		}

		// Stops whichever power sensor onCreate started, chosen by the same protocol value.
		if (protocolPowerComunicationType == 2)
		{
			if (bltLEPowerController != null)
			{
				bltLEPowerController.stopSensor();
				bltLEPowerController = null;
			}
		}
		else if (protocolPowerComunicationType == 3)
		{
			if (antPlusPowerManager != null)
			{
				antPlusPowerManager.stopPowerSensor();
				antPlusPowerManager = null;
			}
		}

		showNotification(false);

		// Notifies bound clients through their death recipient.
		binder.detachFromService();
	}

	//===========================ANT===============================

	private void doBindAntRadioService()
	{
		// Register a BroadcastReceiver to handle the ACTION_CHANNEL_PROVIDER_STATE_CHANGED
		// broadcast; it is send whenever the state of an attached AntChannelProvider
		// changes, and is used to detect when the number of available channels changes or
		// if a Legacy interface is being used.
		registerReceiver(mChannelProviderStateChangedReceiver, new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"));

		// Bind to the existing ANT service; if the service does not
		// already exist, then it will be started.
		mAntRadioServiceBound = AntService.bindService(this, mAntRadioServiceConnection);
	}

	/**
	 * Handles initializing our {@link AntChannel} object if there is an available channel
	 * and we haven't already initialized this service.
	 */
	private void prepareAntChannelIfPossibleAndNeeded()
	{
		// Check for a channel in this application's process
		if (isAntChannelAvailable && channelController == null)
		{
			// Create the channel controller
			createAntChannel();

			// Open the channel controller
			if (channelController != null) channelController.openChannel();
		}
	}

	/**
	 * Called from prepareAntChannelIfPossibleAndNeeded when a channel is free and none exists yet.
	 * Acquires a channel on the public ANT network, wraps it in an EliteChannelController for the
	 * configured device number (default 1) and starts the test thread. A null channel or either
	 * exception is toasted as an error and ends the simulation. Does nothing until the channel
	 * provider is known.
	 */
	public void createAntChannel()
	{
		AntChannel antChannel = null;
		if (mAntChannelProvider != null)
		{
			try
			{
				// Acquire the ANT channel
				antChannel = mAntChannelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC);

				if (antChannel != null)
				{
					// Broadcast updates from the controller are ignored; the test thread instead
					// relies on the channel_opened_msg3 broadcast caught by DataUpdateReceiver.
					channelController = new EliteChannelController(context, antChannel, false, PrefUtils.getInt(context, R.string.simulating_elite_device_number_key, 1), new EliteChannelController.ChannelBroadcastListener()
					{
						@Override
						public void onBroadcastChanged(final EliteChannelInfo channelInfo)
						{

						}
					});

					// Started before the caller opens the channel; the thread polls for the
					// channel-opened broadcast, so this order works.
					Thread testExecutionThread = new Thread(new TestExecutionThread());
					testExecutionThread.start();

				}
				else
				{
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
					stopSimulation();
				}
			}
			catch (RemoteException e)
			{
				// Both exception types get the same handling: error toast, then stopSimulation.
				e.printStackTrace();

				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();
			}
			catch (ChannelNotAvailableException e)
			{
				e.printStackTrace();

				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();
			}
		}
	}

	/**
	 * Synchronized because both the test thread and onDestroy call it; the check and the null-out
	 * happen as one step, so close runs only once.
	 */
	private synchronized void closeChannel()
	{
		if (channelController != null)
		{
			channelController.close();
			channelController = null;
		}
	}

	private void doUnbindAntRadioService()
	{
		// catch exception in case receiver is not registered; ignore it
		try { unregisterReceiver(mChannelProviderStateChangedReceiver); } catch (Throwable ignored) {}

		// The flag guards unbindService, which throws when the connection is not bound, so a
		// second call from onDestroy does nothing.
		if (mAntRadioServiceBound)
		{
			// Unbind the existing ANT service; if there are no other connections,
			// then the service will be stopped.
			unbindService(mAntRadioServiceConnection);
			mAntRadioServiceBound = false;
		}
	}

	/**
	 * Runs the test on its own thread. It loads the test by the session id preference, waits for
	 * the trainer link, then loops once a second: it sends resistance for each power step, tracks
	 * pauses and broadcasts values to the UI. Finally it tears down the ANT side and reports end
	 * or failure.
	 */
	private class TestExecutionThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				final TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
				// -1 when no session id is stored.
				final long testId = PrefUtils.getLong(context, R.string.simulating_elite_session_id_key, -1);
				final Test test = tdtProviderUtils.getTest(testId);

				final long start = SystemUtils.getCurrentTimeSecs();
				// Polls every 2 s for up to 60 s; if the trainer never reports the channel open,
				// the test is skipped and the failure broadcast is sent.
				while (!isCommunicationStarted && SystemUtils.getCurrentTimeSecs() - start < 60)
				{
					Log.w(TAG, "Waiting for trainer to start communication...");
					Thread.sleep(2000);
				}

				// If comunication is OK
				if (isCommunicationStarted)
				{
					propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_started);

					startSensorsPeriodicTask();

					// Example: offset 100, increment 25, count 8, duration 60 gives 100 W for the
					// first minute, then 125, up to 275 W, and the test ends after 480 s of
					// unpaused time.
					final float SAMPLE_POWER_STEP = test.getSamplesIncrement();
					// The reference speed stays fixed for the whole test; only the power target
					// changes.
					final float SAMPLE_SPEED = PrefUtils.getFloat(context, R.string.elite_test_speed_ref_key, 0);
					final int SAMPLE_COUNT_EXPECTED = test.getSamplesCount();
					final int SAMPLE_DURATION_EXPECTED = test.getSamplesDuration();
					float samplePowerCurrent = (float) test.getSamplesOffset();

					long testStart = SystemUtils.getCurrentTimeSecs();
					long sampleStart = testStart;
					// Makes the first pass send the resistance for the offset power before any
					// sample period has elapsed.
					boolean firstTime = true;

					// Simulation cycle
					while (!isForcedStop && isReproducing)
					{
						// Skip comunication if paused
						if (isReproducingPaused)
						{
							// While paused no resistance is sent, and both pause counters grow by
							// one per 1-second sleep, so the test and sample clocks freeze.
							Intent broadcastIntent = new Intent("elite_current_test_pause3");
							sendBroadcast(broadcastIntent);
							pauseSample++;
							pauseCounter++;
							Thread.sleep(1000);
							continue;
						}

						final long now = SystemUtils.getCurrentTimeSecs();

						// Physical test duration in secs
						final long testDurationCurrent = (now - testStart) - pauseCounter;

						// If test ended
						if (testDurationCurrent >= (SAMPLE_COUNT_EXPECTED * SAMPLE_DURATION_EXPECTED))
						{
							// The end is announced with the same action as a pause, then
							// isForcedStop stops the loop.
							Intent broadcastIntent = new Intent("elite_current_test_pause3");
							sendBroadcast(broadcastIntent);

							// Never reset, so a test thread started later in this service's life
							// would exit at once.
							isForcedStop = true;
							break;
						}

						// First value
						if (firstTime)
						{
							Log.w(TAG, "Compute resistence " + SAMPLE_SPEED + "  " + samplePowerCurrent);
							int resistance = eliteResistanceTool.compute(SAMPLE_SPEED, samplePowerCurrent);

							if (channelController != null)
							{
								channelController.setResistanceValue(resistance);
							}
							else
							{
								Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
							}
							firstTime = false;
						}

						// Sample duration in secs
						final long sampleDurationCurrent = (now - sampleStart) - pauseSample;
						// If  needed the increase the power value
						if (sampleDurationCurrent >= SAMPLE_DURATION_EXPECTED)
						{
							// Zeroed because this sample's paused seconds were already subtracted.
							pauseSample = 0;

							// Taken fresh rather than advanced by the duration, so each sample
							// lasts at least SAMPLE_DURATION_EXPECTED and up to about one loop
							// sleep more.
							sampleStart = SystemUtils.getCurrentTimeSecs();

							// Increase Power on each step
							samplePowerCurrent += SAMPLE_POWER_STEP;
							Log.w(TAG, "Compute resistence " + SAMPLE_SPEED + "  " + samplePowerCurrent);
							int resistance = eliteResistanceTool.compute(SAMPLE_SPEED, samplePowerCurrent);

							if (channelController != null)
							{
								channelController.setResistanceValue(resistance);
							}
							else
							{
								Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
							}

							// Update UI
							Intent broadcastIntent = new Intent("elite_current_values_samples3");
							// Sample values are broadcast only on a step, not for the first value.
							broadcastIntent.putExtra("resistance", resistance);
							broadcastIntent.putExtra("speedSample", SAMPLE_SPEED);
							broadcastIntent.putExtra("powerExpected", samplePowerCurrent);
							broadcastIntent.setPackage(getPackageName());
							sendBroadcast(broadcastIntent);
						}

						// Update ui
						Intent broadcastIntent = new Intent("elite_current_values_cadsens3");
						// Sent every second: unpaused elapsed seconds and the latest buffered
						// sensor values, with power rounded to an int.
						broadcastIntent.putExtra("time", testDurationCurrent);
						broadcastIntent.putExtra("cadenceCadsens", (float) cadenceTrainerBuffer.getLast());
						broadcastIntent.putExtra("speedCadsens", (float) speedTrainerBuffer.getLast());
						broadcastIntent.putExtra("power", (int) Math.round(powerTrainerBuffer.getLast()));
						broadcastIntent.setPackage(getPackageName());
						sendBroadcast(broadcastIntent);

						Thread.sleep(1000);
					}
				}
				// Reached after the timeout, the test end or a stop, so the trainer channel is
				// released even while the service stays alive.
				closeChannel();
				doUnbindAntRadioService();
				// Sends the end broadcast if the trainer link came up, otherwise the failure
				// broadcast.
				propagateStop();
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends the thread with only a stack
				// trace, skipping the teardown above.
				e.printStackTrace();
			}
		}
	}

	private class DataUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("channel_opened_msg3"))
			{
				// Written on the main thread and polled by the test thread.
				isCommunicationStarted = true;
			}
		}
	}

	/**
	 * Handles when the status of the AntChannelProvider changes.
	 */
	private final BroadcastReceiver mChannelProviderStateChangedReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED".equals(intent.getAction()))
			{
				// A channel counts as available when the provider has at least one free channel or
				// reports that a legacy interface is in use.
				boolean mChannelAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0) > 0;
				boolean legacyInterfaceInUse = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);
				isAntChannelAvailable = mChannelAvailable || legacyInterfaceInUse;

				// Try to prepare an ANT channel since one may have just become available.
				prepareAntChannelIfPossibleAndNeeded();
			}
		}
	};

	/**
	 * Handles when the Async ANT Radio Service is connected to or disconnected from.
	 */
	private ServiceConnection mAntRadioServiceConnection = new ServiceConnection()
	{
		// Runs on the first connection and on any reconnection; both try to create the channel.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Store the binder for the ANT Radio Service
			mAntRadioService = new AntService(iBinder);

			try
			{
				// Get the Channel Provider
				mAntChannelProvider = mAntRadioService.getChannelProvider();

				// Since the AntChannelProvider can report that is has available cannels, or report
				// that a legacy interface is in use, we must check for both situations.
				boolean mChannelAvailable = mAntChannelProvider.getNumChannelsAvailable() > 0;
				boolean legacyInterfaceInUse = mAntChannelProvider.isLegacyInterfaceInUse();
				isAntChannelAvailable = mChannelAvailable || legacyInterfaceInUse;

				// Try to prepare an ANT channel since we just got access to the Channel Provider.
				prepareAntChannelIfPossibleAndNeeded();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();

				propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
				stopSimulation();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Without a provider, createAntChannel does nothing until the next connection; an
			// existing channelController is kept.
			mAntChannelProvider = null;
			mAntRadioService = null;
			isAntChannelAvailable = false;
		}
	};

	/**
	 * Set when the test runs its full length; the loop checks it along with isReproducing.
	 */
	boolean isForcedStop = false;
	private boolean isCommunicationStarted = false;

	//===========================SENSORS===============================

	private void startSensorsPeriodicTask()
	{
		// Schedules only when no task exists.
		if (updateSensorsTask == null)
		{
			updateSensorsTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// The timer thread only posts; the reads run on the handler's looper.
					updateSensorsHandler.post(new Runnable()
					{
						public void run()
						{
							if (antPlusCadenceManager != null)
							{
								// The manager's state is mapped through its number into
								// TDSensor.SensorState.
								TDSensor.SensorState sensorState = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());

								if (sensorState == TDSensor.SensorState.CONNECTED)
								{
									// ########## CADENCE
									boolean newValueAvailable = antPlusCadenceManager.isNewCadenceValueAvailable();
									// When no new value arrived since the last poll, 0 is pushed,
									// so a stalled sensor shows zero rather than its last reading.
									long cadence = 0;

									if (newValueAvailable)
									{
										cadence = antPlusCadenceManager.getCadence();
									}

									cadenceTrainerBuffer.setNext(cadence);

									// ########## SPEED
									newValueAvailable = antPlusCadenceManager.isNewSpeedValueAvailable();
									double speed = 0;

									if (newValueAvailable)
									{
										speed = antPlusCadenceManager.getSpeed();
									}

									speedTrainerBuffer.setNext(speed);
								}

								// Reset the flags
								antPlusCadenceManager.setNewCadenceValueAvailable(false);
								// Flags are cleared even when the sensor is not connected, so
								// values that arrive while disconnected are never reported later.
								antPlusCadenceManager.setNewSpeedValueAvailable(false);

								// ########## POWER
								if (protocolPowerComunicationType == 2)
								{
									if (bltLEPowerController != null)
									{
										sensorState = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
										if (sensorState == TDSensor.SensorState.CONNECTED)
										{
											// Power is pushed only while the Bluetooth sensor is
											// connected; 0 when no new value arrived.
											boolean newValueAvailable = bltLEPowerController.isNewPowerValueAvailable();

											Double power = 0.0;
											if (newValueAvailable) power = Double.valueOf(bltLEPowerController.getPowerValue());
											powerTrainerBuffer.setNext(power);
										}
										bltLEPowerController.setNewPowerValueAvailable(false);
									}
								}
								else if (protocolPowerComunicationType == 3)
								{
									if (antPlusPowerManager != null)
									{
										TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());

										// Here power is read whenever the manager exists, with 0
										// pushed when no new value arrived.
										boolean newPowerAvailable = antPlusPowerManager.isNewPowerValueAvailable();

										Double power = 0.0;
										if (newPowerAvailable) power = (double) antPlusPowerManager.getPower();
										powerTrainerBuffer.setNext(power);

										antPlusPowerManager.setNewPowerValueAvailable(false);
									}
								}
								else
								{
									sensorState = TDSensor.SensorState.NONE;
								}
							}
						}
					});
				}
			};
			// First run immediately, then every UPDATE_RATE milliseconds.
			updateSensorsTimer.schedule(updateSensorsTask, 0, UPDATE_RATE);
		}
	}

	private void stopSensorsPeriodicTask()
	{
		if (updateSensorsTask != null)
		{
			// Cancels only this task; the timer stays usable for a later start.
			updateSensorsTask.cancel();
			updateSensorsTask = null;
		}
	}

	private void propagateTextToActivityToast(int stringId)
	{
		// The receiving activity shows the toast from this string resource id.
		Intent test = new Intent("elite_show_toast_message3");
		test.putExtra("stringId", stringId);
		sendBroadcast(test);
	}

	private void propagateStop()
	{
		// Uses isCommunicationStarted to tell a completed run from one where the trainer never
		// answered.
		Intent test = new Intent(isCommunicationStarted ? "elite_simulation_end_message3" : "elite_simulation_failed_message3");
		sendBroadcast(test);
	}

	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// The value is re-read from the preferences, so a null key also refreshes the pause
			// flag.
			if (key == null || key.equals(PrefUtils.getKey(context, R.string.simulation_paused_key)))
			{
				if (PrefUtils.getBoolean(context, R.string.simulation_paused_key, false))
				{
					isReproducingPaused = true;
				}
				else
				{
					isReproducingPaused = false;
					// While paused, the test thread adds each paused second to pauseCounter as
					// well, so the test clock in the loop skips them.
				}
			}
		}
	};

	/**
	 * In-process binder that hands clients the service until it is detached, then reports itself
	 * dead and calls the single linked death recipient.
	 */
	static class ServiceBinder extends Binder
	{
		private EliteTestService service;
		/**
		 * Holds one recipient; a later linkToDeath replaces the earlier one, and flags are
		 * ignored.
		 */
		private DeathRecipient deathRecipient;

		public ServiceBinder(EliteTestService service)
		{
			this.service = service;
		}

		@Override
		public boolean pingBinder()
		{
			return isBinderAlive();
		}

		EliteTestService getService()
		{
			return service;
		}

		@Override
		public boolean isBinderAlive()
		{
			// Alive while the service reference is held; false after detachFromService.
			return service != null;
		}

		@Override
		public void linkToDeath(DeathRecipient recipient, int flags)
		{
			deathRecipient = recipient;
		}

		@Override
		public boolean unlinkToDeath(DeathRecipient recipient, int flags)
		{
			// Unlinking fails once the binder is detached.
			if (!isBinderAlive())
			{
				return false;
			}
			else
			{
				deathRecipient = null;
				return true;
			}
		}

		private void detachFromService()
		{
			service = null;
			// Clears any local interface attached to this binder.
			attachInterface(null, null);

			if (deathRecipient != null)
			{
				// Calls the client directly, since this in-process binder never dies on its own.
				deathRecipient.binderDied();
			}
		}
	}

	/**
	 * True enters the foreground with an ongoing notification that opens SplashActivity as the
	 * launcher would; false leaves the foreground and cancels the extra watch notification.
	 */
	private void showNotification(boolean status)
	{
		if (status)
		{
			Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Create phone notification
			NotificationCompat.Builder phoneBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher_notification)
					.setContentTitle(getString(R.string.application_name))
					.setContentText(getString(R.string.elite_simulator_notification))
					.setContentIntent(contentIntent)
					.setOngoing(true);

			startForegroundService(phoneBuilder.build());

			// Create watch notifications
			int sdk = Build.VERSION.SDK_INT;
			// Only API 18 to 19 get an extra grouped notification under a fixed id, which the
			// false branch cancels.
			if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sdk <= Build.VERSION_CODES.KITKAT)
			{
				// Create first watch notification
				NotificationCompat.Builder watchBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher_notification)
						.setContentTitle(getString(R.string.application_name))
						.setContentText(getString(R.string.elite_simulator_notification))
						.setContentIntent(contentIntent)
						.setGroup("GROUP")
						.setGroupSummary(false);

				// Gets an instance of the NotificationManager service
				NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

				// Builds the notification and issues it.
				mNotificationManager.notify(1241597842, watchBuilder.build());
			}
		}
		else
		{
			stopForegroundService();

			// cancel if old notification present
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
			mNotificationManager.cancel(1241597842);
		}
	}

	protected void startForegroundService(Notification notification)
	{
		// Foreground notification id, separate from the watch notification id.
		final int ID_SERVICE = 1;
		startForeground(ID_SERVICE, notification);
	}

	protected void stopForegroundService()
	{
		// true also removes the foreground notification.
		stopForeground(true);
	}
}
