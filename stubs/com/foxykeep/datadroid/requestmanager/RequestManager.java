// Stand-in for DataDroid 2.x com.foxykeep.datadroid.requestmanager.RequestManager: runs each request's Operation on
// the service's worker threads and hands the result back to the listeners on the main thread.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.service.RequestService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestManager {

	public static interface RequestListener extends EventListener {

		public void onRequestFinished(Request request, Bundle resultData);

		public void onRequestConnectionError(Request request, int statusCode);

		public void onRequestDataError(Request request);

		public void onRequestCustomError(Request request, Bundle resultData);
	}

	private static final int MAX_CACHED = 30;
	private static final Map<Class<?>, RequestService> SERVICES = new HashMap<Class<?>, RequestService>();

	private final Context mContext;
	private final RequestService mService;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<Request, List<WeakReference<RequestListener>>> mInProgress =
			new HashMap<Request, List<WeakReference<RequestListener>>>();
	private final Map<Request, Bundle> mMemoryCache = new LinkedHashMap<Request, Bundle>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Request, Bundle> eldest) {
			return size() > MAX_CACHED;
		}
	};

	protected RequestManager(Context context, Class<? extends RequestService> requestService) {
		mContext = context.getApplicationContext();
		// One RequestService per class is built through its no-argument constructor and shared by
		// every manager in the process; DataDroid instead starts its Android service with an
		// Intent on each execute.
		synchronized (SERVICES) {
			RequestService service = SERVICES.get(requestService);
			if (service == null) {
				try {
					service = requestService.newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				SERVICES.put(requestService, service);
			}
			mService = service;
		}
	}

	public final void execute(final Request request, RequestListener listener) {
		synchronized (mInProgress) {
			if (mInProgress.containsKey(request)) {
				addRequestListener(listener, request);
				return;
			}
			mInProgress.put(request, new ArrayList<WeakReference<RequestListener>>());
			addRequestListener(listener, request);
		}
		mService.submit(new Runnable() {
			@Override
			public void run() {
				runOperation(request);
			}
		});
	}

	private void runOperation(final Request request) {
		Bundle result = null;
		int kind = 0;
		int statusCode = 0;
		try {
			result = mService.getOperationForType(request.getRequestType()).execute(mContext, request);
		} catch (ConnectionException e) {
			kind = 1;
			statusCode = e.getStatusCode();
		} catch (CustomRequestException e) {
			// A custom error reaches listeners with an empty Bundle in this stub, whereas
			// DataDroid's service lets the RequestService build that Bundle from the exception.
			kind = 3;
		} catch (Exception e) {
			kind = 2;
		}
		final Bundle resultData = result == null ? new Bundle() : result;
		final int errorKind = kind;
		final int errorCode = statusCode;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<WeakReference<RequestListener>> listeners;
				synchronized (mInProgress) {
					listeners = mInProgress.remove(request);
					if (errorKind == 0 && request.isMemoryCacheEnabled()) {
						mMemoryCache.put(request, resultData);
					}
				}
				for (WeakReference<RequestListener> ref : listeners) {
					RequestListener listener = ref.get();
					if (listener == null) {
						continue;
					}
					switch (errorKind) {
					case 0:
						listener.onRequestFinished(request, resultData);
						break;
					case 1:
						listener.onRequestConnectionError(request, errorCode);
						break;
					case 2:
						listener.onRequestDataError(request);
						break;
					default:
						listener.onRequestCustomError(request, resultData);
						break;
					}
				}
			}
		});
	}

	/** A request not in progress is left alone. */
	public final void addRequestListener(RequestListener listener, Request request) {
		synchronized (mInProgress) {
			List<WeakReference<RequestListener>> listeners = mInProgress.get(request);
			if (listener != null && listeners != null) {
				listeners.add(new WeakReference<RequestListener>(listener));
			}
		}
	}

	public final void removeRequestListener(RequestListener listener) {
		synchronized (mInProgress) {
			for (List<WeakReference<RequestListener>> listeners : mInProgress.values()) {
				for (int i = listeners.size() - 1; i >= 0; i--) {
					if (listeners.get(i).get() == listener) {
						listeners.remove(i);
					}
				}
			}
		}
	}

	public final boolean isRequestInProgress(Request request) {
		synchronized (mInProgress) {
			return mInProgress.containsKey(request);
		}
	}

	public final void callListenerWithCachedData(RequestListener listener, Request request) {
		Bundle cached;
		synchronized (mInProgress) {
			cached = request.isMemoryCacheEnabled() ? mMemoryCache.get(request) : null;
		}
		if (cached != null) {
			listener.onRequestFinished(request, cached);
		} else {
			listener.onRequestConnectionError(request, -1);
		}
	}
}
