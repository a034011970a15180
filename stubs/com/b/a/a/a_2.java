// Stand-in for the analytics service (called as com.b.a.a.a_2), which can't be had here:
// nothing is sent anywhere, each event is only written to the log.
package com.b.a.a;

import android.util.Log;

public class a_2 {

    private static final String TAG = "Analytics";
    private static final a_2 INSTANCE = new a_2();

    /** The one instance. */
    public static a_2 c() {
        return INSTANCE;
    }

    /** Records a content-view event: logs it. */
    public void a(k event) {
        Log.i(TAG, event.toString());
    }

    /** Records a share event: logs it. */
    public void a(ab event) {
        Log.i(TAG, event.toString());
    }
}
