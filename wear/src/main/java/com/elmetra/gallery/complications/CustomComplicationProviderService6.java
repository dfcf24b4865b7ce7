/*
 * Provides a watch-face complication showing a randomly chosen photo from the app's private album
 * storage. Each update request gets a tap intent and an AlbumIconTask that carries the request's
 * id, type and manager. On a worker thread, the task picks a random album directory and image
 * file, decodes the image, crops a centred square and masks it to a circle. On the main thread, it
 * builds small- or large-image data with that icon and sends it, or tells the manager no update is
 * required. The activation and deactivation callbacks do nothing.
 */
package com.elmetra.gallery.complications;

import android.app.PendingIntent;
import android.content.ComponentName;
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

public class CustomComplicationProviderService6 extends ComplicationProviderService {

    /**
     * Returns a random int in the closed range. For example, (2, 5) calls nextInt(4) and adds 2,
     * giving 2..5. An empty range is not allowed, and callers prevent it by checking the array
     * lengths first.
     */
    private int randomBetween(int minInclusive, int maxInclusive) {
        return new Random().nextInt((maxInclusive - minInclusive) + 1) + minInclusive;
    }

    //crop to square
    private Bitmap cropToSquare(Bitmap bitmap){
        // Returns the centred square sized by the shorter edge. A 1000x600 image gives x = 500 -
        // 300 = 200 and a 600x600 square; a tall 600x1000 image uses y = 200 instead. Integer
        // division can leave odd margins uneven by a pixel.
        if (bitmap.getWidth() >= bitmap.getHeight()){
            return Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2,0,bitmap.getHeight(),bitmap.getHeight());
        }else{
            return Bitmap.createBitmap(bitmap,0,bitmap.getHeight()/2 - bitmap.getWidth()/2,bitmap.getWidth(),bitmap.getWidth());
        }
    }

    //make circular
    public Bitmap makeCircular(Bitmap sourceBitmap) {
        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        // Half the shorter side, computed as an int before widening, so a 301-pixel side gives a
        // radius of 150.0.
        float radius = sourceWidth >= sourceHeight ? sourceHeight / 2 : sourceWidth / 2;

        // Same size as the source, so the circle spans edge to edge on the square from
        // cropToSquare.
        Bitmap outputImage = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputImage);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sourceWidth, sourceHeight);

        paint.setAntiAlias(true);
        // Clears to transparent, so pixels outside the circle remain see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // Draw a filled circle on the canvas
        paint.setColor(0xff424242);
        canvas.drawCircle(sourceWidth/2, sourceHeight/2, radius, paint);

        // SRC_IN keeps the photo only where the circle has coverage, so the grey fill acts purely
        // as an opaque mask. Setting the mode before drawing the circle would make the circle
        // itself vanish against the empty canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect is used on both sides, so the copy is one to one with no scaling.
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);

        return outputImage;
    }

    /**
     * There is nothing to release; data is produced only on update requests.
     */
    @Override
    public void onComplicationDeactivated(int complicationId) {
        //Complication made inactive
    }

    @Override
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager complicationManager) {
        //Complication made active
    }

    @Override
    public void onComplicationUpdate(int complicationId, final int dataType, ComplicationManager complicationManager) {
        // Complication data requested: filled with a random album image in the background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The tap intent carries this concrete class's component and the complication id, so
            // taps are tied to this provider and slot.
            PendingIntent tapIntent = ComplicationTapBroadcastReceiver.createTapIntent(this,
                    new ComponentName(this, getClass()), complicationId);

            // The file work runs off the main thread. On versions before M, which Icon requires,
            // no task runs and the manager receives no reply.
            new AlbumIconTask(dataType, tapIntent, complicationManager, complicationId).execute();
        }
    }

    /**
     * Carries the request's id, type and manager because the answer is sent after
     * onComplicationUpdate returns.
     */
    private class AlbumIconTask extends AsyncTask<Void, Void, Icon> {
        /**
         * The requested type selects both the decode size and the data builder used later.
         */
        int dataType;
        PendingIntent tapIntent;
        /**
         * The manager from the request, through which the reply for complicationId must be sent.
         */
        ComplicationManager complicationManager;
        int complicationId;

        private AlbumIconTask(int dataType, PendingIntent tapIntent, ComplicationManager complicationManager, int complicationId) {
            this.dataType = dataType;
            this.tapIntent = tapIntent;
            this.complicationManager = complicationManager;
            this.complicationId = complicationId;
        }

        /**
         * Runs on a worker thread. Any path without a usable image returns null, which leads to
         * noUpdateRequired.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        protected Icon doInBackground(Void... params) {
            //pick a random album
            File rootDir = getDir("albums", MODE_PRIVATE);
            // getDir creates the albums directory if missing, so an empty new directory ends at
            // the null return below.
            if (rootDir.isDirectory()){
                File[] albumsList = rootDir.listFiles();
                if (albumsList.length == 0){
                    return null;
                }
                // Entries under albums are treated as albums. If the chosen entry is not a folder,
                // the result is null and no other entry is tried.
                File album = albumsList[randomBetween(0, albumsList.length-1)];
                if (album.isDirectory()){
                    File[] imagesList = album.listFiles();
                    if (imagesList.length == 0){
                        return null;
                    }
                    //pick a random image in album
                    File file = imagesList[randomBetween(0, imagesList.length-1)];
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A small image is decoded at half width and height, so 800x600 becomes
                    // 400x300. A large image is decoded at full size, and any other type leaves
                    // bitmap null.
                    options.inSampleSize = 2;
                    Bitmap bitmap = null;
                    try{
                        // The exists check covers a file removed since listing. decodeFile gives
                        // null for data it cannot decode, and the check below handles that.
                        if (dataType == ComplicationData.TYPE_SMALL_IMAGE && file.exists()){
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        } else if (dataType == ComplicationData.TYPE_LARGE_IMAGE && file.exists()){
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                        if (bitmap != null){
                            // Cropping comes before masking, so the circle covers the whole
                            // resulting image.
                            return Icon.createWithBitmap(makeCircular(cropToSquare(bitmap)));
                        }
                    }catch (IllegalStateException e){
                        // An IllegalStateException while decoding or drawing gives null, which
                        // means no update.
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread, combining doInBackground's result with the fields set in the
         * constructor.
         */
        @Override
        protected void onPostExecute(Icon icon) {
            try{
                if (icon != null) {
                    ComplicationData data = null;
                    // Both supported types use the photo style and the tap intent. Any other type
                    // leaves data null and is answered with noUpdateRequired.
                    switch (dataType) {
                        case ComplicationData.TYPE_SMALL_IMAGE:
                            data = new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE)
                                    .setSmallImage(icon)
                                    .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO)
                                    .setTapAction(this.tapIntent)
                                    .build();
                            break;

                        case ComplicationData.TYPE_LARGE_IMAGE:
                            data = new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE)
                                    .setLargeImage(icon)
                                    .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO)
                                    .setTapAction(this.tapIntent)
                                    .build();
                            break;
                    }
                    if (data != null) {
                        this.complicationManager.updateComplicationData(this.complicationId, data);
                    } else {
                        this.complicationManager.noUpdateRequired(this.complicationId);
                    }
                } else {
                    // With no icon, the request is still answered, carrying no data.
                    this.complicationManager.noUpdateRequired(this.complicationId);
                }
            }catch (IllegalStateException e){
                try{
                    // If building or sending throws IllegalStateException, the request is answered
                    // with no data and a short notice is queued on the main looper. Any exception
                    // here is dropped by the empty catch.
                    complicationManager.noUpdateRequired(complicationId);
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(getApplicationContext(), getString(R.string.complication_not_supported), Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e2){}
            }
        }
    }
}
