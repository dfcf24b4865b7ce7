/*
 * Drives Add to watch and Remove from watch through MainScreen's two grids. Picking an album on
 * the phone grid enables Add. Adding moves the pager to the Watch tab and leaves one marker file
 * per album in folders_watch. Removing takes the album off the Watch grid and disables Remove
 * again.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest extends PhoneAppTestSupport {

    @Test
    public void selectedAlbumsMoveToTheWatchTabAndBack() throws Exception {
        twoAlbums();
        MainScreen activity = launch(true).get();
        GridView phone = phoneGrid(activity);
        GridView watch = watchGrid(activity);
        Button add = activity.findViewById(R.id.buttonAddToWatch);
        assertFalse(add.isEnabled());

        // Position 1 is Home, since the phone grid lists Trip, with three photos, first.
        tap(phone, 1);
        assertTrue(add.isEnabled());
        add.performClick();
        idle();
        assertEquals(1, MainScreen.viewPager.getCurrentItem());
        assertEquals(1, watch.getAdapter().getCount());
        assertEquals("Home (2)", gridTitle(watch, 0));
        assertTrue(app.getDir("folders_watch", 0).list().length == 1);

        tap(phone, 0);
        add.performClick();
        idle();
        // The watch grid also orders albums by photo count, not by the order they were added.
        assertEquals("Trip (3)", gridTitle(watch, 0));
        assertEquals("Home (2)", gridTitle(watch, 1));

        Button remove = activity.findViewById(R.id.buttonRemoveFromWatch);
        tap(watch, 0);
        assertTrue(remove.isEnabled());
        remove.performClick();
        idle();
        assertEquals(1, watch.getAdapter().getCount());
        assertEquals("Home (2)", gridTitle(watch, 0));
        assertFalse(remove.isEnabled());
    }
}
