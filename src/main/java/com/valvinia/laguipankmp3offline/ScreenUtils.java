package com.valvinia.laguipankmp3offline;

import android.content.Context;

/**
 * The grid's setting and the screen's size.
 */
final class ScreenUtils {

    /**
     * @return true if the grid adds columns to keep them near the width they have on the screen
     */
    static boolean isAdaptiveGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * @return the width of the display in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
