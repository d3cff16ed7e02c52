package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;

/**
 * Gives the preview image of a playback position.
 */
public interface PreviewProvider {

    /**
     * The image for the position, or null while it is not loaded yet.
     */
    Bitmap getImage(long positionMs);

    /**
     * Ends any loading and frees what the provider holds.
     */
    void close();
}
