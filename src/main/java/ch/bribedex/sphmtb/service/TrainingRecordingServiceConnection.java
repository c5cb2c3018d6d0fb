package ch.bribedex.sphmtb.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphmtb.Log;

/**
 * Starts TrainingRecordingService and binds to it without BIND_AUTO_CREATE, so the service's own
 * stopSelf ends it even while bound. The callback runs on every change of the binding: connect,
 * disconnect, and the binderDied the service's binder calls when the service is destroyed.
 */
public class TrainingRecordingServiceConnection {
	private static final String TAG = "SPH." + TrainingRecordingServiceConnection.class.getSimpleName();

	private final Context context;
	private final Runnable bindChangedCallback;
	private volatile TrainingRecordingService trainingRecordingService;
	private boolean serviceIsBound = false;

	public TrainingRecordingServiceConnection(Context context, Runnable bindChangedCallback) {
		this.context = context;
		this.bindChangedCallback = bindChangedCallback;
	}

	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.d(TAG, "Service died.");
			trainingRecordingService = null;
			bindChangedCallback.run();
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			try {
				iBinder.linkToDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to bind a death recipient.");
			}
			trainingRecordingService = ((TrainingRecordingService.ServiceBinder) iBinder).getService();
			Log.d(TAG, "Service connected.");
			bindChangedCallback.run();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			trainingRecordingService = null;
			Log.w(TAG, "Service disconnected.");
			bindChangedCallback.run();
		}
	};

	public void startAndBind() {
		Intent intent = new Intent(context, TrainingRecordingService.class);
		context.startService(intent);
		context.bindService(intent, serviceConnection, 0);
		serviceIsBound = true;
	}

	public void unbind() {
		if (serviceIsBound) {
			context.unbindService(serviceConnection);
			serviceIsBound = false;
		}
		trainingRecordingService = null;
	}

	/**
	 * Null unless connected to a running service.
	 */
	public TrainingRecordingService getServiceIfBound() {
		return trainingRecordingService;
	}
}
