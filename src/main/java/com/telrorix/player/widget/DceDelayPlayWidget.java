/*
 * Shows a countdown before playback, with a progress bar and a play button. The presenter calls
 * updateProgress on each tick and onUpdateFinished at the end. The widget passes both the end of
 * the countdown and taps on the play button to a DelayListener, and drops them while no listener
 * is set.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.video.R;

public class DceDelayPlayWidget extends LinearLayout implements DceDelayedPlayPresenter.DelayedPlayView {

    private DcePlayWidget playWidget;
    private ProgressBar progressBar;
    private Runnable delayRunnable;
    private DelayListener listener;

    public DceDelayPlayWidget(Context context) {
        this(context, null);
    }

    public DceDelayPlayWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.dce_delay_playback_widget, this);
        playWidget = findViewById(R.id.dce_delayed_play_button);
        playWidget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayClicked();
                }
            }
        });
        progressBar = findViewById(R.id.dce_delayed_play_progress);
    }

    /**
     * Does not inflate the layout, so playWidget and progressBar stay null.
     */
    public DceDelayPlayWidget(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void updateProgress(int current, int total) {
        // Each tick puts the play button back in its paused state.
        playWidget.setState(DcePlayWidget.STATE.PAUSED);
        // The maximum is set before the progress, because ProgressBar clamps progress to the
        // current maximum; with an old max of 5, setting 8 before a max of 10 would leave 5.
        progressBar.setMax(total);
        progressBar.setProgress(current);
    }

    @Override
    public void onUpdateFinished() {
        if (listener != null) {
            listener.onCountDownFinished();
        }
    }

    public DelayListener getListener() {
        return listener;
    }

    public void setListener(DelayListener listener) {
        this.listener = listener;
    }

    public interface DelayListener {
        void onCountDownFinished();
        void onPlayClicked();
    }
}
