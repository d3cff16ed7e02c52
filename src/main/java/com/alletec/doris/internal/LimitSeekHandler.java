/*
 * Gives callers one place to apply an optional LimitedSeekRange to positions, durations,
 * timestamps and playback state. Each method either passes the possibly null range to a static
 * LimitedSeekRange helper or does nothing when no range is set. onProgressUpdate is the only
 * method that derives state itself: it marks playback ended near the end when the range is used as
 * VOD.
 */
package com.alletec.doris.internal;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;

public final class LimitSeekHandler {

    /**
     * Null when no limited seek range is set.
     */
    private LimitedSeekRange limitedSeekRange;

    public LimitedSeekRange getLimitedSeekRange() {
        return limitedSeekRange;
    }

    public void setLimitedSeekRange(@Nullable LimitedSeekRange seekRange) {
        limitedSeekRange = seekRange;
    }

    public void setPlaybackEnded(final boolean ended) {
        if (limitedSeekRange != null) {
            limitedSeekRange.setPlaybackEnded(ended);
        }
    }

    public boolean isUseAsVod() {
        return LimitedSeekRange.isUseAsVod(this.limitedSeekRange);
    }

    public void onTimelineChanged(Timeline timeline) {
        if (limitedSeekRange != null) {
            limitedSeekRange.onTimelineChanged(timeline);
        }
    }

    public boolean onProgressUpdate(final long position, final long duration) {
        if (isUseAsVod()) {
            // playback counts as ended once the position is within the last second of the duration
            boolean playbackEnded = position > duration - 1000L;
            setPlaybackEnded(playbackEnded);
            return playbackEnded;
        }
        return false;
    }

    public int adjustPlaybackState(int state) {
        return LimitedSeekRange.adjustPlaybackState(state, limitedSeekRange);
    }

    public long revertPosition(long position) {
        // Keeps only the millisecond position from the helper's result.
        return LimitedSeekRange.revertPosition(position, limitedSeekRange).getPositionMs();
    }

    public long adjustPosition(long position) {
        return LimitedSeekRange.adjustPosition(position, limitedSeekRange).getPositionMs();
    }

    public long adjustDuration(long duration) {
        return LimitedSeekRange.adjustDuration(duration, limitedSeekRange);
    }

    public long revertTimestamp(long timeMs) {
        return LimitedSeekRange.revertTimestamp(timeMs, limitedSeekRange);
    }

}
