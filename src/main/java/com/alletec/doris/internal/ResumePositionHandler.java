/*
 * Holds a one-shot resume position and seeks the ExoPlayer there once the player is buffering or
 * ready, or after an automatic transition, as long as no ad is playing. A user seek cancels the
 * pending position. Values up to a fixed threshold are positions in the current item; larger
 * values are timestamps, converted using the window start time. -1 means nothing is pending.
 */
package com.alletec.doris.internal;

import com.alletec.doris.ExoDoris;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Log;

public final class ResumePositionHandler {

    private final ExoDoris dorisPlayer;

    // -1 means no resume position is set
    private long resumePositionMs = -1L;

    public ResumePositionHandler(ExoDoris dorisPlayer) {
        this.dorisPlayer = dorisPlayer;
    }

    public void setResumePosition(long ms) {
        resumePositionMs = ms;
    }

    public void onPlaybackStateChanged(final int state) {
        if (state == Player.STATE_BUFFERING || state == Player.STATE_READY) {
            maybeSeekToResume();
        }
    }

    public void onPositionDiscontinuity(final int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // A user seek overrides the pending resume position.
            resetResumePosition();
        }
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            maybeSeekToResume();
        }
    }

    public void maybeSeekToResume() {
        // awaits for player being ready and then seek to user provided resume position
        if (hasResumePosition() && !dorisPlayer.isPlayingAd()) {
            // -2 means out of range and is dropped, and -1 means the timeline is not ready, so the
            // position stays pending for a later state change; any other value is sought to.
            long resumeMs = convertToSeekPosition(resumePositionMs);
            if (resumeMs == -2L) {
                // invalid resume position (larger than duration), just ignore
                Log.d("====DEBUG====", "ignore for invalid resume position " + resumePositionMs);
                resetResumePosition();
            } else if (resumeMs != -1L) {
                Log.d("====DEBUG====", "seek to " + resumeMs + " for resume position " + resumePositionMs);
                dorisPlayer.getExoPlayer().seekTo(resumeMs);
                // Cleared after the seek so the resume happens only once.
                resetResumePosition();
            }
        }
    }

    private long convertToSeekPosition(long resume) {
        if (resume == C.TIME_UNSET) {
            // Seek to live edge.
            return resume;
        }

        final ExoPlayer player = dorisPlayer.getExoPlayer();
        // Values at or below this threshold are taken as positions; larger values are taken as
        // timestamps.
        if (resume <= 864000000L) {
            // consider as normal position value
            return validSeekPosition(resume, player.getDuration());
        } else {
            // consider as UNIX_EPOCH based timestamp
            final Timeline timeline = player.getCurrentTimeline();
            if (timeline.isEmpty()) {
                // data not ready yet
                return -1L;
            }
            Timeline.Window window = new Timeline.Window();
            // Uses the window of the current media item.
            window = timeline.getWindow(player.getCurrentMediaItemIndex(), window);
            long windowStartTimeMs = window.windowStartTimeMs;
            if (windowStartTimeMs != C.TIME_UNSET) {
                // If the window starts at time W, a resume of W + 30000 becomes position 30000.
                return validSeekPosition(resume - windowStartTimeMs, player.getDuration());
            } else {
                // data not ready yet
                return -1L;
            }
        }
    }

    private void resetResumePosition() {
        setResumePosition(-1L);
    }

    public boolean hasResumePosition() {
        return resumePositionMs != -1L;
    }

    private long validSeekPosition(long pos, long duration) {
        if (pos < 0) {
            // A negative position, such as a timestamp before the window start, becomes 0.
            pos = 0;
        }
        // With a duration of 600000, position 700000 gives -2; while the duration is unknown, the
        // position is kept as it is.
        return duration != C.TIME_UNSET && pos > duration ? -2L : pos;
    }
}
