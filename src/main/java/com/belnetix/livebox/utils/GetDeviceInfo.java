package com.belnetix.livebox.utils;

import android.content.Context;

/**
 * Reads the screen width in pixels from the context's display metrics.
 */
public class GetDeviceInfo {

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
