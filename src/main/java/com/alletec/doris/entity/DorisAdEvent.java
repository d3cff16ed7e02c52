/*
 * Carries one ad notification: an Event kind plus a mutable Details payload. The Details fields
 * start at sentinel values: -1 for times, and ExoPlayer's NO_VALUE and unset constants for size,
 * index and count. A consumer can therefore tell which fields a producer filled in. The static of
 * factory sets only the kind, and callers write the details afterwards. AdMarkers pairs ad group
 * start times with played flags, trimmed to a given group count.
 */
package com.alletec.doris.entity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.util.Arrays;

public class DorisAdEvent {

    public enum Event {
        AD_MARKERS_CHANGED,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_STARTED,
        AD_ENDED,
        AD_LOADED,
        AD_PAUSED,
        AD_RESUMED,
        AD_SKIPPED,
        AD_CLICKED,
        AD_TAPPED,
        REQUIRE_AD_TAG_PARAMETERS,
        ERROR, UNKNOWN
    }

    public enum AdType {
        IMA_CSAI, IMA_DAI
    }

    /**
     * Defaults to UNKNOWN, so an event built with the plain constructor still has a non-null kind.
     */
    public Event event = Event.UNKNOWN;
    /**
     * Always allocated, so producers can assign detail fields directly without a null check.
     */
    public Details details = new Details();

    public static DorisAdEvent of(Event type) {
        DorisAdEvent source = new DorisAdEvent();
        source.event = type;
        return source;
    }

    @Override
    public String toString() {
        return "DorisAdEvent{" +
                "type=" + event +
                ", details=" + details +
                '}';
    }

    public static class Details {
        public String adType;
        public String eventType;
        public String streamId;
        public String adId;
        public String contentType;
        /**
         * -1 marks an unknown duration or position; toString prints positionMs only when it
         * differs from this sentinel.
         */
        public long durationMs = -1L;
        public long positionMs = -1L;
        public int width = Format.NO_VALUE;
        public int height = Format.NO_VALUE;
        /**
         * Index and total start at ExoPlayer's unset markers until a producer reports a specific
         * ad within a break.
         */
        public int adIndex = C.INDEX_UNSET;
        public int totalAds = C.LENGTH_UNSET;
        public AdMarkers adMarkers;
        public Exception error;


        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Details{");
            sb.append("adType=");
            sb.append(adType);
            if (eventType != null) {
                sb.append(", eventType=");
                sb.append(eventType);
            }
            if (streamId != null) {
                sb.append(", streamId=");
                sb.append(streamId);
            }
            // The three sections are exclusive and checked in priority order: markers win over an
            // error, and an error wins over per-ad fields. So an event carrying both markers and
            // an adId prints only the markers.
            if (adMarkers != null) {
                sb.append(", adMarkers=");
                sb.append(adMarkers);
            } else if (error != null) {
                sb.append(", error=");
                sb.append(error.getMessage());
            } else if (adId != null) {
                sb.append(", adId=");
                sb.append(adId);
                sb.append(", contentType=");
                sb.append(contentType);
                sb.append(", durationMs=");
                sb.append(durationMs);
                sb.append(", width=");
                sb.append(width);
                sb.append(", height=");
                sb.append(height);
                sb.append(", adIndex=");
                sb.append(adIndex);
                sb.append(", totalAds=");
                sb.append(totalAds);
            }
            // Appended after whichever section was chosen, so a set position shows for marker,
            // error and ad events alike.
            if (positionMs != -1L) {
                sb.append(", positionMs=");
                sb.append(positionMs);
            }
            sb.append("}");
            return sb.toString();
        }
    }

    public static class AdMarkers {

        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;

        /**
         * Copies only when the count differs from the times array length. For example, times of
         * length 8 with adGroupCount 3 yield three-element copies, and a larger count pads with
         * zeros and false. When the count matches, both arrays are kept by reference, so later
         * writes by the caller show through.
         */
        public AdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
            boolean copy = adGroupCount != adGroupTimesMs.length;
            this.adGroupTimesMs = copy ? Arrays.copyOf(adGroupTimesMs, adGroupCount) : adGroupTimesMs;
            this.playedAdGroups = copy ? Arrays.copyOf(playedAdGroups, adGroupCount) : playedAdGroups;
        }

        @Override
        public String toString() {
            return "AdMarkers{" +
                    "adGroupTimesMs=" + Arrays.toString(adGroupTimesMs) +
                    ", playedAdGroups=" + Arrays.toString(playedAdGroups) +
                    '}';
        }
    }
}
