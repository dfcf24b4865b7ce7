// Stand-in for the Wearable data layer's MessageClient (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Sends messages to connected nodes. */
public class MessageClient {
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    MessageClient() {
    }

    /**
     * Hands the message to the node's receiver off the main thread; the task succeeds with the
     * request id once the receiver has it, and fails when no such node is connected.
     */
    public Task<Integer> sendMessage(final String nodeId, final String path, final byte[] data) {
        final TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        final Wearable.ConnectedNode node = Wearable.node(nodeId);
        if (node == null) {
            // Fails with an IOException here; Play services fails a send to an unconnected node
            // with an ApiException.
            source.setException(new IOException("Node not connected: " + nodeId));
            return source.getTask();
        }
        final int requestId = nextRequestId.getAndIncrement();
        Wearable.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (node.receiver != null) {
                    node.receiver.onMessageReceived(new Event(path, data, requestId));
                }
                // Succeeds only after the receiver's callback returns, whereas Play services
                // completes once the message is queued.
                source.setResult(requestId);
            }
        });
        return source.getTask();
    }

    private static class Event implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final int requestId;

        Event(String path, byte[] data, int requestId) {
            this.path = path;
            this.data = data;
            this.requestId = requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return Wearable.LOCAL_NODE_ID;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }
    }
}
