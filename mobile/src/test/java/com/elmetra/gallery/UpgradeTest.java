/*
 * Checks the Upgrade menu item. Without allowNextPurchase no dialog appears and the item stays. A
 * purchase shows a thank-you dialog and drops the item on this and later launches. The rating
 * prompt shows on the third launch, after a second launch with no dialog at all.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;

import com.elmetra.gallery.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends PhoneAppTestSupport {

    static Menu optionsMenu(MainScreen activity) {
        // The popup is never shown; it only lends an empty Menu for onCreateOptionsMenu to fill,
        // so the item's presence can be checked at any time.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void unpaidUpgradeLeavesTheAppFree() {
        MainScreen activity = launch(true).get();
        dismissIntro();
        shadowOf(activity).clickMenuItem(R.id.upgrade_option);
        idle();
        assertNull(shownAlert());
        assertNotNull(optionsMenu(activity).findItem(R.id.upgrade_option));
    }

    @Test
    public void purchaseThanksUpgradesTheMenuAndAsksForARatingFromTheThirdLaunch() {
        ActivityController<MainScreen> first = launch(true);
        MainScreen activity = first.get();
        dismissIntro();
        IabHelper.allowNextPurchase();
        shadowOf(activity).clickMenuItem(R.id.upgrade_option);
        idle();
        assertTrue(message(shownAlert()).startsWith("Thank you for upgrading!"));
        assertNull(optionsMenu(activity).findItem(R.id.upgrade_option));
        shownAlert().dismiss();
        first.pause().stop().destroy();

        ActivityController<MainScreen> second = launch(true);
        assertNull(optionsMenu(second.get()).findItem(R.id.upgrade_option));
        assertNull(shownAlert());
        second.pause().stop().destroy();

        launch(true);
        AlertDialog rating = shownAlert();
        assertEquals("Enjoying Gallery for Wear?", message(rating));
    }
}
