/*
 * Lets an activity start and reach the simulator by binding to EliteSimulatorService with
 * BIND_AUTO_CREATE, which creates the service and so starts the simulation from its onCreate. On
 * connection the binder is cast to ServiceBinder, which works only within the same process, a
 * death recipient is linked, and the service object is kept. The reference is dropped when the
 * service's detach calls binderDied, or when the system reports a disconnect.
 */
package ch.bribedex.sphmtb.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ch.bribedex.sphmtb.Log;

import java.util.List;

public class EliteSimulatorServiceConnection {
	private static final String TAG = "SPH."+EliteSimulatorServiceConnection.class.getSimpleName();
    /**
     * Null until connected, and again after binderDied or onServiceDisconnected.
     */
    private EliteSimulatorService service;
    private EliteSimulatorService.ServiceBinder binder;
    private Context context; 
    /**
     * Set as soon as bindService is called, whatever its result; it keeps unbindService from
     * running twice.
     */
    private boolean serviceIsBound = false;
    
    public EliteSimulatorServiceConnection(Context context) {
		this.context = context;
    }
    
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "Service died.");
            service = null;
        }
    };
    
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            binder = (EliteSimulatorService.ServiceBinder) iBinder;
            try {
                // ServiceBinder only stores the recipient, which it calls when the simulation
                // stops.
                iBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to bind a death recipient.");
            }
            service = binder.getService();
            Log.d(TAG, "Servizio connesso! (" + service + ")");
        }
        
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            Log.w(TAG, "Servizio disconnesso in modo inatteso!");
        }
    };
    
    public void doStartAndBindService() {
        // Creates the service if it is not running; the simulation therefore begins with this
        // call.
        context.bindService(new Intent(context, EliteSimulatorService.class), mConnection, Context.BIND_AUTO_CREATE);
        serviceIsBound = true;
    }
 
    public void doUnbindAndStopService() {
        if(serviceIsBound) {
        	// When this is the only binding and nothing started the service, unbinding lets the
        	// system destroy it, which runs its onDestroy cleanup.
        	context.unbindService(mConnection);
        	serviceIsBound = false;
        }
    }
    
    private boolean isSimulatorServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the loop matches by fully qualified
        // class name.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (EliteSimulatorService.class.getName().equals(service.service.getClassName())) {
    			Log.i(TAG, "Elite simulation service already running...");
                return true;
            }
        }
        return false;
    }
}
