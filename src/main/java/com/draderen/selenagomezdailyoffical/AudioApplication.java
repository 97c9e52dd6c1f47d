/*
 * Stores the application instance in NetworkUtils.context when the process starts, before any
 * activity or service is created.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.Application;

/**
 * Records the application context for NetworkUtils.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = this;
    }
}
