/*
 * IntentService whose worker thread is named by its constructor; onHandleIntent takes no action on
 * delivered intents.
 */
package me.jallarix.mapsforminecraftpelite;

import android.app.IntentService;
import android.content.Intent;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
