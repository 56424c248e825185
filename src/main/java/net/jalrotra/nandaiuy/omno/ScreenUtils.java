package net.jalrotra.nandaiuy.omno;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the screen the app is shown on.
 */
public class ScreenUtils {
    /**
     * A phone is a screen whose smallest width is under 600dp.
     */
    public static boolean isPhone(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a phone is still a phone in
        // landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The width, in px, of the screen held upright: its shorter side.
     */
    public static int getScreenWidthPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 1080x1920 in portrait and 1920x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
