/*
 * Displays one album photo at a time and moves between them. The activity hands the file list to
 * setUp, then swipes, go-to choices, slideshow steps and deletions all go through goToPhoto.
 * goToPhoto loads the bitmap, undoes any quarter turn, refreshes the "i/N" label and, when
 * openLastPhoto is on, writes the position to default shared preferences. index and photos are the
 * state every method shares, and setUp must run before any other call because numberView and the
 * list only come from it. The slideshow's handler is on the main looper, so its steps run on the
 * same thread as touch events.
 */
package com.elmetra.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Shows one photo of an album at a time, newest first as ImageScreenWear sorted them. A horizontal
 * swipe shows the next or the previous photo; a long press still opens the context menu. Every move
 * updates the "i/N" text.
 */
public class TouchImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    /**
     * The album's files in display order; index points into this list and stays in bounds because
     * goToPhoto ignores out-of-range positions.
     */
    private final List<File> photos = new ArrayList<>();
    private int index;
    private String albumName;
    private TextView numberView;
    private boolean openLastPhoto;
    private boolean fullScreen;
    /**
     * Either 0 or 90; goToPhoto puts it back to 0 so each new photo starts upright.
     */
    private float rotation;
    /**
     * The pending slideshow step, or null when none runs; stopSlideshow needs this reference to
     * cancel the posted callback.
     */
    private Runnable slideshow;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Only flings more horizontal than vertical count: velocityX -900 with velocityY
                // 300 is a swipe, while 300 with 900 is left alone. A null start event is ignored.
                if (start == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocityX) shows the next photo and a rightward one
                // the previous; at either end nothing moves, but the fling still counts as
                // handled.
                if (velocityX < 0 && index < photos.size() - 1) {
                    goToPhoto(index + 1);
                } else if (velocityX > 0 && index > 0) {
                    goToPhoto(index - 1);
                }
                return true;
            }
        });
    }

    /** The album to show, from photo index on; the activity has already shown that photo. */
    public void setUp(int index, int count, String albumName, File albumDir, File[] files, TextView numberView,
                      boolean hidePhotoNumber, boolean fullScreen, boolean openLastPhoto) {
        this.index = index;
        this.albumName = albumName;
        this.numberView = numberView;
        this.openLastPhoto = openLastPhoto;
        photos.clear();
        // Only the first count files are kept; a count above files.length makes subList throw
        // IndexOutOfBoundsException.
        photos.addAll(Arrays.asList(files).subList(0, count));
        // Uses numberView, so it has to come after that field is assigned.
        setHidePhotoNumber(hidePhotoNumber);
        this.fullScreen = fullScreen;
        setScaleType(fullScreen ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        updateNumber();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first so it can follow the whole gesture; super still gets
        // every event so a long press keeps opening the context menu.
        boolean swiped = gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || swiped;
    }

    public void goToPhoto(int i) {
        if (i < 0 || i >= photos.size()) {
            return;
        }
        index = i;
        rotation = 0;
        setRotation(0);
        // Decodes the whole file on the calling thread; if decoding fails, decodeFile gives null
        // and the view is left empty.
        setImageBitmap(BitmapFactory.decodeFile(photos.get(i).getAbsolutePath()));
        updateNumber();
        // Saving on every move makes the stored position follow swipes, go-to choices and
        // slideshow steps alike.
        if (openLastPhoto) {
            saveLastPhotoIndex();
        }
    }

    /** An entry per photo, for the go-to-photo list. */
    public String[] getGoToPhotoArray() {
        String[] entries = new String[photos.size()];
        for (int i = 0; i < entries.length; i++) {
            // One-based like the label: three photos give 1/3, 2/3 and 3/3, so list position i
            // maps straight to goToPhoto(i).
            entries[i] = (i + 1) + "/" + photos.size();
        }
        return entries;
    }

    /** Moves on every delayMs, back to the first photo after the last. */
    public void startSlideshow(final int delayMs) {
        // Cancels a running slideshow first so two self-reposting steps never run at once.
        stopSlideshow();
        slideshow = new Runnable() {
            @Override
            public void run() {
                // With 3 photos, index 2 gives (2 + 1) % 3 = 0. The list is not empty here,
                // because deleteCurrentPhoto stops the slideshow before finishing on the last
                // photo.
                goToPhoto((index + 1) % photos.size());
                handler.postDelayed(this, delayMs);
            }
        };
        handler.postDelayed(slideshow, delayMs);
    }

    public void stopSlideshow() {
        if (slideshow != null) {
            handler.removeCallbacks(slideshow);
            slideshow = null;
        }
    }

    /** Keeps the photo shown, for MainScreenWear to open again. */
    public void saveLastPhotoIndex() {
        // Index and album are written together, so the index is read against the album it came
        // from.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("last_photo_index", index)
                .putString("last_photo_album", albumName)
                .apply();
    }

    public void setOpenLastPhoto(boolean openLastPhoto) {
        this.openLastPhoto = openLastPhoto;
    }

    /** Removes the photo's file and shows the next one; closes the screen when none is left. */
    public void deleteCurrentPhoto() {
        if (photos.isEmpty()) {
            return;
        }
        // Removes the entry and deletes its file. index now points at the following photo, or one
        // past the end if the last photo was removed.
        photos.remove(index).delete();
        if (photos.isEmpty()) {
            stopSlideshow();
            // The view's context must be an Activity, because it is cast to one to close the
            // screen. The saved index is dropped so the deleted position is not reopened.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (openLastPhoto) {
                prefs.edit().remove("last_photo_index").apply();
            }
            ((Activity) getContext()).finish();
            return;
        }
        // Deleting index 2 of 3 leaves two photos and shows min(2, 1) = 1. Deleting index 0 shows
        // the former second photo at index 0.
        goToPhoto(Math.min(index, photos.size() - 1));
    }

    /** A quarter turn, and back. */
    public void togglePhotoOrientation() {
        rotation = rotation == 0 ? 90 : 0;
        setRotation(rotation);
    }

    public void setHidePhotoNumber(boolean hidePhotoNumber) {
        numberView.setVisibility(hidePhotoNumber ? View.GONE : View.VISIBLE);
    }

    /** Switches between the whole photo and the screen filled; returns the new state. */
    public boolean toggleFullScreen() {
        fullScreen = !fullScreen;
        // CENTER_CROP fills the view and crops the edges; FIT_CENTER shows the whole photo.
        setScaleType(fullScreen ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        return fullScreen;
    }

    /** The capture time that leads the photo's file name, in the locale's format. */
    public String getCurrentPhotoDateAndTime() {
        String name = photos.get(index).getName();
        // The name must start with epoch milliseconds before the first underscore: "1234_a" gives
        // 1234. A name without such a digit prefix throws NumberFormatException.
        long takenAt = Long.parseLong(name.split("_")[0]);
        return DateFormat.getDateTimeInstance().format(new Date(takenAt));
    }

    private void updateNumber() {
        numberView.setText((index + 1) + "/" + photos.size());
    }
}
