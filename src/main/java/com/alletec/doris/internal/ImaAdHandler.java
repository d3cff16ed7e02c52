/*
 * Turns ad events and timeline changes into ad-marker updates for a DorisPlayerOutput.
 * handleAdEvent tracks whether an ad is playing, keeps the latest stream id and forwards every
 * event to the output. onTimelineChanged rebuilds marker times and played flags from the ad groups
 * of the last window's periods, appends the markers set through setExtraAdGroupMarkers, and sends
 * an AD_MARKERS_CHANGED event through handleAdEvent when the result differs from the previous
 * build. The marker arrays are reused across calls and only grow, so only their first count slots
 * are meaningful.
 */
package com.alletec.doris.internal;

import androidx.annotation.Nullable;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.DorisAdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

public final class ImaAdHandler {
    private static final String TAG = "ImaAdHandler";

    /**
     * Scratch objects filled by each getPeriod and getWindow call in onTimelineChanged, so the
     * rebuild does not allocate them per period.
     */
    private final Timeline.Period period;
    private final Timeline.Window window;
    /**
     * Never null after construction, because the setter falls back to
     * ExoDoris.DUMMY_PLAYER_OUTPUT.
     */
    private DorisPlayerOutput output;
    private String streamId;

    // Markers derived from the timeline
    private long[] adGroupTimesMs;
    private boolean[] playedAdGroups;
    // How many markers the last build had
    private int adGroupCount;
    // Customized markers added by a user
    private long[] extraAdGroupTimesMs;
    private boolean[] extraPlayedAdGroups;
    private boolean isPlayingAd;

    public ImaAdHandler() {
        period = new Timeline.Period();
        window = new Timeline.Window();
        // Goes through the setter so output starts as the dummy output rather than null.
        setDorisPlayerOutput(null);

        adGroupTimesMs = new long[0];
        playedAdGroups = new boolean[0];
        extraAdGroupTimesMs = new long[0];
        extraPlayedAdGroups = new boolean[0];
    }

    public void setDorisPlayerOutput(@Nullable DorisPlayerOutput output) {
        this.output = output == null ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    public void handleAdEvent(DorisAdEvent adEvent) {
        switch (adEvent.event) {
            case AD_STARTED: {
                isPlayingAd = true;
                break;
            }
            case AD_ENDED: {
                // An ended ad counts as still playing unless it was the last of its pod: with
                // totalAds 3, adIndex 2 keeps the flag set and adIndex 3 clears it, while totalAds
                // -1 always clears it.
                isPlayingAd = true;
                final int totalAds = adEvent.details.totalAds;
                if (totalAds == -1 || adEvent.details.adIndex == totalAds) {
                    isPlayingAd = false;
                }
                break;
            }
            case ERROR: {
                Log.e(TAG, "onAdError", adEvent.details.error);
                break;
            }
            default:
        }

        // Only a non-null stream id replaces the stored one, so later marker events carry the last
        // known id.
        if (adEvent.details.streamId != null) {
            streamId = adEvent.details.streamId;
        }
        output.onAdEvent(adEvent);
    }

    public void onTimelineChanged(@Nullable Timeline timeline) {
        int count = 0;
        // Without a usable timeline the markers are always reported.
        boolean changed = true;
        // An empty timeline is treated like null, so only the extra markers are reported.
        if (timeline != null && !timeline.isEmpty()) {
            final int windowIndex = timeline.getLastWindowIndex(false);
            timeline.getWindow(windowIndex, window);
            // While the last window's duration is unknown, the method returns without touching the
            // markers or sending an event.
            if (window.durationUs == C.TIME_UNSET) {
                return;
            }
            changed = false;

            for (int i = window.firstPeriodIndex; i <= window.lastPeriodIndex; i++) {
                timeline.getPeriod(i, period);
                // Starts after the removed ad groups, so groups the period has already dropped get
                // no marker.
                for (int j = period.getRemovedAdGroupCount(), n = period.getAdGroupCount(); j < n; j++) {
                    long adGroupTimeUs = period.getAdGroupTimeUs(j);
                    if (adGroupTimeUs == C.TIME_END_OF_SOURCE) {
                        if (period.durationUs == C.TIME_UNSET) {
                            // Ignore messages before the duration is known.
                            continue;
                        }
                        // A group marked as end of source is placed at the period's duration.
                        adGroupTimeUs = period.durationUs;
                    }

                    // Group times are relative to the period; adding the period's offset in the
                    // window gives a window position, and groups that land before the window start
                    // are skipped.
                    long startTimeInWindowUs = adGroupTimeUs + period.getPositionInWindowUs();
                    if (startTimeInWindowUs >= 0) {
                        if (count == adGroupTimesMs.length) {
                            int oldLength = adGroupTimesMs.length;
                            // Capacity doubles as needed, going 0, 1, 2, 4, and so on, and both
                            // arrays always keep the same length.
                            int newLength = oldLength == 0 ? 1 : oldLength * 2;
                            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                            playedAdGroups = Arrays.copyOf(playedAdGroups, newLength);
                        }

                        long timeMs = Util.usToMs(startTimeInWindowUs);
                        boolean played = period.hasPlayedAdGroup(j);
                        // Compares with the previous build's value in the reused slot before
                        // overwriting it.
                        changed = changed || adGroupTimesMs[count] != timeMs || playedAdGroups[count] != played;

                        adGroupTimesMs[count] = timeMs;
                        playedAdGroups[count] = played;
                        count++;
                    }
                }
            }
        }

        // append the markers set at runtime
        final int extraLength = extraAdGroupTimesMs.length;
        count += extraLength;
        if (count <= 0) {
            return;
        }

        // Grows to exactly count when the extras do not fit into the current capacity.
        if (count > adGroupTimesMs.length) {
            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, count);
            playedAdGroups = Arrays.copyOf(playedAdGroups, count);
        }
        // Extras go right after the timeline markers: 3 timeline markers and 2 extras give a count
        // of 5, with the extras in slots 3 and 4.
        System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, count - extraLength, extraLength);
        System.arraycopy(extraPlayedAdGroups, 0, playedAdGroups, count - extraLength, extraLength);
        // Fewer markers than last time is a change too, even when the kept slots are the same.
        changed = changed || count != adGroupCount;
        adGroupCount = count;

