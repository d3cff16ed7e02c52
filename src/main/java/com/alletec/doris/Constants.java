/*
 * Holds fixed playback tuning values: a user agent string, a bandwidth fraction, a play-when-ready
 * default, and millisecond durations for buffering and quality switching.
 */
package com.alletec.doris;

/**
 * Constants
 */
public final class Constants {
    public static final String DEFAULT_USER_AGENT = "ExoDoris";
	public static final float BANDWIDTH_FRACTION = 0.7f;
	public static final boolean DEFAULT_PLAY_WHEN_READY = true;

	public static final int LOAD_CONTROL_BUFFER_MS = 60_000;
	public static final int LOAD_CONTROL_START_BUFFER_MS = 2_000;
	public static final int LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;

	public static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 25_000;
	public static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 50_000;
	public static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25_000;

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private Constants() {
        //no-op constructor
    }
}
