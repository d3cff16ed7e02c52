package com.alletec.doris.util;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Names track groups the same way each time, so that a name the player reports selects that group
 * again.
 */
public final class TrackUtils {

    private TrackUtils() {
    }

    /**
     * The label of the group's first format, else its language, else its id; for audio the channel
     * count is added to a language, so that stereo and surround versions of a language differ.
     */
    public static String getTrackName(TrackGroup trackGroup, @C.TrackType int trackType) {
        // A TrackGroup always holds at least one format, so index 0 exists. Only that first format
        // names the group.
        Format format = trackGroup.getFormat(0);
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        }
        if (!TextUtils.isEmpty(format.language)) {
            if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount != Format.NO_VALUE) {
                // An example is "en 6ch". Without a known channel count, only the language is
                // given.
                return format.language + " " + format.channelCount + "ch";
            }
            return format.language;
        }
        return trackGroup.id;
    }
}
