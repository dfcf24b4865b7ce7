/*
 * Exercises three entries of MainScreen's options menu. Image quality: the choice outlives a
 * relaunch and sets the size of photos on the next sync. Auto-sync: the free app only shows the
 * upgrade notice, and after a purchase it schedules persisted periodic job 1000 running
 * AutoSyncJob. It also checks the Help and Tutorial dialogs.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.support.media.ExifInterface;

import com.elmetra.gallery.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PhoneAppTestSupport {

    /** Opens a menu item's single-choice dialog, picks an item and confirms. */
    static void choose(MainScreen activity, int menuItem, int choice) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Takes the newest showing alert, so a menu item that opens no dialog fails here with an
        // exception.
        AlertDialog dialog = shownAlert();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void imageQualityIsKeptAndSizesTheNextSync() throws Exception {
        photo("Trip", "big.jpg", 2400, 1800, 2_000_000L, ExifInterface.ORIENTATION_NORMAL);
        watchAlbum("Trip");
        RecordingWatch watch = connectWatch();
        ActivityController<MainScreen> first = launch(true);
        dismissIntro();
        choose(first.get(), R.id.image_quality_option, 0);
        // Destroyed and relaunched so the next sync must use the stored choice.
        first.pause().stop().destroy();

        MainScreen activity = launch(true).get();
        sync(activity);
        byte[] jpeg = first(watch, BITMAP_MSG + "Trip_2000000").getData();
        // Choice 0 brings the 2400-pixel-wide photo in at 300 wide; SyncTest's default gives 600
        // for the same width.
        assertEquals(300, decode(jpeg).getWidth());
    }

    @Test
    public void autoSyncOffersTheUpgradeWhenFreeAndSchedulesJob1000WhenPaid() {
        MainScreen activity = launch(true).get();
        dismissIntro();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        choose(activity, R.id.autosync_option, 2);
        assertEquals("Auto-sync is part of the upgraded version.", message(shownAlert()));
        // Refused in the free app, so nothing is queued.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        shownAlert().dismiss();

        // Lets the next purchase succeed, so Upgrade completes and auto-sync is then accepted.
        IabHelper.allowNextPurchase();
        shadowOf(activity).clickMenuItem(R.id.upgrade_option);
        idle();
        shownAlert().dismiss();
        choose(activity, R.id.autosync_option, 2);
        JobInfo job = scheduler.getPendingJob(1000);
        // 21,600,000 ms is six hours.
        assertEquals(21_600_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(AutoSyncJob.class.getName(), job.getService().getClassName());
    }

    @Test
    public void helpAndTutorialShow() {
        MainScreen activity = launch(true).get();
        dismissIntro();
        shadowOf(activity).clickMenuItem(R.id.help_option);
        assertEquals("Help", shadowOf(shownAlert()).getTitle().toString());
        shownAlert().dismiss();
        shadowOf(activity).clickMenuItem(R.id.tutorial_option);
        assertTrue(message(shownAlert()).startsWith("1. Phone tab"));
    }
}
