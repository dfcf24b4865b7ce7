/*
 * Mutable pair of a bitmap and a title that GridAdapter shows in one grid cell; the setters
 * replace either value in place.
 */
package com.elmetra.gallery;

import android.graphics.Bitmap;

public class GridItem {
    private Bitmap bitmap;
    private String title;

    public GridItem(Bitmap image, String title) {
        this.bitmap = image;
        this.title = title;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap image) {
        this.bitmap = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
