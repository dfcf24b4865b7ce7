/*
 * Covers what MainScreen shows on start: two action-bar tabs, the phone grid ordered by photo
 * count with thumbnails, and a welcome dialog on the first launch only. When the media store gives
 * no cursor it shows an error toast and empty grids. With storage permission refused, the phone
 * grid has no adapter until onRequestPermissionsResult reports a grant. A denial instead shows a
 * dialog whose Exit button finishes the activity.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends PhoneAppTestSupport {

    @Test
    public void launchShowsTabsAndAlbumsMostPhotosFirstWithTheIntroOnce() throws Exception {
        twoAlbums();
        ActivityController<MainScreen> controller = launch(true);
        MainScreen activity = controller.get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("PHONE", actionBar.getTabAt(0).getText().toString());
        assertEquals("WATCH", actionBar.getTabAt(1).getText().toString());

        GridView grid = phoneGrid(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Trip (3)", gridTitle(grid, 0));
        assertEquals("Home (2)", gridTitle(grid, 1));
        // A non-null bitmap shows that the album cell carries a thumbnail, not just a title.
        assertNotNull(((GridItem) grid.getAdapter().getItem(0)).getBitmap());
        assertTrue(syncButton(grid).isEnabled());

        AlertDialog intro = shownAlert();
        assertNotNull(intro);
        assertTrue(message(intro).startsWith("Welcome!"));
        intro.dismiss();
        // The relaunch below must show no dialog, so the intro's seen state outlives this
        // activity.
        controller.pause().stop().destroy();

        launch(true);
        assertEquals(null, shownAlert());
    }

    @Test
    public void mediaStoreGivingNoCursorShowsTheErrorAndEmptyTabs() {
        ShadowContentResolver.reset(); // no media store: the query answers no cursor
        MainScreen activity = launch(true).get();
        assertEquals("Error loading images", ShadowToast.getTextOfLatestToast());
        assertEquals(0, phoneGrid(activity).getAdapter().getCount());
        assertEquals(0, watchGrid(activity).getAdapter().getCount());
    }

    @Test
    public void albumsLoadOnceTheAskedPermissionIsGranted() throws Exception {
        twoAlbums();
        MainScreen activity = launch(false).get();
        // launch(false) does not wait for the grid, and no adapter exists before a grant.
        assertEquals(null, phoneGrid(activity).getAdapter());

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(17, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Albums load in the background after the grant, so the test polls instead of idling once.
        waitFor(() -> phoneGrid(activity).getAdapter() != null);
        assertEquals("Trip (3)", gridTitle(phoneGrid(activity), 0));
    }

    @Test
    public void refusedStoragePermissionOffersSettingsOrExit() {
        ActivityController<MainScreen> controller = launch(false);
        MainScreen activity = controller.get();
        // Launching without the permission makes MainScreen request it at once.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(17, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = shownAlert();
        assertTrue(message(dialog).contains("needs access to your photos"));
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Exit is the negative button; clicking it must leave the activity finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
