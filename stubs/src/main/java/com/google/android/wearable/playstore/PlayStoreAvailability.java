// Stand-in for the wearable support library's PlayStoreAvailability: the phone's Play Store is
// reachable exactly when a node of the stand-in data layer (Wearable) is connected.
package com.google.android.wearable.playstore;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

public class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return Wearable.anyNodeConnected() ? PLAY_STORE_ON_PHONE_AVAILABLE : PLAY_STORE_ON_PHONE_UNAVAILABLE;
    }
}
