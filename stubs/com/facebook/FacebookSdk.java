/*
 * sdkInitialize here does nothing, unlike Facebook's SDK, which sets itself up.
 */
package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook's SDK (a sign-in and analytics service that is not rebuilt here): does nothing.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
