/*
 * Reads the default display's size once at construction and converts pixels to dp by dividing by
 * the display density: 1920 × 1080 px at density 2.0 gives 960 × 540 dp. getDensity re-reads the
 * density on each call.
 */
package com.synolix.boxiptv.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenMetrics {

    private float heightDp;
    private float widthDp;
    private Activity activity;
    DisplayMetrics metrics;

    public ScreenMetrics(Activity activity) {
        this.activity = activity;

        Display display = activity.getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpi = activity.getResources().getDisplayMetrics().density;
        this.heightDp = metrics.heightPixels / dpi;
        this.widthDp = metrics.widthPixels / dpi;
    }

    public float getWidth() {
        return widthDp;
    }
    public float getHeight() {
        return heightDp;
    }
    public float getDensity() { return activity.getResources().getDisplayMetrics().density; }
}
