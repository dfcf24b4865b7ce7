/*
 * Checks MainScreenWear under Robolectric: the album list built from folders under albumsDir,
 * opening an album, deleting one from a long-press menu, and the first-run prompt that depends on
 * whether the phone node carries the phone app's capability. launch writes the first-run flag to
 * default shared preferences before it creates the activity, so the flag is in place when the
 * screen starts. Tests that need a phone connect it before launch, or before pressing a dialog
 * button, depending on which step reads it.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenWearTest extends WatchAppTestSupport {

    /**
     * setup runs the activity through create, start and resume; draining the main looper
     * afterwards lets posted work fill the list before any assertion.
     */
    MainScreenWear launch(boolean firstRun) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTimeRunning", firstRun).apply();
        MainScreenWear activity = Robolectric.buildActivity(MainScreenWear.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void albumsListWithCountsMostFirstAndATapOpensTheViewer() throws Exception {
        // Home is created first with one photo and Trip with three, so Trip coming first shows the
        // list is ordered by count, not by creation.
        photo("Home", 1000);
        for (int i = 0; i < 3; i++) {
            photo("Trip", 2000 + i);
        }
        MainScreenWear activity = launch(false);
        ListView list = activity.findViewById(R.id.albumsList);
        assertEquals(2, list.getAdapter().getCount());
        // Row text is the name, the count in parentheses and a trailing space, e.g. "Trip (3) ".
        assertEquals("Trip (3) ", list.getAdapter().getItem(0));
        assertEquals("Home (1) ", list.getAdapter().getItem(1));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoAlbums).getVisibility());

        // Position 1 is Home after ordering; the viewer must get the bare album name, not the row
        // text with its count.
        list.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageScreenWear.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Home", viewer.getStringExtra("albumName"));
    }

    @Test
    public void longPressDeletesAnAlbumAfterConfirmation() throws Exception {
        photo("Home", 1000);
        MainScreenWear activity = launch(false);
        ListView list = activity.findViewById(R.id.albumsList);
        // A row view for the long-click callback, taken straight from the adapter.
        View row = list.getAdapter().getView(0, null, (ViewGroup) list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_album_option));
        // The confirmation dialog's title repeats the row text of the album being deleted.
        AlertDialog confirm = shownAlert();
        assertEquals("Home (1) ", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the list refresh run before the folder, the adapter and the empty
        // text are checked.
        idle();

        assertFalse(new java.io.File(albumsDir, "Home").exists());
        assertTrue(list.getAdapter().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoAlbums).getVisibility());
    }

    @Test
    public void firstRunWithoutThePhoneAppOffersTheDownloadOnThePhone() {
        MainScreenWear activity = launch(true);
        // The dialog may show only after later main-looper work, so the test polls for it instead
        // of asserting right after launch.
        waitFor(() -> shownAlert() != null);
        AlertDialog dialog = shownAlert();
        assertEquals("Gallery for Wear is not installed on your phone. Download it to send albums to the watch.",
                message(dialog));

        // A phone without the app: reachable, but without the app's capability.
        Wearable.connectNode(PHONE, "Phone", true, null);
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the last sent intent is checked, so it is the one this click sent even if the list
        // holds earlier ones.
        Intent store = RemoteIntent.getSentIntents().get(RemoteIntent.getSentIntents().size() - 1);
        assertEquals("market://details?id=com.elmetra.gallery", store.getDataString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is the sign added after the button press.
        TextView sign = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("\u2713", sign.getText().toString());
    }

    @Test
    public void noAlbumsAndAPhoneWithTheAppShowTheNoAlbumsTextOnly() {
        // The phone advertises the phone app's capability before launch, so the first-run check
        // can find it.
        Wearable.connectNode(PHONE, "Phone", true, null, "com.elmetra.gallery.capability.phone");
        MainScreenWear activity = launch(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoAlbums).getVisibility());
        // Nothing is expected to appear, so a fixed pause lets any background lookup finish, and
        // the looper is drained before checking that no alert is showing.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        assertNull(shownAlert());
    }
}
