/*
 * Application subclass that adds OneSignal push setup after the shared App initialisation.
 */
package com.meltabex.fakelocation;

import com.meltabex.common.App;
import com.onesignal.OneSignal;

public class FakeLocationApp extends App {
    @Override
    public void onCreate() {
        super.onCreate();
        // OneSignal Initialization
        OneSignal.startInit(this).init();
    }
}
