/*
 * Runs as a request-service operation that fetches current weather for the active recording
 * session's last valid location, stores it as a forecast record and copies temperature and wind
 * into preferences. execute first checks network connectivity, then sets up the provider helper
 * and calls downloadAllWeatherForecast. That method's boolean decides the result flag in the
 * returned bundle. downloadAllWeatherForecast uses the provider helper field, so execute must have
 * set it first.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.WeatherForecast;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.arcusweather.forecastio.ForecastIO;
import com.arcusweather.forecastio.ForecastIOResponse;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;

public class WeatherForecastAllDownload implements RequestService.Operation {
    public static final String TAG = "SPH." + WeatherForecastAllDownload.class.getSimpleName();

    /**
     * Assigned on each execute call and then used by downloadAllWeatherForecast to read the
     * session sample and insert the forecast.
     */
    private TDTrainerProviderUtils tdtProviderUtils;
    private Bundle bundle;

    /**
     * This is where we handle the request
     *
     * @param context The context
     * @param request The request to handle
     * @return The request result represented as a bundle
     * @throws ConnectionException If there is a problem with the connection
     * @throws DataException       If there is a problem with the received data
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        bundle = new Bundle();
        // Defaults to false, so every early return reports failure; only the final step sets it to
        // true.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.weatherForecastDownloadResult", false);

        // Without a network connection the method returns before touching preferences or the
        // provider.
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        Log.d(TAG, "Downloading new weather forecast...");

        if (!downloadAllWeatherForecast(context))
            return bundle;

        bundle.putBoolean("ch.bribedex.sphmtb.extra.weatherForecastDownloadResult", true);
        return bundle;
    }

    /**
     * Download the current weather for the last valid sample of the recording session and store it
     *
     * @param context context
     * @return TRUE if there were no errors in the entire process, otherwise FALSE
     */
    public boolean downloadAllWeatherForecast(Context context) {
        try {

            // Getting last weather update from external service provider
            final long sessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
            // A session id of -1 means no recording session. Wind speed and bearing are reset to 0
            // here, but temperature keeps its last value, unlike the catch block, which resets all
            // three.
            if (sessionId == -1L) {
                //== Reset Wind ==============================
                PrefUtils.setFloat(context, R.string.recording_wind_speed_key, 0);
                PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
                return false;
            }

            // A null sample means the session has no valid location yet and takes the same
            // wind-reset path as a missing session.
            Location currentLocation = tdtProviderUtils.getLastValidSessionSample(sessionId);

            if (currentLocation == null) {
                //== Reset Wind ==============================
                PrefUtils.setFloat(context, R.string.recording_wind_speed_key, 0);
                PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
                return false;
            }

            ForecastIO fio = new ForecastIO("YOUR_FORECAST_IO_API_KEY", currentLocation.getLatitude(), currentLocation.getLongitude());
            HashMap<String, String> params = new HashMap<String, String>();
            // SI units are requested, and the exclude list leaves only the current-conditions
            // block that getCurrently reads below.
            params.put("units",    "si");
            params.put("exclude",  "minutely,hourly,daily,alerts,flags");
            params.put("userAgent","Custom User Agent 1.0");
            fio.setRequestParams(params);
            fio.makeRequest();

            String responseString = fio.getResponseString();

            ForecastIOResponse fioResp = new ForecastIOResponse(responseString);

            // All values come back as strings and are parsed below. A missing field makes
            // Long.parseLong or Float.parseFloat throw, which lands in the catch block and resets
            // the stored values.
            final String currentTime        = fioResp.getCurrently().getValue("time");
            final String currentWeather     = fioResp.getCurrently().getValue("summary");
            final String currentTemperature = fioResp.getCurrently().getValue("temperature");
            final String currentWindSpeed   = fioResp.getCurrently().getValue("windSpeed");
            final String currentWindBearing = fioResp.getCurrently().getValue("windBearing");

            Log.d(TAG, "currentTime: " + currentTime + " | " +
                    "currentWeather: " + currentWeather + " | " +
                    "currentTemperature: " + currentTemperature + " | " +
                    "currentWindSpeed: " + currentWindSpeed + " | " +
                    "currentWindBearing: " + currentWindBearing);

            WeatherForecast weatherForecast = new WeatherForecast();
            // All five values are parsed here, before the insert, so a malformed response never
            // writes a partial record. The same strings are parsed again for the preferences
            // below.
            weatherForecast.setTimestamp(Long.parseLong(currentTime));
            weatherForecast.setSummary(currentWeather);
            weatherForecast.setTemperature(Float.parseFloat(currentTemperature));
            weatherForecast.setWindSpeed(Float.parseFloat(currentWindSpeed));
            weatherForecast.setWindBearing(Float.parseFloat(currentWindBearing));
            // Links the forecast record to the session whose last sample supplied the coordinates.
            weatherForecast.setSessionId(sessionId);
            tdtProviderUtils.insertWeatherForecast(weatherForecast);

            // Preferences are updated only after the insert, so they always match the stored
            // record.
            PrefUtils.setFloat(context, R.string.recording_temperature_key, Float.parseFloat(currentTemperature));
            PrefUtils.setFloat(context, R.string.recording_wind_speed_key, Float.parseFloat(currentWindSpeed));
            PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, Float.parseFloat(currentWindBearing));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            //== Reset Wind and Temperature ==============================
            PrefUtils.setFloat(context, R.string.recording_temperature_key, 0);
            PrefUtils.setFloat(context, R.string.recording_wind_speed_key,   0);
            PrefUtils.setFloat(context, R.string.recording_wind_bearing_key, 0);
            return false;
        }
    }
}
