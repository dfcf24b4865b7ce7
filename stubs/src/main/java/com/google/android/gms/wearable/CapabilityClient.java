// Stand-in for the Wearable data layer's CapabilityClient (see Wearable).
package com.google.android.gms.wearable;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Finds the connected nodes that advertise a capability, and tells listeners when that changes. */
public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo);
    }

    CapabilityClient() {
    }

    /** Every node here is reachable while connected, so both filters give the connected ones. */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(Wearable.capabilityInfo(capability));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        Wearable.addCapabilityListener(listener, capability);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(Wearable.removeCapabilityListener(listener));
    }
}
