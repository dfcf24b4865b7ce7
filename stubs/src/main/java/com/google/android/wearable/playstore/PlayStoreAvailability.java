// Stand-in for the wearable support library's PlayStoreAvailability: the phone's Play Store is
// reachable exactly when a node of the stand-in data layer (Wearable) is connected.
package com.google.android.wearable.playstore;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

public class PlayStoreAvailability {
    public static final int PLAY_STORE_OFF_OR_UNAVAILABLE = 0;
    public static final int PLAY_STORE_ON = 1;
    public static final int PLAY_STORE_ERROR_UNKNOWN = 2;

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return Wearable.anyNodeConnected() ? PLAY_STORE_ON : PLAY_STORE_OFF_OR_UNAVAILABLE;
    }
}
