/*
 * Reads the typed latitude, longitude and name into App, stores the last GPS fix as the real
 * location, turns the started flag on and starts SetLocationService. A second press only clears
 * the flag. The button's word is read back from App on creation and after each press, so it also
 * matches a fake already running when the screen is rebuilt.
 */
package com.meltabex.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

/** The app's screen: a place typed as latitude, longitude and name, and a start/stop button. */
public class MapActivity extends Activity {

	private App app;
	private Button toggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		app = (App) getApplication();
		toggle = findViewById(R.id.toggle);
		toggle.setOnClickListener(v -> toggleFake());
		showButtonWord();
		if (!hasLocationPermission()) {
			// A refusal is not handled here; toggleFake checks the permission again and, without
			// it, just skips storing the real location.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		}
	}

	private void toggleFake() {
		if (app.isFakeStarted()) {
			// Ends SetLocationService's loop, which then gives the real location back.
			app.setFakeStarted(false);
		} else {
			try {
				app.setFakeLocation(new LatLng(Double.parseDouble(typed(R.id.latitude)),
						Double.parseDouble(typed(R.id.longitude))));
			} catch (NumberFormatException e) {
				// An unparsable field, such as "north", returns before anything in App changes, so
				// the fake stays off and no service starts.
				return;
			}
			app.setLocationName(typed(R.id.name));
			if (hasLocationPermission()) {
				Location real = ((LocationManager) getSystemService(LOCATION_SERVICE))
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (real != null) {
					app.setRealLocation(new LatLng(real.getLatitude(), real.getLongitude()));
				}
			}
			// Set only after the place and name are stored, so a thread that reads the flag as on,
			// through this volatile write, also sees the new values.
			app.setFakeStarted(true);
			startService(new Intent(this, SetLocationService.class));
		}
		showButtonWord();
	}

	private String typed(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void showButtonWord() {
		toggle.setText(app.isFakeStarted() ? R.string.stop : R.string.start);
	}
}
