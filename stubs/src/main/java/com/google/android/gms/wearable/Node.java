// Stand-in for the Wearable data layer's Node (Play services' play-services-wearable only talks to
// Google Play services on a paired phone and watch, which this machine has neither of).
package com.google.android.gms.wearable;

/** A device joined to the data layer: its id, a name to show and whether it is close by. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
