/*
 * Sends every file in each subfolder of the photos folder as a message, counts what was sent, and
 * waits until albumsDir holds the same number of files before opening the album list. Both nodes
 * are connected first: the watch with the listener so messages are stored, and the phone with the
 * phone app's capability. The first-run flag is cleared before the activity starts.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start of the watch app (see README), not a test: the photos of the folder that -Dphotos
 * names go to ListenerServiceWear through the data-layer stand-in, as the phone app sends them;
 * then MainScreenWear, and a PNG of its screen in wear/target/. The build leaves it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-xhdpi")
public class WatchAppStart extends WatchAppTestSupport {

    @Test
    public void start() throws Exception {
        // Defaults to a folder named "photos" relative to the working directory; made absolute so
        // the failure message shows the full path.
        File photos = new File(System.getProperty("photos", "photos")).getAbsoluteFile();
        assertTrue("No folder " + photos, photos.isDirectory());
        ListenerServiceWear listener = Robolectric.buildService(ListenerServiceWear.class).create().get();
        Wearable.connectNode("watch", "Watch", true, listener, "com.elmetra.gallery.capability");
        Wearable.connectNode(PHONE, "Phone", true, null, "com.elmetra.gallery.capability.phone");
        int sent = 0;
        // Each album folder is created on the watch before any of its photos are sent.
        for (File album : photos.listFiles(File::isDirectory)) {
            send("/com.elmetra.gallery.createFolder", album.getName().getBytes());
            for (File photo : album.listFiles(File::isFile)) {
                // The file's lastModified time becomes the taken time in the path, so each stored
                // name begins with it.
                send("/com.elmetra.gallery.transferBitmapMsg" + album.getName() + "_" + photo.lastModified(),
                        Files.readAllBytes(photo.toPath()));
                sent++;
            }
        }
        // A lambda can capture only an effectively final local, and sent changes in the loop,
        // hence the copy.
        int expected = sent;
        // Bounded by waitFor's 30-second deadline; a photo the listener does not store makes this
        // time out.
        waitFor(() -> countPhotos() == expected);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTimeRunning", false).apply();
        MainScreenWear activity = Robolectric.buildActivity(MainScreenWear.class).setup().get();
        idle();
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view; at w240dp-h240dp and xhdpi (2 pixels per dp) that is 480 by 480
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/watch-app.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView list = activity.findViewById(R.id.albumsList);
        System.out.println("Watch app: " + list.getAdapter().getCount() + " albums, screen in " + png);
    }

    /**
     * Every entry of albumsDir must be a folder, since list() gives null for a plain file.
     */
    int countPhotos() {
        int count = 0;
        for (File album : albumsDir.listFiles()) {
            count += album.list().length;
        }
        return count;
    }
}
