/*
 * Decides wide layouts by the current configuration's width in dp and converts that 600 dp
 * threshold to pixels.
 */
package com.velsafen.french.lessons;

import android.content.Context;

/**
 * Screen measures for layouts that differ on wide screens.
 */
public class DisplayUtils {

    /** The usual tablet width, at and above which a layout counts as wide. */
    private static final int WIDE_LAYOUT_DP = 600;

    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_LAYOUT_DP;
    }

    /** The wide-layout width in pixels at the display's density. */
    public static int getReferenceWidth(Context context) {
        // For example, at density 2.0 this is 1200 px, and at 1.5 it is 900 px.
        return Math.round(WIDE_LAYOUT_DP * context.getResources().getDisplayMetrics().density);
    }
}
