/*
 * Collects playback telemetry by listening to ExoPlayer analytics callbacks. Each callback records
 * its EventTime and the wall-clock time it arrived, and some also update bytes loaded, bitrate,
 * surface and video size, or ready-state timing. getPlaybackStats combines that state with the
 * player's current formats and decoder counters into one PlaybackStats snapshot. onPrepareMedia
 * resets the per-media state and clears the stream session id, so onStreamSessionId must come
 * after it for the id to be kept.
 */
package com.alletec.doris.analytics;

import android.graphics.Rect;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/**
 * <p>{@link AnalyticsListener} that updates events from {@link ExoPlayer}
 * and provides {@link PlaybackStats} in {@link #getPlaybackStats()} method.</p>
 *
 * @see PlaybackStats
 */
public class PlaybackStatsProvider implements AnalyticsListener {

  /**
   * Read only in getPlaybackStats, for the current formats and decoder counters; the callbacks
   * never touch it.
   */
  private final ExoPlayer player;
  /**
   * Last EventTime passed to any callback. It is null after onPrepareMedia until the next
   * callback, which makes position and buffer duration report -1.
   */
  private AnalyticsListener.EventTime eventTime;

  private String url;
  private Rect surfaceSize;
  private Rect videoSize;
  private String streamSessionId;
  /**
   * Wall-clock milliseconds of the most recent callback or onPrepareMedia call.
   */
  private long lastEventTime;
  /**
   * Sum of totalBytesLoaded over every bandwidth callback since the last onPrepareMedia.
   */
  private long totalBytes;
  private long bitrateEstimate;

  /**
   * True while the last reported playback state was STATE_READY. Play/pause is not consulted, so
   * time spent paused in READY counts as playback time.
   */
  private boolean isPlaying;
  /**
   * Wall-clock start of the current READY interval; it is meaningful only while isPlaying is true.
   */
  private long playbackStartTime;
  /**
   * Milliseconds accumulated over READY intervals that have already ended.
   */
  private int playbackTotalTime;
  /**
   * Wall-clock time of the first STATE_READY since prepare or idle. A value of 0 means not yet
   * ready and keeps the interval bookkeeping in onPlaybackStateChanged switched off.
   */
  private long videoLoadTime;

  public PlaybackStatsProvider(ExoPlayer player) {
    this.player = player;
  }

  /**
   * Resets per-media state for a new url. The onEvent(null) call drops the previous media's
   * EventTime and stamps lastEventTime with now. The session id becomes "" until onStreamSessionId
   * supplies one.
   */
  public void onPrepareMedia(String url) {
    this.url = url;

    onEvent(null);

    surfaceSize = null;
    videoSize = null;
    videoLoadTime = 0;
    totalBytes = 0;
    bitrateEstimate = 0;
    playbackTotalTime = 0;
    isPlaying = false;
    streamSessionId = "";
  }

  public void onStreamSessionId(String streamSessionId) {
    // Null is normalised to "", matching the value onPrepareMedia sets.
    this.streamSessionId = streamSessionId != null ? streamSessionId : "";
  }

  /**
   * Shared by every callback, so lastEventTime tracks the latest callback of any kind.
   */
  private void onEvent(AnalyticsListener.EventTime eventTime) {
    this.eventTime = eventTime;
    lastEventTime = System.currentTimeMillis();
  }

  @Override
  public void onBandwidthEstimate(final AnalyticsListener.EventTime eventTime, final int totalLoadTimeMs, final long totalBytesLoaded, final long bitrateEstimate) {
    onEvent(eventTime);

    // Adds each callback's byte count to the running total, while the bitrate keeps only the
    // latest estimate.
    totalBytes += totalBytesLoaded;
    this.bitrateEstimate = bitrateEstimate;
  }

  @Override
  public void onDroppedVideoFrames(final AnalyticsListener.EventTime eventTime, final int droppedFrames, final long elapsedMs) {
    // Only refreshes the event time; the dropped-frame count in the snapshot comes from the video
    // decoder counters instead.
    onEvent(eventTime);
  }

