/*
 * Records the application instance and its cache directory in statics when the process starts, so
 * code without a Context can reach them. The preference lookup goes through the stored instance,
 * so it is usable only after onCreate has run.
 */
package me.jallarix.mapsforminecraftpelite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The application. Keeps the cache directory that MapApi and UrlFetcher build their HTTP caches
 * on, and answers whether error reports may be sent.
 */
public class MapsForMinecraftPe extends Application {

    /**
     * The cache directory. Set in onCreate, before any activity or MapApi call runs.
     */
    public static File cacheDir;

    /**
     * Null until onCreate, so shouldSendErrorReports needs the application to have started.
     */
    private static MapsForMinecraftPe application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Set before any activity is created, since Application.onCreate runs first.
        cacheDir = getCacheDir();
    }

    /**
     * Whether error reports may be sent. Read on every call from the setting AppSettingsActivity
     * saves, so a change applies at once. Defaults to true, as the settings screen does.
     */
    public static boolean shouldSendErrorReports() {
        // This is the same private preference file and key that the settings screen writes, so
        // both must stay in step.
        SharedPreferences sharedPreferences = application.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("should_send_error_reports", true);
    }

}
