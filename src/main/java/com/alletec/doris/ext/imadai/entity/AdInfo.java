package com.alletec.doris.ext.imadai.entity;

/**
 * The ad breaks of a stream: their start times and whether each has played.
 */
public class AdInfo {

    /**
     * Parallel arrays: index i of both describes the same ad break, in the stream manager's cue
     * point order.
     */
    private final long[] adGroupTimesMs;
    private final boolean[] playedAdGroups;

    public AdInfo(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        this.adGroupTimesMs = adGroupTimesMs;
        this.playedAdGroups = playedAdGroups;
    }

    public long[] getAdGroupTimesMs() {
        return adGroupTimesMs;
    }

    public boolean[] getPlayedAdGroups() {
        return playedAdGroups;
    }
}
