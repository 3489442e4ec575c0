// Stand-in for Pusher Beams push notifications (needs Firebase Cloud Messaging, not reachable here): logs what it is given.
package com.pusher.pushnotifications;

import android.content.Context;
import android.util.Log;

public final class PushNotifications {
    private static final String TAG = "PushNotifications";

    public static void start(Context context, String instanceId) {
        Log.i(TAG, "start " + instanceId);
    }

    public static void subscribe(String interest) {
        Log.i(TAG, "subscribe " + interest);
    }
}
