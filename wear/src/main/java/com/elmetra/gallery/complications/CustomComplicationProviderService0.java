/*
 * Serves random album pictures as small or large image complications. When the system asks for
 * data, onComplicationUpdate builds a tap PendingIntent through ComplicationTapBroadcastReceiver
 * and starts a ComplicationIconTask. Its background step picks a random entry of the app-private
 * "albums" directory and a random file inside it, decodes it, crops the centered square, masks it
 * to a circle and wraps it in an Icon. Back on the main thread it sends photo-style image data
 * with the tap action to the ComplicationManager, or answers noUpdateRequired when no icon came
 * out. A tap broadcasts the intent, which requests another update and so a new random pick.
 */
package com.elmetra.gallery.complications;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.widget.Toast;

import com.elmetra.gallery.R;

import java.io.File;
import java.util.Random;

/**
 * A complication provider for random images to be displayed as complications.
 */
public class CustomComplicationProviderService0 extends ComplicationProviderService {

    /**
     * Returns random integer within a range, min and max inclusive
     */
    private int randomInRange(int min, int max) {
        // The nextInt bound is exclusive, so adding one makes max reachable: randomInRange(0, 4)
        // calls nextInt(5) and gives 0 to 4, while randomInRange(0, 0) always gives 0.
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Cuts the largest centered square out of the bitmap: the shorter side becomes the edge, and
     * the offset along the longer side is half the difference.
     */
    private Bitmap cropToSquare(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {

            // Landscape or square input: a 400x300 source gives x = 200 - 150 = 50, y = 0 and a
            // 300x300 result covering columns 50 to 349; a square source gives x = 0.
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight());

        } else {

            // Portrait input: a 300x400 source gives x = 0, y = 200 - 150 = 50 and a 300x300
            // result.
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth());
        }

