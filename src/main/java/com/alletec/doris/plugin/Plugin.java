package com.alletec.doris.plugin;

import com.alletec.doris.entity.VideoType;

/**
 * Follows the playback of the player it is given to.
 */
public interface Plugin {

    /**
     * Every method is abstract, so an implementation must handle all six calls.
     */
    void released();

    void videoLoaded(VideoType videoType);

    void playing();

    void paused();

    void videoEnded();

    /**
     * epochTimeMs is -1 for on-demand video.
     */
    void currentPlaybackTimeChanged(long epochTimeMs, long positionMs, long bufferedPositionMs, long durationMs);
}
