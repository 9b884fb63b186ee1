// Stand-in for the Flurry Analytics SDK, whose servers can't be reached from here. It sends
// nothing: each event goes to the Android log, so a run can read what was reported.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    /**
     * This returns nothing, while the SDK's logEvent returns a FlurryEventRecordStatus.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventName + " " + parameters);
    }
}
