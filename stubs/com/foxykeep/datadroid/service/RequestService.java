// Stand-in for DataDroid 2.x com.foxykeep.datadroid.service.RequestService (operations are run by RequestManager).
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike DataDroid's RequestService, this stub reads no intents and runs no operations by itself;
 * work runs only through submit.
 */
public abstract class RequestService extends Service {

	private ExecutorService mExecutor;

	public interface Operation {
		Bundle execute(Context context, Request request) throws ConnectionException, DataException,
				CustomRequestException;
	}

	public abstract Operation getOperationForType(int requestType);

	protected int getMaximumNumberOfThreads() {
		return 1;
	}

	/** Stand-in plumbing: runs a task on this service's workers, in queue order. */
	public final synchronized void submit(Runnable task) {
		if (mExecutor == null) {
			mExecutor = Executors.newFixedThreadPool(getMaximumNumberOfThreads(), r -> {
				Thread t = new Thread(r, getClass().getSimpleName());
				t.setDaemon(true);
				return t;
			});
		}
		mExecutor.execute(task);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
