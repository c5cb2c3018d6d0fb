// Stand-in for DataDroid 2.x com.foxykeep.datadroid.requestmanager.Request (typed request parameters).
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;

import java.util.Objects;

/**
 * This stub is not Parcelable, unlike DataDroid's Request, which travels to its service inside an
 * Intent.
 */
public final class Request {

	private final int mRequestType;
	private boolean mMemoryCacheEnabled;
	private final Bundle mParams = new Bundle();

	public Request(int requestType) {
		mRequestType = requestType;
	}

	public int getRequestType() {
		return mRequestType;
	}

	public void setMemoryCacheEnabled(boolean enabled) {
		mMemoryCacheEnabled = enabled;
	}

	public boolean isMemoryCacheEnabled() {
		return mMemoryCacheEnabled;
	}

	public Request put(String name, boolean value) {
		mParams.putBoolean(name, value);
		return this;
	}

	public Request put(String name, int value) {
		mParams.putInt(name, value);
		return this;
	}

	public Request put(String name, long value) {
		mParams.putLong(name, value);
		return this;
	}

	public Request put(String name, float value) {
		mParams.putFloat(name, value);
		return this;
	}

	public Request put(String name, double value) {
		mParams.putDouble(name, value);
		return this;
	}

	public Request put(String name, String value) {
		mParams.putString(name, value);
		return this;
	}

	// A value stored under another type reads as the default, as in a Bundle.
	public boolean getBoolean(String name) {
		return mParams.getBoolean(name);
	}

	public int getInt(String name) {
		return mParams.getInt(name);
	}

	public long getLong(String name) {
		return mParams.getLong(name);
	}

	public float getFloat(String name) {
		return mParams.getFloat(name);
	}

	public double getDouble(String name) {
		return mParams.getDouble(name);
	}

	public String getDoubleAsString(String name) {
		return String.valueOf(getDouble(name));
	}

	public String getString(String name) {
		return mParams.getString(name);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Request)) {
			return false;
		}
		Request other = (Request) o;
		if (other.mRequestType != mRequestType || !other.mParams.keySet().equals(mParams.keySet())) {
			return false;
		}
		for (String key : mParams.keySet()) {
			if (!Objects.equals(mParams.get(key), other.mParams.get(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = mRequestType;
		for (String key : mParams.keySet()) {
			hash += key.hashCode() ^ Objects.hashCode(mParams.get(key));
		}
		return hash;
	}
}
