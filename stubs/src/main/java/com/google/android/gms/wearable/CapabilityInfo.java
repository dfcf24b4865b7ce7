// Stand-in for the Wearable data layer's CapabilityInfo (see Wearable).
package com.google.android.gms.wearable;

import java.util.Set;

/** A capability's name and the nodes that advertise it. */
public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
