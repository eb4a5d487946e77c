// Stand-in for the Baidu location result: a position and the few attributes the callers set.
package com.baidu.location;

/**
 * Unlike the Baidu class, this stub has no getters for locType, radius, direction, time, floor or
 * the building fields, so values set through them can't be read back; the real BDLocation offers
 * getLocType, getRadius and the like.
 */
public class BDLocation {
	private int locType;
	private double latitude, longitude;
	private float radius, direction;
	private String time, floor, buildingID, buildingName, networkLocationType;
	private int parkAvailable;
	private boolean indoorLocMode;

	public BDLocation() {
	}

	public BDLocation(BDLocation l) {
		locType = l.locType;
		latitude = l.latitude;
		longitude = l.longitude;
		radius = l.radius;
		direction = l.direction;
		time = l.time;
		floor = l.floor;
		buildingID = l.buildingID;
		buildingName = l.buildingName;
		networkLocationType = l.networkLocationType;
		parkAvailable = l.parkAvailable;
		indoorLocMode = l.indoorLocMode;
	}

	/** 61 GPS fix, 161 network fix */
	public void setLocType(int locType) {
		this.locType = locType;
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

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public void setBuildingID(String buildingID) {
		this.buildingID = buildingID;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public void setParkAvailable(int parkAvailable) {
		this.parkAvailable = parkAvailable;
	}

	public void setNetworkLocationType(String networkLocationType) {
		this.networkLocationType = networkLocationType;
	}

	public void setIndoorLocMode(boolean indoorLocMode) {
		this.indoorLocMode = indoorLocMode;
	}
}
