// Stand-in for the Wearable data layer's ChannelClient (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens byte streams to connected nodes. */
public class ChannelClient {

    /**
     * A stream from the node that opened it to the node it was opened to. What the opener writes
     * to its output stream is read, in order, from the receiver's input stream, which ends where
     * the opener closed its stream.
     */
    public static class Channel {
        private final String nodeId;
        private final String path;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean writerClosed;

        Channel(String nodeId, String path) {
            this.nodeId = nodeId;
            this.path = path;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getPath() {
            return path;
        }

        private final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Channel.this) {
                    if (writerClosed) {
                        throw new IOException("Channel closed");
                    }
                    pending.write(b, off, len);
                    Channel.this.notifyAll();
                }
            }

            @Override
            public void close() {
                closeWriter();
            }
        };

        private final InputStream input = new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (position == chunk.length && !takePending()) {
                    return -1;
                }
                int count = Math.min(len, chunk.length - position);
                System.arraycopy(chunk, position, b, off, count);
                position += count;
                return count;
            }

            /** Waits for what the writer has sent since the last take; false once it closed. */
            private boolean takePending() throws IOException {
                synchronized (Channel.this) {
                    while (pending.size() == 0 && !writerClosed) {
                        try {
                            Channel.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (pending.size() == 0) {
                        return false;
                    }
                    chunk = pending.toByteArray();
                    position = 0;
                    pending.reset();
                    return true;
                }
            }
        };

        synchronized void closeWriter() {
            writerClosed = true;
            notifyAll();
        }
    }

    ChannelClient() {
    }

    /**
     * Opens a channel to a connected node. Once the task has succeeded, the node's receiver gets
     * onChannelOpened off the main thread; the task fails when no such node is connected.
     */
    public Task<Channel> openChannel(String nodeId, String path) {
        final Wearable.ConnectedNode node = Wearable.node(nodeId);
        if (node == null) {
            return Tasks.forException(new IOException("Node not connected: " + nodeId));
        }
        final Channel channel = new Channel(nodeId, path);
        if (node.receiver != null) {
            Wearable.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    node.receiver.onChannelOpened(channel);
                }
            });
        }
        return Tasks.forResult(channel);
    }

    /** The opener's end: what is written here reaches the receiver. */
    public Task<OutputStream> getOutputStream(Channel channel) {
        // Gives the same stream whichever side asks, so only the opener can send; on the data
        // layer each end's output stream reaches the other end.
        return Tasks.forResult(channel.output);
    }

    /** The receiver's end. */
    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(channel.input);
    }

    /** Ends the channel: the receiver reads what was sent, then the end of the stream. */
    public Task<Void> close(Channel channel) {
        channel.closeWriter();
        return Tasks.forResult(null);
    }
}
