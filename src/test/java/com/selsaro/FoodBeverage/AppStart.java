/*
 * Test helper that starts the app as a launcher would. It checks that StartActivity forwards to
 * MainActivity and builds MainActivity from that intent. It then gives tests the page's JavaScript
 * bridge and its last page call.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, and hands the tests the page's bridge. */
public final class AppStart {

    public static ActivityController<MainActivity> launch() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The intent StartActivity started is reused, so MainActivity sees the same extras.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        android.util.Log.i("AppStart", "MainActivity loaded " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        return main;
    }

    public static MainActivity.WebAppInterface service() {
        // The bridge object registered on the WebView under the name service.
        return (MainActivity.WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("service");
    }

    public static String lastPageCall() {
        // Runs queued main-thread work first, so posted page calls have been made.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }
}
