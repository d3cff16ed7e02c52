package com.alletec.doris;

import android.graphics.Bitmap;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;

/**
 * DorisPlayerInput
 */

public interface DorisPlayerInput {

    /**
     * Sets the playback speed of the video playback.
     */
    void setPlaybackSpeed(float playbackSpeed);

    /**
     * Resume playback.
     */
    void play();

    /**
     * Pause playback.
     */
    void pause();

    /**
     * Position in milliseconds to resume from once the content is loaded.
     */
    void setResumePosition(long resumePosition);

    /**
     * Selects the track.
     */
    void selectTrack(Track track);

    /**
     * Returns the type of the video currently loaded, such as live or on demand.
     */
    VideoType getCurrentVideoType();

    /**
     * Sets the identifier of the current stream session.
     */
    void setStreamSessionId(String streamSessionId);

    /**
     * Returns playback statistics collected by the player.
     */
    PlaybackStats requestPlaybackStats();

    /**
     * Activates the media session.
     */
    void activateMediaSession();

    /**
     * Deactivates the media session.
     */
    void deactivateMediaSession();

    /**
     * Returns a preview image for the given timestamp.
     */
    Bitmap requestPreviewImage(long targetTimestamp);

    /**
     * Seeks relative to the current position by the given number of milliseconds.
     */
    void seekBy(long msPosition);

    /**
     * Seeks to an absolute position in milliseconds.
     */
    void seekTo(long msPosition);

    void seekForward();

    void seekBack();

    /**
     * Moves to the default position of the current window, for example the live edge.
     */
    void seekToDefaultPosition();

    /**
     * Restricts the positions the user can seek to.
     */
    void limitSeekRange(LimitedSeekRange limitSeekRange);

    /**
     * Required call to clean up resources held by the player
     */
    void release();
}
