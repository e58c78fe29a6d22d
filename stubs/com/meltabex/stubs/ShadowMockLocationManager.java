package com.meltabex.stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Stand-in for the phone's mock-location providers: what is pushed becomes the last known location. */
@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {

	@Implementation
	protected void setTestProviderEnabled(String provider, boolean enabled) {
		setProviderEnabled(provider, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		simulateLocation(provider, location);
	}
}
