// Stand-in for the crash-reporting service (called as com.b.a.a_2), which can't be had here:
// nothing is sent anywhere, the reported throwable is only written to the log.
package com.b.a;

import android.util.Log;

public class a_2 {

    private static final String TAG = "CrashReporting";

    /** Starts the reporter if needed; the stand-in has nothing to start. */
    public static void e() {
    }

    /** Reports a throwable: logs it. */
    public static void a(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
