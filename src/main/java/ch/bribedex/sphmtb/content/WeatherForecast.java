/*
 * Plain mutable holder for one weather forecast linked to a session. Values are set and read one
 * field at a time through the setters and getters, and no value is checked or converted.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the weatherforecasts table; sessionId is stored in session_id_fk.
 */
public class WeatherForecast {
	/**
	 * Stays -1 until setId is called; nothing here assigns a row id.
	 */
	private long id = -1;
	private long timestamp = 0;
	private String summary = "";
	private float temperature = 0;
	private float windSpeed = 0;
	private float windBearing = 0;
	/**
	 * Stays -1 until setSessionId links the forecast to a session.
	 */
	private long sessionId = -1;
	
	public WeatherForecast() { }
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	public float getWindSpeed() {
		return windSpeed;
	}
	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}
	public float getWindBearing() {
		return windBearing;
	}
	public void setWindBearing(float windBearing) {
		this.windBearing = windBearing;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}
