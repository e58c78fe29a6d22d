/*
 * Runs a worker loop that, while the application's fake flag is set, pushes the application's fake
 * coordinates into mock GPS and network providers about every 100 ms and keeps an ongoing
 * notification showing the current place name. The application object holds all the shared state:
 * the flag, the place name, and the fake and real coordinates. When the flag clears, the real
 * coordinates are posted once if they are known, the test providers are removed, and the
 * notification is cancelled. A SecurityException from the location calls clears the flag, which
 * ends the loop.
 */
package com.meltabex.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class SetLocationService extends IntentService  {
	
	private static final String TAG = SetLocationService.class.getName();
	/**
	 * One fixed id, so each showNotify call replaces the previous notification and the final
	 * cancel removes it.
	 */
	public static final int  NOTIFY_ID = 101;
	private NotificationManager nm;
	private App app;
	/**
	 * Place name from the last comparison; it starts empty, so a non-empty name causes one extra
	 * notification refresh on the first pass.
	 */
	private String message = "";
	
	public SetLocationService() {
		super("SetLocationService");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        app = (App) getApplication();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		showNotify();
		
		// Runs on the IntentService worker thread and exits only once the flag is cleared, either
		// elsewhere or by the SecurityException handlers in setMockLocation.
		while(app.isFakeStarted()) {
			if ( !TextUtils.equals(message, app.getLocationName()) ) {
				message = app.getLocationName();
				showNotify();
			}
			try {
				setMockLocation(true);
				// A 100 ms pause means the mock fix is re-posted about ten times a second.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// This guard is needed because createLocation reads the real coordinates whenever fake is
		// false.
		if ( app.getRealLocation() != null ) {
            setMockLocation(false);
        }
		
	    nm.cancel(NOTIFY_ID);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint({"HardwareIds", "NewApi"})
    @RequiresPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    private void setMockLocation(boolean fake){
    	// Each provider has its own try block, so a general failure on GPS still lets the network
    	// provider update; only a SecurityException on GPS returns early.
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	try
    	{
    		try {
    			// addTestProvider throws IllegalArgumentException when the provider already
    			// exists; it is ignored so that each loop pass reuses the provider.
    			locationManager.addTestProvider(LocationManager.GPS_PROVIDER,
    					false, false, false, false, true, true, true,
    					Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
    		} catch (IllegalArgumentException alreadyAdded) {
    		}

    		locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER,
    				LocationProvider.AVAILABLE, null, System.currentTimeMillis());

    		locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
    		locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, createLocation(LocationManager.GPS_PROVIDER, fake));
    		// With fake false, the real position is posted once and then the test provider is
    		// removed.
    		if ( !fake ) locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
    	}
    	catch ( SecurityException ex) {
    		// Clearing the flag makes the loop in onHandleIntent stop after this pass.
    		app.setFakeStarted(false);
    		Log.e(TAG, "setMockLocation fail", ex);
    		return;
		} catch (Exception e) {
			Log.e(TAG, "set gps fail", e);
		}
    	
    	try
    	{
	    	try {
	    		locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER,
						false, false, false, false, true, true, true,
						Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
	    	} catch (IllegalArgumentException alreadyAdded) {
	    	}
		
			locationManager.setTestProviderStatus(LocationManager.NETWORK_PROVIDER,
					LocationProvider.AVAILABLE, null, System.currentTimeMillis());
		
			locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, createLocation(LocationManager.NETWORK_PROVIDER, fake));
			if ( !fake ) locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
			
    	}
    	catch ( SecurityException ex) {
    		app.setFakeStarted(false);
    		Log.e(TAG, "setMockLocation fail", ex);
    	} catch (Exception e) {
    		Log.e(TAG, "set network fail", e);
		}
    }
	
	/**
	 * Builds a fix from the fake or real coordinates, with accuracy 0.5, speed 5, zero bearing and
	 * altitude, stamped with the current wall-clock time.
	 */
	private Location createLocation(String provider, boolean fake) {
		Location newLocation = new Location(provider);
		if ( fake ) {
			newLocation.setLatitude(app.getFakeLocation().latitude);
			newLocation.setLongitude(app.getFakeLocation().longitude);
		} else {
			newLocation.setLatitude(app.getRealLocation().latitude);
			newLocation.setLongitude(app.getRealLocation().longitude);
		}
        newLocation.setAccuracy(0.5f);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setBearing(0.0f);
        newLocation.setAltitude(0);
        newLocation.setSpeed(5.0f);

        // The elapsed-realtime field and setter exist only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        // Hidden API that fills in any missing fields so the mock location is accepted
        try {
            Method fixLocationMethod = Location.class.getMethod("makeComplete");
            if (fixLocationMethod != null) {
                fixLocationMethod.invoke(newLocation);
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return newLocation;
	}
	
	private void showNotify() {
		// Tapping the notification opens MapActivity, with its parent stack rebuilt so Back
		// navigation works.
		Intent resultIntent = new Intent(this, MapActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MapActivity.class);
	    stackBuilder.addNextIntent(resultIntent);
	    PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                0,
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );
	    
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_fake_service);
		notificationBuilder.setContentTitle(getString(R.string.fake_location_title));
		// A null name, or one of two characters or fewer, falls back to the generic new-location
		// text.
		if ( app.getLocationName() != null && app.getLocationName().length() > 2 )
			notificationBuilder.setContentText(getString(R.string.fake_location_text) + " " + app.getLocationName());
		else
			notificationBuilder.setContentText(getString(R.string.new_location));

		notificationBuilder.setContentIntent(resultPendingIntent);
		Notification n = notificationBuilder.build();
		// The ongoing flag stops the notification from being swiped away while the loop runs.
		n.flags |= Notification.FLAG_ONGOING_EVENT;  
		nm.notify(NOTIFY_ID, n);
	}
}
