/*
 * Shared base for the watch-app tests. Before each test it points app and albumsDir at the
 * Robolectric application and its private albums folder; after each test it disconnects both
 * nodes. Helpers write photo files and JPEG bytes, send messages to the "watch" node, and poll
 * conditions while running the main looper, which is where posted UI and callback work gets to run
 * during a test.
 */
package com.elmetra.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The watch app as a test drives it: albums in its private folder, the phone as a node. */
public abstract class WatchAppTestSupport {
    static final String PHONE = "phone";

    Application app;
    File albumsDir;

    @Before
    public void setUpAlbums() {
        app = RuntimeEnvironment.getApplication();
        // getDir creates the folder when it is missing; mode 0 is MODE_PRIVATE.
        albumsDir = app.getDir("albums", 0);
    }

    @After
    public void disconnect() {
        // Both names are disconnected even if a test connected only one, and the looper is drained
        // so their callbacks finish before the next test.
        Wearable.disconnectNode(PHONE);
        Wearable.disconnectNode("watch");
        idle();
    }

    /** A photo as the listener stores it: "<taken>_<received>", a JPEG. */
    File photo(String album, long takenAt) throws IOException {
        File dir = new File(albumsDir, album);
        dir.mkdirs();
        // The received part is always 1, so takenAt 1000 gives the name "1000_1".
        File file = new File(dir, takenAt + "_1");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(80, 60));
        }
        return file;
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Sends a message from the phone to the watch node, as the phone app does, and waits for it. */
    static Task<Integer> send(String path, byte[] data) {
        Task<Integer> task = Wearable.getMessageClient(RuntimeEnvironment.getApplication()).sendMessage("watch", path, data);
        // Returns only once the task is complete, whether it succeeded or failed; callers check
        // which.
        waitFor(task::isComplete);
        return task;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for at most 30 seconds, running the main looper each round so posted
        // work advances while background threads keep going; a condition already true costs just
        // one idle.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs work posted by the step that made the condition true before the caller asserts on
        // it.
        idle();
    }

    static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or is no longer showing, so callers
        // can poll with a null check.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the framework TextView that holds an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
