/*
 * Drives ListenerServiceWear from the phone's side. Each test sends messages, or opens a channel,
 * to the "watch" node and then checks the album folders the service leaves under albumsDir.
 * connectListener registers a freshly created service as that node before every test, and the base
 * class disconnects it afterwards, so no test sees another test's listener. Photo files are
 * written off the test thread, so checks on them go through waitFor rather than asserting at once.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceWearTest extends WatchAppTestSupport {
    @Before
    public void connectListener() {
        ListenerServiceWear listener = Robolectric.buildService(ListenerServiceWear.class).create().get();
        Wearable.connectNode("watch", "Watch", true, listener, "com.elmetra.gallery.capability");
    }

    /**
     * send has already waited for the task to complete, so this only fails the test when the
     * delivery itself did not succeed.
     */
    static void deliver(String path, byte[] data) {
        assertTrue(send(path, data).isSuccessful());
    }

    /**
     * listFiles gives null when the album folder does not exist, so that case becomes an empty
     * array and callers can read length without a null check.
     */
    File[] photos(String album) {
        File[] files = new File(albumsDir, album).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void albumsAndPhotosArriveByMessageAndChannel() throws Exception {
        deliver("/com.elmetra.gallery.createFolder", "Trip".getBytes());
        assertTrue(new File(albumsDir, "Trip").isDirectory());

        byte[] first = jpeg(40, 30);
        // The path ends with the album name and, after the underscore, the taken time 1000, which
        // the stored file name is expected to begin with; the payload is the JPEG bytes
        // themselves.
        deliver("/com.elmetra.gallery.transferBitmapMsgTrip_1000", first);
        waitFor(() -> photos("Trip").length == 1 && photos("Trip")[0].length() == first.length);
        assertTrue(photos("Trip")[0].getName().startsWith("1000_"));

        byte[] second = jpeg(300, 200);
        ChannelClient channels = Wearable.getChannelClient(app);
        // The larger photo goes through a channel as a stream instead of a single message; its
        // path names album Trip and taken time 2000.
        Task<ChannelClient.Channel> open = channels.openChannel("watch", "/com.elmetra.gallery.transferBitmapTrip_2000");
        ChannelClient.Channel channel = open.getResult();
        try (OutputStream out = channels.getOutputStream(channel).getResult()) {
            out.write(second);
        }
        // The file can exist before all streamed bytes are in it, so the count is awaited first
        // and the full length separately afterwards.
        channels.close(channel);
        File stored = new File(albumsDir, "Trip");
        waitFor(() -> photos("Trip").length == 2);
        File byChannel = java.util.Arrays.stream(photos("Trip")).filter(f -> f.getName().startsWith("2000_")).findFirst().get();
        waitFor(() -> byChannel.length() == second.length);
        assertArrayEquals(second, Files.readAllBytes(byChannel.toPath()));

        deliver("/com.elmetra.gallery.deleteFolder", "Trip".getBytes());
        assertFalse(stored.exists());
    }

    @Test
    public void namesLeavingTheAlbumsFolderStoreNothing() throws Exception {
        deliver("/com.elmetra.gallery.createFolder", "../outside".getBytes());
        deliver("/com.elmetra.gallery.transferBitmapMsg../outside_1000", jpeg(10, 10));
        // Nothing should be stored, so there is no file to wait for; a fixed pause gives any
        // background write time to happen before the negative check.
        Thread.sleep(200);
        // The parent of albumsDir is where "../outside" would resolve if the name were used as
        // given.
        assertFalse(new File(albumsDir.getParentFile(), "outside").exists());
    }

    @Test
    public void startActivityOpensTheAlbumList() {
        // No payload: the path alone names the action.
        deliver("/com.elmetra.gallery.startActivity", null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainScreenWear.class.getName(), started.getComponent().getClassName());
    }
}
