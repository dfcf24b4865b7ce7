/*
 * Checks the two auto-sync entry points, AutoSyncJob as a JobScheduler would run it and
 * AlarmReceiver starting AutoSyncService, with Trip as the only watched album. Each test builds
 * the service through Robolectric and lets it run. It then polls with waitFor until the job
 * reports finished or the service stops itself, and reads what the RecordingWatch received.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends PhoneAppTestSupport {
    @Before
    public void watchTrip() throws Exception {
        twoAlbums();
        watchAlbum("Trip");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void scheduledJobSendsNewPhotosOnceAndAsksAgainWithoutAWatch() {
        AutoSyncJob job = Robolectric.buildService(AutoSyncJob.class).create().get();
        // No watch is connected yet, so the pass cannot send and the job asks to be rescheduled.
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());

        RecordingWatch watch = connectWatch();
        AutoSyncJob next = Robolectric.buildService(AutoSyncJob.class).create().get();
        next.onStartJob(null);
        waitFor(() -> shadowOf(next).getIsJobFinished());
        assertFalse(shadowOf(next).getIsRescheduleNeeded());
        assertEquals(3, watch.count(BITMAP_MSG + "Trip_"));
        assertEquals(0, watch.count(BITMAP_MSG + "Home_"));
        // Home has photos but no folders_watch marker, so the watch is told to delete it.
        assertEquals("Home", new String(first(watch, "/com.elmetra.gallery.deleteFolder").getData()));
        assertEquals(3, new File(app.getDir("transferred_images", 0), "Trip").list().length);
    }

    @Test
    public void photoWithoutADateTakenIsSentUnderTheTimeOfTheSync() throws Exception {
        // takenAt 0 sets the file's last-modified time to 0, which is the undated case.
        photo("Trip", "undated.jpg", 400, 300, 0, 1);
        RecordingWatch watch = connectWatch();
        long syncStart = System.currentTimeMillis();
        AutoSyncJob job = Robolectric.buildService(AutoSyncJob.class).create().get();
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertEquals(4, watch.count(BITMAP_MSG + "Trip_"));
        // Takes the number after the last underscore of each Trip path, e.g. 1002000 from
        // ...Trip_1002000, and keeps the largest. The three twoAlbums times are far below
        // syncStart, so only the undated photo can pass.
        long newestTime = watch.messages.stream().filter(m -> m.getPath().startsWith(BITMAP_MSG + "Trip_"))
                .mapToLong(m -> Long.parseLong(m.getPath().substring(m.getPath().lastIndexOf('_') + 1))).max().getAsLong();
        assertTrue(newestTime >= syncStart);
    }

    @Test
    public void alarmStartsTheServiceThatMakesTheSamePass() {
        RecordingWatch watch = connectWatch();
        new AlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoSyncService.class.getName(), started.getComponent().getClassName());

        AutoSyncService service = Robolectric.buildService(AutoSyncService.class, started).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(3, watch.count(BITMAP_MSG + "Trip_"));
        assertEquals("Trip", new String(first(watch, "/com.elmetra.gallery.createFolder").getData()));
    }
}
