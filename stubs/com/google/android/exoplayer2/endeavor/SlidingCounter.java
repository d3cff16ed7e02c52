// Stand-in for the vendor-modified ExoPlayer's SlidingCounter (in no served ExoPlayer): counts
// events inside a sliding time window and tells when a limit is reached.
package com.google.android.exoplayer2.endeavor;

import java.util.ArrayDeque;

public final class SlidingCounter {
    private static final long WINDOW_MS = 60_000;

    private final int limit;
    private final ArrayDeque<Long> times = new ArrayDeque<>();

    public SlidingCounter(int limit) {
        this.limit = limit;
    }

    /** Counts an event at the given time; true once the limit is reached within the window. */
    public boolean add(long timeMs) {
        times.addLast(timeMs);
        while (times.peekFirst() <= timeMs - WINDOW_MS) {
            times.removeFirst();
        }
        return times.size() >= limit;
    }

    public void reset() {
        times.clear();
    }
}
