/*
 * Holds the shared fake-location state (whether faking is on, the place's name, the fake
 * coordinates and the real fix to restore) as plain volatile getters and setters with no checks.
 */
package com.meltabex.common;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;

/** The fake's state: volatile, as MapActivity sets it while SetLocationService's worker reads it. */
public class App extends Application {

	private volatile boolean fakeStarted;
	private volatile String locationName;
	private volatile LatLng fakeLocation;
	/**
	 * Stays null if no GPS fix was known at start, and otherwise keeps its old value, since
	 * MapActivity sets it only on a non-null fix.
	 */
	private volatile LatLng realLocation;

	public boolean isFakeStarted() {
		return fakeStarted;
	}

	public void setFakeStarted(boolean fakeStarted) {
		this.fakeStarted = fakeStarted;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public LatLng getFakeLocation() {
		return fakeLocation;
	}

	public void setFakeLocation(LatLng fakeLocation) {
		this.fakeLocation = fakeLocation;
	}

	public LatLng getRealLocation() {
		return realLocation;
	}

	public void setRealLocation(LatLng realLocation) {
		this.realLocation = realLocation;
	}
}
