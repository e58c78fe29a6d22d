/*
 * Robolectric tests that press MapActivity's button and run SetLocationService from the exact
 * intent the button started, then poll the shadowed LocationManager and NotificationManager for
 * the results. The first test covers a start, renaming while running, a stop that restores the
 * real latitude, and a refused unparsable entry. The second swaps in a LocationManager shadow
 * whose enabling of test providers throws, and expects the service to stop itself and clear the
 * flag.
 */
package com.meltabex.common;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;

import com.meltabex.fakelocation.FakeLocationApp;
import com.meltabex.stubs.ShadowMockLocationManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class FakeLocationTest {

	private final App app = (App) RuntimeEnvironment.getApplication();
	private final LocationManager locations = app.getSystemService(LocationManager.class);
	private final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
	private final Button button = activity.findViewById(R.id.toggle);

	@Test
	public void buttonFakesEachTypedPlaceUntilStop() throws Exception {
		assertTrue(app instanceof FakeLocationApp);
		// Granted before the click, so that toggleFake copies the simulated GPS fix at latitude
		// 51.5 into App's real location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location real = new Location(GPS_PROVIDER);
		real.setLatitude(51.5);
		shadowOf(locations).simulateLocation(real);
		Service service = run("NY");
		// Polled, because the service updates both providers and the notification on its own
		// schedule.
		await(() -> latitude(GPS_PROVIDER) == 40.69 && latitude(NETWORK_PROVIDER) == 40.69
				&& text().equals(app.getString(R.string.new_location)));
		// Renaming through App while running must reach the notification without another click.
		app.setLocationName("Liberty Island");
		await(() -> text().equals(app.getString(R.string.fake_location_text) + " Liberty Island"));
		assertEquals(app.getString(R.string.fake_location_title), shadowOf(notification()).getContentTitle());
		assertTrue(shadowOf(notification()).isOngoing());
		// A null name returns the text to the plain new-location string.
		app.setLocationName(null);
		await(() -> text().equals(app.getString(R.string.new_location)));
		Thread.sleep(300);
		button.performClick();
		await(() -> shadowOf(service).isStoppedBySelf());
		// Stopping must bring back the 51.5 captured at start.
		assertEquals(51.5, latitude(GPS_PROVIDER), 0);
		assertNull(notification());

		// With the fake off, "north" fails parsing, so the flag stays off and no further service
		// start is queued.
		click("north", "2.29", "Nowhere");
		assertFalse(app.isFakeStarted());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	@Config(shadows = RefusingLocationManager.class)
	public void refusedMockLocationEndsTheFake() throws Exception {
		Service service = run("Liberty Island");
		await(() -> shadowOf(service).isStoppedBySelf());
		// The SecurityException from enabling test providers must leave the app not faking.
		assertFalse(app.isFakeStarted());
	}

	@Implements(LocationManager.class)
	public static class RefusingLocationManager extends ShadowMockLocationManager {
		@Implementation
		protected void setTestProviderEnabled(String provider, boolean enabled) {
			throw new SecurityException();
		}
	}

	private Service run(String name) {
		// Runs onCreate and then one onStartCommand with start id 1.
		return Robolectric.buildService(SetLocationService.class, start("40.69", "-74.04", name)).create().startCommand(0, 1).get();
	}

	private Intent start(String latitude, String longitude, String name) {
		click(latitude, longitude, name);
		assertTrue(app.isFakeStarted());
		// Compared as joined strings, so "-74.04" must survive parsing to a double and printing
		// back unchanged.
		assertEquals(latitude + "," + longitude, app.getFakeLocation().latitude + "," + app.getFakeLocation().longitude);
		assertEquals(name, app.getLocationName());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetLocationService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private void click(String latitude, String longitude, String name) {
		((EditText) activity.findViewById(R.id.latitude)).setText(latitude);
		((EditText) activity.findViewById(R.id.longitude)).setText(longitude);
		((EditText) activity.findViewById(R.id.name)).setText(name);
		button.performClick();
	}

	private double latitude(String provider) {
		Location location = locations.getLastKnownLocation(provider);
		// A provider with no fix reads as 0, so await keeps polling instead of failing on null.
		return location == null ? 0 : location.getLatitude();
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SetLocationService.NOTIFY_ID);
	}

	private String text() {
		// Empty text while no notification is posted keeps the polled comparisons false instead of
		// throwing.
		return notification() == null ? "" : shadowOf(notification()).getContentText().toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 10 seconds pass without the condition holding, checking every 10
			// ms.
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
