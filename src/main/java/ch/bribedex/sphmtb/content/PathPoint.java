/*
 * Plain holder for one pathpoints row, with toLocation turning its coordinates into an
 * android.location.Location.
 */
package ch.bribedex.sphmtb.content;

import android.location.Location;

/**
 * Row of the pathpoints table.
 */
public class PathPoint {
	/**
	 * -1 until a local row id is set.
	 */
	private long id = -1;
	private long pathId = -1;
	private double latitude = 0;
	private double longitude = 0;
	private int altitude = 0;
	private int position = 0;
	
	public PathPoint() { }
	
	/**
	 * Builds a new Location with an empty provider name and sets only latitude, longitude and
	 * altitude, the int altitude widening to double; every other Location property is left at its
	 * default.
	 */
	public Location toLocation() {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		return location;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getPathId() {
		return pathId;
	}
	public void setPathId(long pathId) {
		this.pathId = pathId;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public int getAltitude() {
		return altitude;
	}
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
}
