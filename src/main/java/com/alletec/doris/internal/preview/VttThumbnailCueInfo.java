package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;

/**
 * One cue of a thumbnail VTT file: its time and the part of a sprite image that shows it.
 */
final class VttThumbnailCueInfo {

    /**
     * Microseconds, as WebvttParserUtil parses the cue timestamps.
     */
    final long startTimeUs;
    final long endTimeUs;
    /**
     * The sprite reference before #xywh, exactly as written in the file.
     */
    final String path;
    /**
     * The rectangle in pixels within the sprite: left, top, width, height.
     */
    final int x;
    final int y;
    final int width;
    final int height;
    /**
     * Cut from the sprite image once it is loaded.
     */
    Bitmap bitmap;

    VttThumbnailCueInfo(long startTimeUs, long endTimeUs, String path, int x, int y, int width, int height) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.path = path;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
