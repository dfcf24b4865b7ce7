// Stand-in for the Wearable data layer's WearableListenerService (see Wearable): the service that
// a node's messages and channels are handed to.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here; Play services returns its listener binder.
        return null;
    }

    /** A message sent to this node; called off the main thread. */
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** A channel opened to this node; called off the main thread. */
    public void onChannelOpened(ChannelClient.Channel channel) {
    }
}
