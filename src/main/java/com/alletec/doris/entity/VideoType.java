package com.alletec.doris.entity;

/**
 * What kind of video the player plays.
 */
public enum VideoType {
    UNKNOWN,
    VOD,
    LIVE,
    LIVE_WITH_DVR;

    /**
     * DVR live streams count as live; UNKNOWN and VOD do not.
     */
    public boolean isLive() {
        return this == LIVE || this == LIVE_WITH_DVR;
    }
}
