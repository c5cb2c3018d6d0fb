// Stand-in for the forecast.io client com.arcusweather.forecastio.ForecastIODataPoint: one data point, each value as text.
package com.arcusweather.forecastio;

import org.json.JSONObject;

public class ForecastIODataPoint {

	private final JSONObject data;

	ForecastIODataPoint(JSONObject data) {
		this.data = data;
	}

	/** null when the point has no such value. */
	public String getValue(String key) {
		return data.optString(key, null);
	}
}
