/*
 * Drives the Sync button end to end against a connected RecordingWatch. Watched albums go as
 * createFolder, then scaled and upright JPEG bitmap messages, then a closing startActivity.
 * Unwatched albums go as deleteFolder. Each sent file is recorded under transferred_images, so a
 * second sync sends nothing new. Other tests send through a channel chosen in the Help dialog, cap
 * the free version at twenty photos, cover the toast and Not connected cases, and check that only
 * the nearby node receives.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.support.media.ExifInterface;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends PhoneAppTestSupport {
    @Test
    public void syncSendsWatchedAlbumsAsSizedUprightJpegsByMessageAndMarksThemSent() throws Exception {
        photo("Trip", "big.jpg", 2400, 1800, 3_000_000L, ExifInterface.ORIENTATION_NORMAL);
        photo("Trip", "turned.jpg", 400, 300, 2_000_000L, ExifInterface.ORIENTATION_ROTATE_90);
        photo("Home", "home.jpg", 300, 200, 1_000_000L, ExifInterface.ORIENTATION_NORMAL);
        watchAlbum("Trip");
        RecordingWatch watch = connectWatch();
        MainScreen activity = launch(true).get();
        dismissIntro();

        AlertDialog result = sync(activity);
        assertTrue(message(result).startsWith("The free version sends up to 20 photos"));

        // Only Trip, the watched album, gets createFolder; unwatched Home gets deleteFolder.
        assertEquals(1, watch.count("/com.elmetra.gallery.createFolder"));
        assertEquals("Trip", new String(first(watch, "/com.elmetra.gallery.createFolder").getData()));
        assertEquals("Home", new String(first(watch, "/com.elmetra.gallery.deleteFolder").getData()));
        Bitmap big = decode(first(watch, BITMAP_MSG + "Trip_3000000").getData());
        // 2400 by 1800 arrives as 600 by 450, keeping the 4:3 shape.
        assertEquals(600, big.getWidth());
        assertEquals(450, big.getHeight());
        Bitmap turned = decode(first(watch, BITMAP_MSG + "Trip_2000000").getData());
        // The 400 by 300 file tagged ROTATE_90 arrives as 300 by 400, so the pixels are turned
        // before sending.
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertEquals(2, watch.count(BITMAP_MSG));
        assertEquals("/com.elmetra.gallery.startActivity", watch.messages.get(watch.messages.size() - 1).getPath());
        File sent = new File(app.getDir("transferred_images", 0), "Trip");
        // File names under transferred_images/Trip record what was sent.
        assertTrue(new File(sent, "big.jpg").exists() && new File(sent, "turned.jpg").exists());

        result.dismiss();
        sync(activity);
        // With both files recorded, the second sync sends no new bitmaps.
        assertEquals(2, watch.count(BITMAP_MSG));
    }

    @Test
    public void channelChosenFromHelpCarriesTheSameJpeg() throws Exception {
        photo("Trip", "a.jpg", 400, 300, 2_000_000L, ExifInterface.ORIENTATION_NORMAL);
        watchAlbum("Trip");
        RecordingWatch watch = connectWatch();
        MainScreen activity = launch(true).get();
        dismissIntro();

        shadowOf(activity).clickMenuItem(R.id.help_option);
        // Help's negative button opens the transfer-method choice, whose item 1 is stored as
        // sync_method 1.
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog methods = shownAlert();
        shadowOf(methods).clickOnItem(1);
        methods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("sync_method", 0));

        sync(activity);
        // Channel bytes may land after the result dialog, so the test waits for them too.
        waitFor(() -> watch.channelPaths.size() == 1);
        // The channel path is transferBitmap plus album and time, without the Msg of message
        // paths.
        assertEquals("/com.elmetra.gallery.transferBitmapTrip_2000000", watch.channelPaths.get(0));
        assertEquals(400, decode(watch.channelData.get(0)).getWidth());
        assertEquals(0, watch.count(BITMAP_MSG));
    }

    @Test
    public void freeVersionStopsAtTwentyPhotos() throws Exception {
        // 22 photos timed 1000000 to 1021000 ms, two beyond the free limit.
        for (int i = 0; i < 22; i++) {
            photo("Trip", "p" + i + ".jpg", 64, 48, 1_000_000L + i * 1000, ExifInterface.ORIENTATION_NORMAL);
        }
        watchAlbum("Trip");
        RecordingWatch watch = connectWatch();
        MainScreen activity = launch(true).get();
        dismissIntro();

        sync(activity);
        assertEquals(20, watch.count(BITMAP_MSG));
        // Only the 20 sent files are recorded as transferred.
        assertEquals(20, new File(app.getDir("transferred_images", 0), "Trip").list().length);
    }

    @Test
    public void syncWithNothingWatchedOrNoWatchSaysSo() throws Exception {
        twoAlbums();
        MainScreen activity = launch(true).get();
        dismissIntro();

        // Clicked directly, not through sync(), because with nothing watched only a toast appears
        // and no alert would end the wait.
        syncButton(phoneGrid(activity)).performClick();
        idle();
        assertEquals("Please add albums to the watch first", ShadowToast.getTextOfLatestToast());

        watchAlbum("Trip");
        MainScreen.refreshWatchedAlbums();
        AlertDialog dialog = sync(activity);
        // No node is connected in this test.
        assertEquals("Not connected", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void capabilityChangesPickTheNearbyWatch() throws Exception {
        photo("Trip", "a.jpg", 64, 48, 2_000_000L, ExifInterface.ORIENTATION_NORMAL);
        watchAlbum("Trip");
        MainScreen activity = launch(true).get();
        dismissIntro();
        RecordingWatch far = new RecordingWatch();
        // Connected with false, unlike connectWatch's true, and it must receive nothing.
        Wearable.connectNode("far", "Far watch", false, far, WATCH_CAPABILITY);
        RecordingWatch near = connectWatch();
        try {
            sync(activity);
            assertEquals(1, near.count(BITMAP_MSG));
            assertEquals(0, far.messages.size());
        } finally {
            // Removed here because the @After step only disconnects the node named watch.
            Wearable.disconnectNode("far");
        }
    }
}
