/*
 * Static helpers for the player's screen: telling whether an activity is full screen, keeping
 * dialogs immersive, reading the screen size, converting dp to pixels and sizing image URLs.
 */
package com.telrorix.player.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen and image helpers of the player.
 */
public final class Utils {

    /**
     * Lays content under the bars and hides the status and navigation bars; sticky immersive lets
     * a swipe show them briefly before they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Utils() {
    }

    public static boolean isActivityInFullScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        Window window = activity.getWindow();
        // Either the window flag or the decor view's system UI flag counts as full screen.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Shows the dialog without bringing back the system bars: it is not focusable while it is
     * shown, and it takes the immersive flags.
     */
    public static void setupImmersiveDialog(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Both flags go on before show; clearing NOT_FOCUSABLE in the show listener gives the
        // dialog back its input once the immersive flags are in place.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        dialog.setOnShowListener(shown -> window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
    }

    public static int getScreenWidth() {
        // Resources.getSystem() gives the whole display's metrics, not those of any context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The image URL asking for an image of the given width (its "width" query parameter).
     */
    public static String modifyImageUrl(String url, int width) {
        if (url == null) {
            return null;
        }
        // appendQueryParameter adds and does not replace, so a URL that already has a width keeps
        // both.
        return Uri.parse(url).buildUpon().appendQueryParameter("width", String.valueOf(width)).build().toString();
    }
}
