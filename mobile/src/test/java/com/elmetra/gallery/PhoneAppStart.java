/*
 * Launches MainScreen on a real photo folder and saves a picture of the screen, using the same
 * helpers as the tests. start() points FolderMediaProvider at the folder named by the photos
 * property, replacing the temporary folder set before each test. It then launches with permission
 * granted, closes any intro and renders the decor view to the PNG path the screenshot property
 * gives.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the phone app (see README), not a test: MainScreen with storage permission granted,
 * the media-store stand-in serving the folder that -Dphotos names, and a PNG of the screen in
 * mobile/target/ once the albums show. The build leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneAppStart extends PhoneAppTestSupport {

    @Test
    public void start() throws Exception {
        photos = new File(System.getProperty("photos", "photos")).getAbsoluteFile();
        assertTrue("No folder " + photos, photos.isDirectory());
        com.elmetra.gallery.mediastore.FolderMediaProvider.setFolder(photos);
        MainScreen activity = launch(true).get();
        dismissIntro();
        File png = new File(System.getProperty("screenshot", "target/phone-app.png")).getAbsoluteFile();
        screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Phone app: " + phoneGrid(activity).getAdapter().getCount() + " albums, screen in " + png);
    }

    /**
     * Draws the view at its laid-out size into an ARGB_8888 bitmap; createBitmap throws if the
     * width or height is 0.
     */
    static void screenshot(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