        return dstBmp;
    }

    /**
     * Returns a bitmap of the same size where only a centered circle of the source remains and
     * everything outside it is transparent; the radius is half the shorter side, so a square from
     * cropToSquare yields the full inscribed disc.
     */
    public Bitmap makeCircular(Bitmap srcBmp) {

        int srcWidth = srcBmp.getWidth();
        int srcHeight = srcBmp.getHeight();
        // The halving is integer division before widening to float, so an odd edge of 301 gives a
        // radius of 150.0.
        float dstRadius = (srcWidth >= srcHeight) ? srcHeight / 2 : srcWidth / 2;
        // ARGB_8888 keeps an alpha channel, which the transparent area outside the circle needs.
        Bitmap output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, srcWidth, srcHeight);

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent so pixels outside the circle keep zero alpha.
        canvas.drawARGB(0, 0, 0, 0);
        // The circle only serves as a mask: SRC_IN takes the colors from the picture and only the
        // alpha from what is already drawn, so any opaque color works.
        paint.setColor(0xFF424242);
        canvas.drawCircle(srcWidth / 2, srcHeight / 2, dstRadius, paint);

        // With SRC_IN the bitmap drawn next survives only where the circle was painted, so the
        // circle must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rectangles both cover the whole image, so the picture is drawn
        // unscaled at the origin.
        canvas.drawBitmap(srcBmp, rect, rect, paint);

        return output;
    }

    /**
     * Called when complication is deactivated. Override if there is work to do when there
     * are no longer any active watch faces with the complication.
     */
    @Override
    public void onComplicationDeactivated(int complicationId) {

    }

    @Override
    public void onComplicationActivated(int complicationId, int dataType,
                      ComplicationManager complicationManager) {

    }


    /**
     * Picks a random album picture and sends it as the complication's image (API 23 and up).
     */
    @Override
    public void onComplicationUpdate(final int complicationId, final int dataType,
                     final ComplicationManager complicationManager) {

        // Icon was added in API 23, so below it the method returns without answering the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Creates tap intent first call-back.
            PendingIntent complicationTapIntent = ComplicationTapBroadcastReceiver.createTapIntent(
                    this,
                    new ComponentName(this, this.getClass()),
                    complicationId);

            // Create a new async task
            ComplicationIconTask asyncTask = new ComplicationIconTask(
                    dataType,
                    complicationTapIntent,
                    complicationManager,
                    complicationId);

            // Fire the async task
            asyncTask.execute();
        }
    }

    /**
     * Loads the complication image in the background and hands it to the complication manager.
     */
    private class ComplicationIconTask extends AsyncTask<Void, Void, Icon> {

        /**
         * The data type the system asked for; it picks the decode size in doInBackground and the
         * builder in onPostExecute.
         */
        int complicationType;

        /**
         * Tap action for the built data, plus the manager and id used to answer the request once
         * the task finishes.
         */
        final PendingIntent tapIntent;
        final ComplicationManager complicationManager;
        final int complicationId;

        // Constructor of basic complication task.
        private ComplicationIconTask(int complicationType,
                                     PendingIntent tapIntent,
                                     ComplicationManager complicationManager,
                                     int complicationId) {

            this.complicationType = complicationType;
            this.tapIntent = tapIntent;
            this.complicationManager = complicationManager;
            this.complicationId = complicationId;
        }

        /**
         * Picks a random picture from a random album and turns it into a round icon.
         *
         * @return the Icon object containing the image of the complication processed.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        protected Icon doInBackground(Void... voids) {


            // getDir returns the app-private directory of this name, creating it when absent; each
            // entry in it is treated as an album and each entry of an album as a picture.
            File albumsDirectory = getDir("albums", Context.MODE_PRIVATE);

            if (albumsDirectory.isDirectory()) {

                // Traverse the albums directory. Then pick an picture file.
                File[] albumNames = albumsDirectory.listFiles();

                // An empty albums directory yields no icon, which onPostExecute answers with
                // noUpdateRequired.
                if (albumNames.length == 0) {
                    return null;
                }

                // Uniform pick among all entries, plain files included; a pick that is not a
                // directory ends this attempt instead of retrying.
                File album = albumNames[randomInRange(0, albumNames.length - 1)];

                if (!album.isDirectory()) {
                    return null;
                }

                // Here picks a random name.
                File[] pictureNames = album.listFiles();
                if (pictureNames.length == 0) {
                    return null;
                }

                // The file type is not checked; a file BitmapFactory cannot decode gives a null
                // bitmap and so no icon.
                File photo = pictureNames[randomInRange(0, pictureNames.length - 1)];

                // Process the picture and generate the Icon object for the complication.
                Bitmap complicationImage = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 keeps every other pixel on each axis, so a 2000x1500 photo
                // decodes to about 1000x750, a quarter of the memory; only small images use it.
                options.inSampleSize = 2;
                Icon icon = null;

                try {

                    // Any other data type leaves the bitmap null, so the task returns no icon.
                    if (complicationType == ComplicationData.TYPE_SMALL_IMAGE && photo.exists()) {
                        complicationImage = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
                    } else if (complicationType == ComplicationData.TYPE_LARGE_IMAGE && photo.exists()) {
                        // Large images are decoded at full resolution.
                        complicationImage = BitmapFactory.decodeFile(photo.getAbsolutePath());
                    }

                    if (complicationImage != null) {
                        // Cropping first lets makeCircular's disc fill the whole square output.
                        icon = Icon.createWithBitmap(makeCircular(cropToSquare(complicationImage)));
                    }

                } catch (IllegalStateException e) {
                    // No icon is returned in this case.
                }
                return icon;
            }
            return null;
        }

        /**
         * Runs on the main thread with the background result and answers the request through the
         * manager, with new data or with noUpdateRequired.
         */
        @Override
        protected void onPostExecute(Icon icon) {
            try {
                if (icon != null) {

                    ComplicationData complicationData = null;
                    // The builder type must match the setter: small image data takes
                    // setSmallImage, large image data takes setLargeImage.
                    switch (complicationType) {
                        case ComplicationData.TYPE_SMALL_IMAGE:
                            complicationData = new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE)
                                    .setSmallImage(icon)
                                    .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO)
                                    .setTapAction(tapIntent)
                                    .build();
                            break;
                        case ComplicationData.TYPE_LARGE_IMAGE:
                            complicationData = new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE)
                                    .setLargeImage(icon)
                                    .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO)
                                    .setTapAction(tapIntent)
                                    .build();
                            break;
                    }

                    if (complicationData != null) {
                        complicationManager.updateComplicationData(complicationId, complicationData);

                    } else {
                        complicationManager.noUpdateRequired(complicationId);
                    }

                } else {
                    // A null icon (empty album, undecodable file, other data type) keeps the
                    // complication's current data.
                    complicationManager.noUpdateRequired(complicationId);
                }

            } catch (IllegalStateException e) {
                // The data could not be sent: tell the user this complication is not supported.
                try {
                    // The toast is posted through a Handler on the main looper; any failure in
                    // this fallback is swallowed.
                    complicationManager.noUpdateRequired(complicationId);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    CustomComplicationProviderService0.this.getApplicationContext(),
                                    getString(R.string.complication_not_supported),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } catch (Exception er) {
                }
            }
        }
    }
}
