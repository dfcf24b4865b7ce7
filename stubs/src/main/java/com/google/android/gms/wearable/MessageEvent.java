// Stand-in for the Wearable data layer's MessageEvent (see Wearable).
package com.google.android.gms.wearable;

/** A message as its receiver gets it. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();

    int getRequestId();
}
