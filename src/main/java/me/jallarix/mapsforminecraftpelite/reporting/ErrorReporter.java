package me.jallarix.mapsforminecraftpelite.reporting;

import me.jallarix.mapsforminecraftpelite.MapsForMinecraftPe;

public class ErrorReporter {

    /**
     * Reports only when MapsForMinecraftPe.shouldSendErrorReports() is true; otherwise the throwable is dropped.
     */
    public static void reportError(Throwable throwable) {
        if (MapsForMinecraftPe.shouldSendErrorReports()) {
            com.b.a.a_2.e();
            com.b.a.a_2.a(throwable);
        }
    }

}