        if (changed) {
            DorisAdEvent adEvent = DorisAdEvent.of(DorisAdEvent.Event.AD_MARKERS_CHANGED);
            // The type is IMA_DAI whenever extra markers exist and IMA_CSAI otherwise.
            adEvent.details.adType = (extraLength > 0 ? DorisAdEvent.AdType.IMA_DAI : DorisAdEvent.AdType.IMA_CSAI).name();
            adEvent.details.streamId = streamId;

            // Passes the shared arrays with count; slots beyond count may still hold values from
            // an older, longer build.
            DorisAdEvent.AdMarkers adMarkers = new DorisAdEvent.AdMarkers(adGroupTimesMs, playedAdGroups, count);
            adEvent.details.adMarkers = adMarkers;

            // Goes through handleAdEvent so the event reaches the output the same way as player ad
            // events.
            handleAdEvent(adEvent);
        }
    }

    /**
     * Replaces the user markers rather than adding to them, and null clears them. A non-null times
     * array needs a flags array of the same length, otherwise an assertion fails. The arrays are
     * stored by reference.
     */
    public void setExtraAdGroupMarkers(final String streamId, @Nullable final long[] extraAdGroupTimesMs, @Nullable final boolean[] extraPlayedAdGroups) {
        this.streamId = streamId;
        if (extraAdGroupTimesMs == null) {
            this.extraAdGroupTimesMs = new long[0];
            this.extraPlayedAdGroups = new boolean[0];
        } else {
            Assertions.checkArgument(extraAdGroupTimesMs.length == Assertions.checkNotNull(extraPlayedAdGroups).length);
            this.extraAdGroupTimesMs = extraAdGroupTimesMs;
            this.extraPlayedAdGroups = extraPlayedAdGroups;
        }

        // called by an external user; fire markers update event
        if (this.extraAdGroupTimesMs.length > 0) {
            // Passing null makes onTimelineChanged start with changed set to true and report only
            // the extras, so an event is always sent.
            onTimelineChanged(null);
        }
    }

    public boolean isPlayingAd() {
        return isPlayingAd;
    }

}
