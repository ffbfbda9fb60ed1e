/*
 * Publishes the Application object through a static accessor once onCreate has run, for code
 * lacking a Context.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import android.app.Application;

public class IcmApp extends Application {

    private static IcmApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized IcmApp getInstance() {
        return instance;
    }
}
