/*
 * Lets the test screen start the Elite test by binding to EliteTestService with BIND_AUTO_CREATE;
 * the last unbind destroys the service. The service reference is dropped when the service's
 * detach calls binderDied, or when the system reports a disconnect.
 */
package ch.bribedex.sphmtb.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphmtb.Log;

public class EliteTestServiceConnection {
	private static final String TAG = "SPH." + EliteTestServiceConnection.class.getSimpleName();

	private EliteTestService service;
	private final Context context;
	private boolean serviceIsBound = false;

	public EliteTestServiceConnection(Context context) {
		this.context = context;
	}

	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.d(TAG, "Service died.");
			service = null;
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			try {
				iBinder.linkToDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to bind a death recipient.");
			}
			service = ((EliteTestService.ServiceBinder) iBinder).getService();
			Log.d(TAG, "Servizio connesso! (" + service + ")");
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
			Log.w(TAG, "Servizio disconnesso in modo inatteso!");
		}
	};

	public void doStartAndBindService() {
		context.bindService(new Intent(context, EliteTestService.class), mConnection, Context.BIND_AUTO_CREATE);
		serviceIsBound = true;
	}

	public void doUnbindAndStopService() {
		if (serviceIsBound) {
			context.unbindService(mConnection);
			serviceIsBound = false;
		}
	}
}
