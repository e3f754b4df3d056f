/*
 * Saves the application context in a static field when the Application is created, so getContext()
 * can return it from anywhere after that.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one: NetworkUtils reads
 * the connectivity state through it and AudioCacheMap finds the cache directory with it.
 */
public class AudioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Returns null only if called before onCreate has stored the context.
     */
    static Context getContext() {
        return appContext;
    }
}
