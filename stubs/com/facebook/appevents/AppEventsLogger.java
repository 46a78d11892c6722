/*
 * activateApp here logs nothing, unlike Facebook's, which records app activation.
 */
package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for Facebook's analytics (a service that is not rebuilt here): does nothing.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
