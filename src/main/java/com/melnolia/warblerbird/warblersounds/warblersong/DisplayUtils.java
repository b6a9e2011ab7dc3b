/*
 * Static helpers that read the app's resources: a boolean resource that switches adaptive columns
 * on, and the display's shorter side.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the display.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The display's width in portrait, in pixels: the shorter side of its metrics.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 display gives 1080, whether it is held in portrait or in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
