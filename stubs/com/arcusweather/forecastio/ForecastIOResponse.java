// Stand-in for the forecast.io client com.arcusweather.forecastio.ForecastIOResponse: the parsed answer, of which only "currently" is kept.
package com.arcusweather.forecastio;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastIOResponse {

	private final ForecastIODataPoint currently;

	public ForecastIOResponse(String responseString) {
		try {
			currently = new ForecastIODataPoint(new JSONObject(responseString).getJSONObject("currently"));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ForecastIODataPoint getCurrently() {
		return currently;
	}
}