  @Override
  public void onVideoSizeChanged(final AnalyticsListener.EventTime eventTime, final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
    onEvent(eventTime);

    videoSize = new Rect(0, 0, width, height);
  }

  @Override
  public void onSurfaceSizeChanged(final AnalyticsListener.EventTime eventTime, final int width, final int height) {
    onEvent(eventTime);

    surfaceSize = new Rect(0, 0, width, height);
  }

  @Override
  public void onPlaybackStateChanged(final AnalyticsListener.EventTime eventTime, final int playbackState) {
    onEvent(eventTime);

    // Idle clears all timing, so a later READY is treated as a fresh first load.
    if (playbackState == Player.STATE_IDLE) {
      videoLoadTime = 0;
      playbackTotalTime = 0;
      playbackStartTime = 0;
    }

    // The first READY after prepare or idle stamps the load time and opens the first interval with
    // a zero total.
    if (videoLoadTime == 0 && playbackState == Player.STATE_READY) {
      videoLoadTime = System.currentTimeMillis();
      playbackTotalTime = 0;
      playbackStartTime = System.currentTimeMillis();
    }

    // Only transitions into or out of READY are counted. Example: READY at t=1000, then BUFFERING
    // at t=4000 adds 3000; READY again at t=5000 restarts the interval, so getPlaybackStats at
    // t=6000 reports 3000 + 1000 = 4000.
    boolean playing = playbackState == Player.STATE_READY;
    if (videoLoadTime > 0 && playing != isPlaying) {
      if (playing) {
        playbackStartTime = System.currentTimeMillis();
      }
      else {
        playbackTotalTime += System.currentTimeMillis() - playbackStartTime;
      }
    }
    isPlaying = playing;
  }

  @Override
  public void onIsLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
    onEvent(eventTime);
  }

  @Override
  public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason) {
    onEvent(eventTime);
  }

  @Override
  public void onSeekStarted(final AnalyticsListener.EventTime eventTime) {
    onEvent(eventTime);
  }

  @Override
  public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
    onEvent(eventTime);
  }

  @Override
  public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
    onEvent(eventTime);
  }

  @Override
  public void onPlaybackParametersChanged(final AnalyticsListener.EventTime eventTime, final PlaybackParameters playbackParameters) {
    onEvent(eventTime);
  }

  /**
   * Get {@link PlaybackStats} object built from latest {@link ExoPlayer} state and other events.
   */
  public PlaybackStats getPlaybackStats() {
    // Formats and decoder counters are read from the player at call time, not from callbacks; a
    // missing counter object reports -1 dropped frames.
    DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();
    DecoderCounters audioDecoderCounters = player.getAudioDecoderCounters();

    // Values not yet known are reported as -1. When the player is ready, playbackTime adds the
    // still-open READY interval to the closed total.
    return new PlaybackStats(
      /* url                */ url,
      /* position           */ eventTime != null ? eventTime.currentPlaybackPositionMs : -1,
      /* bufferDuration     */ eventTime != null ? eventTime.totalBufferedDurationMs : -1,
      /* surfaceWidth       */ surfaceSize != null ?  surfaceSize.width() : -1,
      /* surfaceHeight      */ surfaceSize != null ?  surfaceSize.height() : -1,
      /* videoWidth         */ videoSize != null ? videoSize.width() : -1,
      /* videoHeight        */ videoSize != null ? videoSize.height() : -1,
      /* videoFormat        */ player.getVideoFormat(),
      /* droppedVideoFrames */ videoDecoderCounters != null ? videoDecoderCounters.droppedBufferCount : -1,
      /* audioFormat        */ player.getAudioFormat(),
      /* droppedAudioFrames */ audioDecoderCounters != null ? audioDecoderCounters.droppedBufferCount : -1,
      /* videoLoadTime      */ videoLoadTime,
      /* playbackTime       */ isPlaying ? playbackTotalTime + (int)(System.currentTimeMillis() - playbackStartTime) : playbackTotalTime,
      /* lastEventTime      */ lastEventTime,
      /* totalBytes         */ totalBytes,
      /* bitrateEstimate    */ bitrateEstimate,
      /* streamSessionId    */ streamSessionId);
  }
}
