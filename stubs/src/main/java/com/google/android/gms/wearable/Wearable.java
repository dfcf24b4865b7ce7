// Stand-in for Play services' Wearable data layer (com.google.android.gms.wearable), which only
// talks to Google Play services on a phone paired with a watch. Here the nodes live in this
// process: a start or a test connects them (connectNode, disconnectNode: the host's part, which
// the apps never call), and what is sent to a node reaches that node's WearableListenerService.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Wearable {
    static final String LOCAL_NODE_ID = "local";

    /** Deliveries to receivers run here, off the main thread. */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "wearable-data-layer");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<String, ConnectedNode> nodes = new LinkedHashMap<>();
    private static final List<Object[]> capabilityListeners = new ArrayList<>();

    static class ConnectedNode implements Node {
        final String id;
        final String displayName;
        final boolean nearby;
        final WearableListenerService receiver;
        final Set<String> capabilities;

        ConnectedNode(String id, String displayName, boolean nearby, WearableListenerService receiver,
                      Set<String> capabilities) {
            this.id = id;
            this.displayName = displayName;
            this.nearby = nearby;
            this.receiver = receiver;
            this.capabilities = capabilities;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isNearby() {
            return nearby;
        }
    }

    /**
     * The context is ignored here and a new client is made per call; Play services builds each
     * client on the given context.
     */
    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static ChannelClient getChannelClient(Context context) {
        return new ChannelClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    /**
     * Joins a node. receiver gets what is sent to it, and may be null for a node that only
     * advertises capabilities. Listeners of those capabilities hear of it on the main thread.
     */
    public static void connectNode(String id, String displayName, boolean nearby,
                                   WearableListenerService receiver, String... capabilities) {
        ConnectedNode node = new ConnectedNode(id, displayName, nearby, receiver,
                new HashSet<>(Arrays.asList(capabilities)));
        synchronized (Wearable.class) {
            nodes.put(id, node);
        }
        notifyCapabilityListeners(node.capabilities);
    }

    /** Takes a node away; listeners of its capabilities hear of it on the main thread. */
    public static void disconnectNode(String id) {
        ConnectedNode node;
        synchronized (Wearable.class) {
            node = nodes.remove(id);
        }
        if (node != null) {
            notifyCapabilityListeners(node.capabilities);
        }
    }

    /** Whether any node is connected: the host's view, for the stand-ins that ask a phone. */
    public static synchronized boolean anyNodeConnected() {
        return !nodes.isEmpty();
    }

    static synchronized ConnectedNode node(String id) {
        return nodes.get(id);
    }

    static synchronized CapabilityInfo capabilityInfo(final String capability) {
        final Set<Node> found = new LinkedHashSet<>();
        for (ConnectedNode node : nodes.values()) {
            if (node.capabilities.contains(capability)) {
                found.add(node);
            }
        }
        return new CapabilityInfo() {
            @Override
            public String getName() {
                return capability;
            }

            @Override
            public Set<Node> getNodes() {
                return Collections.unmodifiableSet(found);
            }
        };
    }

    static synchronized void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener,
                                                   String capability) {
        capabilityListeners.add(new Object[]{listener, capability});
    }

    static synchronized boolean removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        boolean removed = false;
        for (int i = capabilityListeners.size() - 1; i >= 0; i--) {
            if (capabilityListeners.get(i)[0] == listener) {
                capabilityListeners.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static void notifyCapabilityListeners(Set<String> changed) {
        final List<Object[]> toCall = new ArrayList<>();
        synchronized (Wearable.class) {
            for (Object[] entry : capabilityListeners) {
                if (changed.contains(entry[1])) {
                    toCall.add(entry);
                }
            }
        }
        for (final Object[] entry : toCall) {
            final CapabilityInfo info = capabilityInfo((String) entry[1]);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((CapabilityClient.OnCapabilityChangedListener) entry[0]).onCapabilityChanged(info);
                }
            });
        }
    }
}
