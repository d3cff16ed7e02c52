/*
 * Supplies a preview bitmap for a given playback position in seconds.
 */
package com.telrorix.player;

import android.graphics.Bitmap;

public interface PreviewLoader {
    Bitmap getPreviewImage(long seconds);
}
