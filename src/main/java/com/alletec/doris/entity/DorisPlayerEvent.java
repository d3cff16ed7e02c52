/*
 * Carries one player notification: an Event kind plus a Details payload with state, positions,
 * tracks, cues, aspect ratio, error and seek limit. of sets only the kind and leaves the details
 * at their defaults. ofState builds a STATE_CHANGED event with its state filled in one step.
 */
package com.alletec.doris.entity;

import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public class DorisPlayerEvent {

    public enum Event {
        /*
         * Triggered when state is changed
         * */
        STATE_CHANGED,
        /*
         * Triggered when video type changed
         * */
        VIDEO_TYPE_CHANGED,
        POSITION_CHANGED,
        ASPECT_RATIO_CHANGED,
        /*
         * Triggered when tracks are changed or were fetched
         * */
        TRACK_INFO_CHANGED,
        CUE_CHANGED,
        RENDERED_FIRST_FRAME,

        ERROR, UNKNOWN
    }

    public enum State {
        BUFFERING,
        FAILED,
        INITIALIZATION,
        PREPARED,
        LOADING,
        PAUSED,
        STARTED_PLAYING,
        PLAYING,
        ENDED,
        UNKNOWN
    }

    /**
     * Defaults to UNKNOWN so an event built without a factory still has a kind.
     */
    public Event event = Event.UNKNOWN;
    /**
     * Always allocated, so callers fill detail fields without a null check.
     */
    public Details details = new Details();

    public static DorisPlayerEvent of(Event type) {
        DorisPlayerEvent source = new DorisPlayerEvent();
        source.event = type;
        return source;
    }

    public static DorisPlayerEvent ofState(State state) {
        DorisPlayerEvent source = new DorisPlayerEvent();
        source.event = Event.STATE_CHANGED;
        source.details.state = state;
        return source;
    }

    @Override
    public String toString() {
        return "DorisPlayerEvent{" +
                "type=" + event +
                ", details=" + details +
                '}';
    }

    public static class Details {
        public State state = State.UNKNOWN;
        /**
         * -1 marks a position or duration not yet known.
         */
        public long currentPosition = -1L;
        public long bufferedPosition = -1L;
        public long duration = -1L;
        public List<Track> tracks;
        /**
         * Left at 0 until an aspect ratio change is reported.
         */
        public float aspectRatio;
        public List<Cue> cues;
        public Exception error;
        public LimitedSeekRange limitedSeekRange;

        /**
         * Builds a standalone payload with only the state set; unlike ofState it creates no event
         * around it.
         */
        public static Details from(State state) {
            Details payload = new Details();
            payload.state = state;
            return payload;
        }

        @Override
        public String toString() {
            // Prints only state and the three times; tracks, cues, error, aspect ratio and seek
            // range are left out.
            return "Details{" +
                    "state=" + state +
                    ", currentPosition=" + currentPosition +
                    ", bufferedPosition=" + bufferedPosition +
                    ", duration=" + duration +
                    '}';
        }
    }
}
