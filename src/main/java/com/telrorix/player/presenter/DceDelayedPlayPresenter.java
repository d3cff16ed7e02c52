/*
 * Counts through a delay in 50 ms ticks on an Android Handler, reporting progress to the attached
 * view and calling onUpdateFinished once the count completes. Each tick reschedules itself. pause
 * drops the pending tick and resume posts one at once. The handler field doubles as the started
 * flag, so stop clears it.
 */
package com.telrorix.player.presenter;

import android.os.Handler;
import android.os.Message;

public class DceDelayedPlayPresenter {
    private Handler handler;
    private int value;
    private int max;
    private DelayedPlayView view;

    public void setView(DelayedPlayView view) {
        this.view = view;
    }

    public void start(long delayMillis) {
        stop();
        value = 0;
        // Integer division truncates, so 1000 ms gives 20 ticks and 120 ms gives 2; any delay
        // under 50 ms gives 0, which finishes on the first tick.
        max = (int) (delayMillis / 50);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (value < max) {
                    value++;
                    handler.sendEmptyMessageDelayed(0, 50);
                } else {
                    // On the final tick onUpdateFinished fires before updateProgress, so the view
                    // still receives a last update with value equal to max.
                    stop();
                    if (view != null) {
                        view.onUpdateFinished();
                    }
                }
                if (view != null) {
                    view.updateProgress(value, max);
                }
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(0, 50);
    }

    public void stop() {
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
    }

    public void pause() {
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    public void resume() {
        // The hasMessages check keeps a second tick from being queued, which would double the
        // counting rate.
        if (handler != null && !handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }
    }

    public boolean isStarted() {
        return handler != null;
    }

    public boolean isRunning() {
        return handler != null && handler.hasMessages(0);
    }

    /**
     * UI interface
     */
    public interface DelayedPlayView {

        void updateProgress(int currentTime, int max);

        void onUpdateFinished();
    }
}
