// Stand-in for the forecast.io client com.arcusweather.forecastio.ForecastIO: one GET to the service whose base is the system property sphmtb.forecast.base.
package com.arcusweather.forecastio;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * makeRequest sends the parameters, URL-encoded as a query, to the address fixed at construction,
 * keeps the body as UTF-8 text and rethrows I/O failures unchecked.
 */
public class ForecastIO {

	private final String url;
	private Map<String, String> requestParams = new HashMap<String, String>();
	private String responseString;

	public ForecastIO(String apiKey, Double latitude, Double longitude) {
		url = System.getProperty("sphmtb.forecast.base", "https://api.forecast.io/forecast") + "/" + apiKey + "/"
				+ latitude + "," + longitude;
	}

	public void setRequestParams(HashMap<String, String> params) {
		requestParams = params;
	}

	public void makeRequest() {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : requestParams.entrySet()) {
				query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			try (InputStream in = new URL(url + query).openStream()) {
				responseString = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getResponseString() {
		return responseString;
	}
}
