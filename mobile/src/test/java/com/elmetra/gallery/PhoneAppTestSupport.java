/*
 * Gives each phone-app test a common base. Before each test, FolderMediaProvider is pointed at a
 * fresh temporary photos folder and registered under the MediaStore authority. After each test,
 * the watch node is disconnected, purchases are forgotten and the main looper is drained. Tests
 * write JPEGs into album subfolders, connect a RecordingWatch with the app's capability, launch
 * MainScreen, press buttons and read grids and dialogs. Work posted to the main looper runs only
 * inside idle or waitFor, so connectWatch, launch and tap idle before they return.
 */
package com.elmetra.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetra.gallery.billing.IabHelper;
import com.elmetra.gallery.mediastore.FolderMediaProvider;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The phone app as a test drives it: photos in the media-store stand-in, a watch node, screens. */
public abstract class PhoneAppTestSupport {
    static final String WATCH = "watch";
    static final String WATCH_CAPABILITY = "com.elmetra.gallery.capability";
    /**
     * Prefix of bitmap message paths; the album and a time follow, as in
     * ...transferBitmapMsgTrip_2000000.
     */
    static final String BITMAP_MSG = "/com.elmetra.gallery.transferBitmapMsg";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Each subfolder here is one album; PhoneAppStart swaps in a real folder.
     */
    File photos;
    Application app;

    /** A watch as the phone sees it: every message and every channel's bytes, by path. */
    static class RecordingWatch extends WearableListenerService {
        /**
         * Copy-on-write lists let the test thread read and stream them while deliveries keep
         * arriving during waitFor.
         */
        final List<MessageEvent> messages = new CopyOnWriteArrayList<>();
        final List<String> channelPaths = new CopyOnWriteArrayList<>();
        final List<byte[]> channelData = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            messages.add(messageEvent);
        }

        @Override
        public void onChannelOpened(ChannelClient.Channel channel) {
            // Reads the channel to the end of the stream, then records the data before the path.
            // So once channelPaths has n entries, channelData has at least n. An IOException fails
            // the test.
            try (InputStream in = Wearable.getChannelClient(this).getInputStream(channel).getResult()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                channelData.add(bytes.toByteArray());
                channelPaths.add(channel.getPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Prefix match: BITMAP_MSG alone counts every album's bitmaps, while BITMAP_MSG + "Trip_"
         * counts only Trip's.
         */
        long count(String pathPrefix) {
            return messages.stream().filter(m -> m.getPath().startsWith(pathPrefix)).count();
        }
    }

    @Before
    public void setUpMediaStore() throws IOException {
        app = RuntimeEnvironment.getApplication();
        photos = temporaryFolder.newFolder("photos");
        FolderMediaProvider.setFolder(photos);
        Robolectric.setupContentProvider(FolderMediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void disconnectAndForget() {
        Wearable.disconnectNode(WATCH);
        IabHelper.forgetPurchases();
        // Draining the looper last lets whatever the disconnect posted run within this test.
        idle();
    }

    /** A JPEG of the given size, taken at the given time, with an EXIF orientation (1: upright). */
    File photo(String album, String name, int width, int height, long takenAt, int orientation) throws IOException {
        File dir = new File(photos, album);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 1 adds no EXIF tag; any other value rewrites the file with the tag set.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // Set last, because saving EXIF rewrites the file and would reset its modification time.
        file.setLastModified(takenAt);
        return file;
    }

    /** Albums "Trip" (3 photos) and "Home" (2): Home's photo is the newest. */
    void twoAlbums() throws IOException {
        // Trip's times are 1000000, 1001000 and 1002000 ms; Home's are 1000000 and 2000000. So
        // Home holds the newest photo and Trip holds the most photos.
        for (int i = 0; i < 3; i++) {
            photo("Trip", "trip" + i + ".jpg", 400, 300, 1_000_000L + i * 1000, 1);
        }
        photo("Home", "home0.jpg", 300, 400, 1_000_000L, 1);
        photo("Home", "home1.jpg", 300, 400, 2_000_000L, 1);
    }

    RecordingWatch connectWatch() {
        // Built through Robolectric so the service has a context for Wearable.getChannelClient.
        // The true argument connects it as nearby, unlike SyncTest's far node.
        RecordingWatch watch = Robolectric.buildService(RecordingWatch.class).create().get();
        Wearable.connectNode(WATCH, "Watch", true, watch, WATCH_CAPABILITY);
        idle();
        return watch;
    }

    /** MainScreen as the launcher starts it, storage permission granted or not, its albums loaded. */
    ActivityController<MainScreen> launch(boolean grantStorage) {
        // Set on the application before setup() so the activity sees it from its creation on.
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        idle();
        // Only a granted launch waits for the phone grid's adapter. A denied launch gets none
        // until a grant, so waiting would time out.
        if (grantStorage) {
            MainScreen activity = controller.get();
            waitFor(() -> phoneGrid(activity).getAdapter() != null);
        }
        return controller;
    }

    /** Puts an album on the Watch tab, as Add to watch does. */
    void watchAlbum(String album) throws IOException {
        // An empty file named after the album is the whole record. A MainScreen that is already
        // running notices it after refreshWatchedAlbums, as SyncTest does.
        new File(app.getDir("folders_watch", 0), album).createNewFile();
    }

    /** Taps Sync and waits until the progress dialog is gone and the result is showing. */
    static AlertDialog sync(MainScreen activity) {
        syncButton(phoneGrid(activity)).performClick();
        // ProgressDialog is an AlertDialog too, so it is excluded: the wait ends at the result or
        // at an error dialog such as Not connected.
        waitFor(() -> shownAlert() != null && !(shownAlert() instanceof ProgressDialog));
        return shownAlert();
    }

    static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    static AlertDialog dismissIntro() {
        // Dismisses whatever alert is showing, intro or not, and returns null when nothing is
        // shown.
        AlertDialog intro = shownAlert();
        if (intro != null) {
            intro.dismiss();
        }
        return intro;
    }

    static MessageEvent first(RecordingWatch watch, String path) {
        // Earliest message with exactly this path; the test fails if none came.
        return watch.messages.stream().filter(m -> m.getPath().equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError("No message " + path));
    }

    static GridView phoneGrid(MainScreen activity) {
        return activity.findViewById(R.id.albumsPhoneGridView);
    }

    static GridView watchGrid(MainScreen activity) {
        return activity.findViewById(R.id.albumsWatchGridView);
    }

    /** The Sync button below a tab's grid. */
    static Button syncButton(GridView grid) {
        // Searched from the grid's parent so the id resolves inside that tab's layout.
        return ((View) grid.getParent()).findViewById(R.id.buttonSync);
    }

    static String gridTitle(GridView grid, int position) {
        return ((GridItem) grid.getAdapter().getItem(position)).getTitle();
    }

    /** Taps a grid cell as a user would. */
    static void tap(GridView grid, int position) {
        // The position doubles as the item id. performItemClick calls the grid's click listener
        // directly, with no touch event.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 seconds, idling each round so work posted from background
        // threads is delivered. The last idle runs whatever the final step posted.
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
        idle();
    }

    /** The newest dialog that is showing, if it is an AlertDialog. */
    static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the newest dialog is not an AlertDialog or has been dismissed, even if an
        // older alert still shows.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
