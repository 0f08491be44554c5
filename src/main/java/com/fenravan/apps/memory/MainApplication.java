package com.fenravan.apps.memory;

import android.app.Application;

/**
 * Singleton implementation to provide a pseudo-static application instance
 * 
 */
public class MainApplication extends Application {
    /**
     * Null until the application's onCreate has run.
     */
    private static MainApplication mInstance;

    @Override
    public void onCreate() {
        mInstance = this;
    }

    public static MainApplication getInstance() {
        return mInstance;
    }
}
