package com.telrorix.player;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Two-finger tap detector
 * <p>
 * To use:
 * <p>
 * <ul>
 * <li> 1. create a new DceTwoFingerTapDetector() object
 * <li> 2. call the object's onTouchEvent method for all touch events
 * <li> 3. implement a callback onTwoFingerTap() method in the object which will be called
 * back if a two-finger tap event was detected.
 * </ul>
 */
public abstract class DceTwoFingerTapDetector {
    /**
     * Allows 100 ms of slack beyond the system double-tap timeout.
     */
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    private final int 	tapCount;
    private long mLastTouchTime;
    private boolean mSeparateTouches;
    private byte mTwoFingerTapCount;


    public DceTwoFingerTapDetector(int count) {
        // The tap counter is a byte, so a count above 127 can never be reached.
        if(count <= 0){
            throw new RuntimeException("Tap count needs to be greater than 0");
        }
        this.tapCount = count;
        reset(0);
    }

    private void reset(long time) {
        mLastTouchTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    /**
     * Forward a motion event for inspection and filtering to see if it's a two-finger tap event
     *
     * @param ev the touch event
     * @return true if a two-finger tap was detected
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the finger being lifted, so 2 means one finger
                // of a two-finger touch went up. With more fingers, the sequence is invalidated.
                if (ev.getPointerCount() == 2) {
                    ++mTwoFingerTapCount;
                    mLastTouchTime = ev.getDownTime();
                } else {
                    mLastTouchTime = 0;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts fresh when the previous one was invalidated or is older
                // than TIMEOUT.
                if (mLastTouchTime == 0 || ev.getEventTime() - mLastTouchTime > TIMEOUT) {
                    reset(ev.getDownTime());
                }
                break;
            case MotionEvent.ACTION_UP:
                // The first ACTION_UP after a reset only arms this flag; a tap can fire only on a
                // later ACTION_UP.
                if (!mSeparateTouches) {
                    mSeparateTouches = true;
                    break;
                }
                if (mTwoFingerTapCount == this.tapCount && ev.getEventTime() - mLastTouchTime < TIMEOUT) {
                    onTwoFingerTap();
                    // Clearing the time forces a reset on the next ACTION_DOWN.
                    mLastTouchTime = 0;
                    return true;
                }
        }
        return false;
    }

    /**
     * Callback with two-finger tap event detected
     */
    public abstract void onTwoFingerTap();
}
