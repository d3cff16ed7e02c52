// Stand-in for the vendor-modified ExoPlayer's LimitedSeekRange (in no served ExoPlayer): limits
// playback to a part of the player's window. Its start and end are positions in the window, or
// UNIX epoch times (values over 10 days) that the current timeline's window start turns into
// positions. Positions, durations and times seen through the range count from its start; a null
// range leaves every value as it is. A range with both ends set is played like a VOD.
package com.google.android.exoplayer2.endeavor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class LimitedSeekRange {
    private static final long MAX_POSITION_MS = 864_000_000L;

    private final long startTimeMs;
    private final long endTimeMs;
    private final boolean seekToStart;
    private long windowStartTimeMs = C.TIME_UNSET;
    private boolean playbackEnded;

    private LimitedSeekRange(long startTimeMs, long endTimeMs, boolean seekToStart) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.seekToStart = seekToStart;
    }

    /** Start and end may be C.TIME_UNSET: the range then starts at the window's start or stays open. */
    public static LimitedSeekRange from(long startMs, long endMs, boolean seekToStart) {
        return new LimitedSeekRange(startMs, endMs, seekToStart);
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public boolean isSeekToStart() {
        return seekToStart;
    }

    public void setPlaybackEnded(boolean playbackEnded) {
        this.playbackEnded = playbackEnded;
    }

    public void onTimelineChanged(Timeline timeline) {
        windowStartTimeMs = timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, new Timeline.Window()).windowStartTimeMs;
    }

    /** A position in the window, or C.TIME_UNSET. */
    private long toWindowPosition(long timeMs) {
        if (timeMs == C.TIME_UNSET || timeMs <= MAX_POSITION_MS) {
            return timeMs;
        }
        return windowStartTimeMs == C.TIME_UNSET ? C.TIME_UNSET : timeMs - windowStartTimeMs;
    }

    private long startPosition() {
        long start = toWindowPosition(startTimeMs);
        return start == C.TIME_UNSET ? 0 : Math.max(0, start);
    }

    private long endPosition() {
        return toWindowPosition(endTimeMs);
    }

    public static boolean isUseAsVod(LimitedSeekRange range) {
        return range != null && range.startTimeMs != C.TIME_UNSET && range.endTimeMs != C.TIME_UNSET;
    }

    /** A player position seen through the range; invalid when it lies outside the range. */
    public static Position adjustPosition(long positionMs, LimitedSeekRange range) {
        if (range == null || positionMs == C.TIME_UNSET) {
            return new Position(positionMs, false);
        }
        long start = range.startPosition();
        long end = range.endPosition();
        long adjusted = positionMs - start;
        if (adjusted < 0) {
            return new Position(0, true);
        }
        if (end != C.TIME_UNSET && positionMs > end) {
            return new Position(Math.max(0, end - start), true);
        }
        return new Position(adjusted, false);
    }

    /** A position in the range as a player position; invalid (and clamped) when it lies outside the range. */
    public static Position revertPosition(long positionMs, LimitedSeekRange range) {
        if (range == null || positionMs == C.TIME_UNSET) {
            return new Position(positionMs, false);
        }
        long start = range.startPosition();
        long end = range.endPosition();
        if (positionMs < 0) {
            return new Position(start, true);
        }
        if (end != C.TIME_UNSET && start + positionMs > end) {
            return new Position(Math.max(start, end), true);
        }
        return new Position(start + positionMs, false);
    }

    public static long adjustDuration(long durationMs, LimitedSeekRange range) {
        if (range == null || durationMs == C.TIME_UNSET) {
            return durationMs;
        }
        long end = range.endPosition();
        return Math.max(0, (end == C.TIME_UNSET ? durationMs : end) - range.startPosition());
    }

    /** The epoch time of the window's start as the epoch time of the range's start. */
    public static long revertTimestamp(long timeMs, LimitedSeekRange range) {
        if (range == null || timeMs == C.TIME_UNSET) {
            return timeMs;
        }
        return timeMs + range.startPosition();
    }

    /** A range played like a VOD reports ENDED once its end is reached. */
    public static int adjustPlaybackState(int state, LimitedSeekRange range) {
        if (isUseAsVod(range) && range.playbackEnded && state != Player.STATE_IDLE) {
            return Player.STATE_ENDED;
        }
        return state;
    }

    public static final class Position {
        private final long positionMs;
        private final boolean invalid;

        Position(long positionMs, boolean invalid) {
            this.positionMs = positionMs;
            this.invalid = invalid;
        }

        public long getPositionMs() {
            return positionMs;
        }

        /** True when the position was outside the range. */
        public boolean isInvalid() {
            return invalid;
        }
    }
}
