/*
 * Robolectric tests that drive each complication provider the way a watch face would. Each test
 * binds the provider and asks for an update of complication 5 through a recording manager, then
 * checks the image that comes back. It also checks that the image's tap, once
 * ComplicationTapBroadcastReceiver handles it, broadcasts an update request for the same provider
 * and id. Album setup and waiting come from WatchAppTestSupport.
 */
package com.elmetra.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.IComplicationManager;
import android.support.wearable.complications.IComplicationProvider;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.elmetra.gallery.complications.ComplicationTapBroadcastReceiver;
import com.elmetra.gallery.complications.CustomComplicationProviderService0;
import com.elmetra.gallery.complications.CustomComplicationProviderService1;
import com.elmetra.gallery.complications.CustomComplicationProviderService12;
import com.elmetra.gallery.complications.CustomComplicationProviderService24;
import com.elmetra.gallery.complications.CustomComplicationProviderService3;
import com.elmetra.gallery.complications.CustomComplicationProviderService6;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest extends WatchAppTestSupport {
    /**
     * Both tests run the same checks over every provider in this list.
     */
    static final List<Class<? extends ComplicationProviderService>> PROVIDERS = Arrays.asList(
            CustomComplicationProviderService0.class, CustomComplicationProviderService1.class,
            CustomComplicationProviderService3.class, CustomComplicationProviderService6.class,
            CustomComplicationProviderService12.class, CustomComplicationProviderService24.class);

    /** The watch's side: what each complication was sent, null meaning no update is needed. */
    static class RecordingManager extends IComplicationManager.Stub {
        final List<ComplicationData> updates = new ArrayList<>();

        @Override
        public void updateComplicationData(int complicationId, ComplicationData data) {
            // Keeps every answer in order, nulls included, and ignores the id, which is always 5
            // here.
            updates.add(data);
        }
    }

    /** Binds the provider as a watch face does and asks for an update of complication 5. */
    static RecordingManager requestUpdate(Class<? extends ComplicationProviderService> provider, int type) throws Exception {
        ComplicationProviderService service = Robolectric.buildService(provider).create().get();
        // Binding with the update-request action returns the provider's binder, which asInterface
        // wraps for the call below.
        IBinder binder = service.onBind(new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST));
        RecordingManager manager = new RecordingManager();
        IComplicationProvider.Stub.asInterface(binder).requestComplicationUpdate(5, type, manager.asBinder());
        // The answer may arrive after the call returns, so this waits for a first entry. A null
        // answer also ends the wait, since it is still added to the list.
        waitFor(() -> !manager.updates.isEmpty());
        return manager;
    }

    static void assertRoundSquare(Icon icon) {
        // Icon's bitmap getter is hidden API, so it is reached by reflection.
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(icon, "getBitmap");
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        // Alpha is the top byte of the ARGB pixel, and the unsigned shift gives 0 or 0xFF where >>
        // would give -1 for opaque. A clear corner with a solid centre is what a circle cut from a
        // square leaves.
        assertEquals(0, bitmap.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24);
    }

    @Test
    public void everyProviderSendsARoundAlbumPhotoWhoseTapAsksForAnUpdate() throws Exception {
        // A single photo in album Trip gives every provider an image to send.
        photo("Trip", 1000);
        for (Class<? extends ComplicationProviderService> provider : PROVIDERS) {
            ComplicationData small = requestUpdate(provider, ComplicationData.TYPE_SMALL_IMAGE).updates.get(0);
            assertEquals(ComplicationData.TYPE_SMALL_IMAGE, small.getType());
            // IMAGE_STYLE_PHOTO asks the watch face to fill the slot with the image.
            assertEquals(ComplicationData.IMAGE_STYLE_PHOTO, small.getImageStyle());
            assertRoundSquare(small.getSmallImage());

            ComplicationData large = requestUpdate(provider, ComplicationData.TYPE_LARGE_IMAGE).updates.get(0);
            assertRoundSquare(large.getLargeImage());

            // The shadow yields the intent inside the tap's PendingIntent; the receiver is then
            // run directly rather than through broadcast delivery.
            Intent tap = shadowOf(large.getTapAction()).getSavedIntent();
            assertEquals(ComplicationTapBroadcastReceiver.class.getName(), tap.getComponent().getClassName());
            new ComplicationTapBroadcastReceiver().onReceive(app, tap);
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // The newest broadcast is the one the receiver just sent. It must name this provider
            // and complication 5, the id the update was requested for.
            Intent request = broadcasts.get(broadcasts.size() - 1);
            assertEquals(ProviderUpdateRequester.ACTION_REQUEST_UPDATE, request.getAction());
            assertEquals(new ComponentName(app, provider),
                    request.getParcelableExtra(ProviderUpdateRequester.EXTRA_PROVIDER_COMPONENT));
            assertArrayEquals(new int[]{5}, request.getIntArrayExtra(ProviderUpdateRequester.EXTRA_COMPLICATION_IDS));
        }
    }

    @Test
    public void withoutAlbumsNoUpdateIsNeeded() throws Exception {
        for (Class<? extends ComplicationProviderService> provider : PROVIDERS) {
            // With no photo set up, every provider answers with null data, which means no update.
            assertNull(requestUpdate(provider, ComplicationData.TYPE_SMALL_IMAGE).updates.get(0));
        }
    }
}
