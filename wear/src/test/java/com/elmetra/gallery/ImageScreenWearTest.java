/*
 * Robolectric tests of the ImageScreenWear viewer and its TouchImageView, run on album Trip, which
 * is set up with three photos taken out of order. Each test acts through swipes, context-menu
 * items and their dialogs. It then checks the "i/N" label, the view, the files left and the
 * default shared preferences. Menu items go straight to onContextItemSelected instead of through a
 * long press, and idle follows each step before anything is read.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImageScreenWearTest extends WatchAppTestSupport {
    ImageScreenWear activity;
    SharedPreferences prefs;

    @Before
    public void threePhotos() throws Exception {
        // Added out of order: the newest (1_600…) must show as 1/3, 1_300… as 2/3 and the oldest
        // (1_000…) as 3/3.
        photo("Trip", 1_000_000_000_000L);
        photo("Trip", 1_600_000_000_000L);
        photo("Trip", 1_300_000_000_000L);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    ImageScreenWear open(String album) {
        Intent intent = new Intent(app, ImageScreenWear.class).putExtra("albumName", album);
        // setup takes the activity through create, start and resume.
        ActivityController<ImageScreenWear> controller = Robolectric.buildActivity(ImageScreenWear.class, intent).setup();
        idle();
        activity = controller.get();
        return activity;
    }

    String number() {
        return ((TextView) activity.findViewById(R.id.textViewImageNumber)).getText().toString();
    }

    TouchImageView photoView() {
        return activity.findViewById(R.id.imageViewPhoto);
    }

    void select(int menuItem) {
        // Skips the long press: the item goes straight to the activity's menu handler.
        activity.onContextItemSelected(new RoboMenuItem(menuItem));
        idle();
    }

    /** Picks an item of the single-choice dialog that the last menu item opened. */
    void choose(int item) {
        // Clicks an entry in the list of the alert now shown.
        shadowOf(shownAlert()).clickOnItem(item);
        idle();
    }

    @Test
    public void viewerStartsAtTheNewestPhotoAndMovesBySwipeAndGoTo() {
        open("Trip");
        assertEquals("1/3", number());
        assertNotNull(photoView().getDrawable());

        long now = SystemClock.uptimeMillis();
        TouchImageView view = photoView();
        // A drag 250 px leftward in 20 ms with no vertical motion. velocityX is negative and
        // dominates, so the view moves from index 0 to 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 150, 0));
        assertEquals("2/3", number());

        select(R.id.menu_option_1);
        AlertDialog goTo = shownAlert();
        // One entry per photo from getGoToPhotoArray; position 2 is the third photo.
        assertEquals(3, goTo.getListView().getAdapter().getCount());
        choose(2);
        assertEquals("3/3", number());

        select(R.id.menu_option_9);
        // The third photo is the oldest, so its time is 1_000_000_000_000 ms, formatted as the
        // view formats it.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(1_000_000_000_000L)), message(shownAlert()));
    }

    @Test
    public void menuTogglesChangeTheViewAndAreKept() {
        open("Trip");
        // A real menu is built so item titles can be checked; while the number is shown, the item
        // offers to hide it.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, photoView(), null);
        assertEquals("Hide photo number", menu.findItem(R.id.menu_option_6).getTitle().toString());
        select(R.id.menu_option_6);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewImageNumber).getVisibility());
        assertTrue(prefs.getBoolean("hidePhotoNumber", false));

        select(R.id.menu_option_5);
        // Two toggles turn a quarter and back.
        assertEquals(90f, photoView().getRotation(), 0f);
        select(R.id.menu_option_5);
        assertEquals(0f, photoView().getRotation(), 0f);

        select(R.id.menu_option_7);
        // The second colour choice gives a white background with black number text and stores
        // #FFFFFF.
        choose(1);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.imageScreenLayout).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textViewImageNumber)).getCurrentTextColor());
        assertEquals("#FFFFFF", prefs.getString("bgColor", ""));

        select(R.id.menu_option_8);
        assertEquals(ImageView.ScaleType.CENTER_CROP, photoView().getScaleType());
        assertTrue(prefs.getBoolean("fullScreenMode", false));

        select(R.id.menu_option_3b);
        // The first choice sets keep-screen-on both as a window flag and in preferences.
        choose(0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(prefs.getBoolean("screen_on", false));
    }

    @Test
    public void slideshowAndOpenLastPhotoKeepThePlace() {
        open("Trip");
        select(R.id.menu_option_3c);
        // Turning open-last-photo on saves the current place at once: index 0 in album Trip.
        choose(0);
        assertTrue(prefs.getBoolean("open_last_photo", false));
        assertEquals(0, prefs.getInt("last_photo_index", -1));
        assertEquals("Trip", prefs.getString("last_photo_album", null));

        select(R.id.menu_option_3);
        choose(0);
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, prefs.getInt("slideshowPreference", -1));
        // The steps fit one photo per second: 1 s moves 1/3 to 2/3, then 2 s more go to 3/3 and
        // wrap to 1/3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2/3", number());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1/3", number());
        // Every slideshow step saves its index, so after the wrap the stored index is 0 again.
        assertEquals(0, prefs.getInt("last_photo_index", -1));

        select(R.id.menu_option_2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingPhotosShowsTheNextAndClosesOnTheLast() {
        open("Trip");
        // Each pass deletes the shown photo at index 0 and the next one moves into index 0. The
        // label reads 1/2, then 1/1, and the third deletion empties the album and finishes the
        // activity.
        for (int left = 2; left >= 0; left--) {
            select(R.id.menu_option_4);
            shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(left, new File(albumsDir, "Trip").list().length);
            if (left > 0) {
                assertEquals("1/" + left, number());
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyAlbumSaysSoAndCloses() {
        // The album folder exists but holds no files.
        new File(albumsDir, "Empty").mkdirs();
        open("Empty");
        assertEquals("There are no photos in this album", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
