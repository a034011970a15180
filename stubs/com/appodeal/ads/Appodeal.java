// Stand-in for the Appodeal ad network (com.appodeal.ads.Appodeal), which can't be had here: no ad
// is fetched or shown; it only remembers which ad types were cached and logs a showing.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Appodeal {

    private static final String TAG = "Appodeal";
    private static final Set<Integer> loaded = new HashSet<>();

    /** Marks the ad type as loaded. */
    public static synchronized void cache(Activity activity, int adTypes) {
        // Loaded at once here; Appodeal itself loads asynchronously, so isLoaded turns true later.
        loaded.add(adTypes);
    }

    /** Whether the ad type is loaded. */
    public static synchronized boolean isLoaded(int adTypes) {
        return loaded.contains(adTypes);
    }

    /** Logs the showing and clears the loaded mark. */
    public static synchronized void show(Activity activity, int adTypes) {
        Log.i(TAG, "showing ad type " + adTypes);
        loaded.remove(adTypes);
    }
}
