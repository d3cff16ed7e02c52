package com.alletec.doris;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.Source;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * DorisPlayer
 */
public interface DorisPlayer extends DorisPlayerInput {

    /**
     * Sets the doris listener
     */
    void setDorisListener(DorisPlayerOutput dorisListener);

    /**
     * Loads the source
     *
     * @param source Source
     */
    void load(Source source);

    /**
     * Loads the source and optionally prepares the content
     *
     * @param source                     Source
     * @param prepareUrlAfterLoadDoneFlg Flag to determine if the url should be loaded
     */
    void load(Source source, boolean prepareUrlAfterLoadDoneFlg);

    /**
     * Stops playback.
     */
    void stop();

    /**
     * Returns the currently active playback position in the current window, in milliseconds.
     */
    long getCurrentPosition();

    /**
     * Returns the current duration of the window, in milliseconds.
     */
    long getDuration();

    /**
     * Returns the start time of the current window.
     */
    long getWindowStartTime();

    /**
     * Returns an estimate of the position in the current window up to which data is buffered, in
     * milliseconds.
     */
    long getBufferedPosition();

    /**
     * Returns the state of the player.
     */
    int getPlaybackState();

    /**
     * Gets the instance of {@link DefaultTrackSelector} used by the player
     *
     * @return DefaultTrackSelector instance
     */
    DefaultTrackSelector getTrackSelector();

    /**
     * Returns the underlying ExoPlayer that this player wraps.
     */
    ExoPlayer getExoPlayer();

    /**
     * Gets the format of the current video.
     */
    Format getVideoFormat();

    /**
     * Whether the player is playing an ad.
     */
    boolean isPlayingAd();

    /**
     * Register a listener for player events.
     */
    void addListener(Player.Listener listener);

    /**
     * Unregister a listener for player events.
     */
    void removeListener(Player.Listener listener);

    /**
     * Register a listener for {@link AnalyticsListener} events.
     */
    void addAnalyticsListener(AnalyticsListener listener);

    /**
     * Unregister a listener for {@link AnalyticsListener} events.
     */
    void removeAnalyticsListener(AnalyticsListener listener);

    /**
     * Does nothing by default, so implementations without ad support need not override it.
     */
    default void replaceAdTagParameters(AdTagParameters adTagParameters, long validFrom, long validUntil) {
    }
}
