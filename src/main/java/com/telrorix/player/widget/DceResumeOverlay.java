/*
 * Shows a resume-or-restart prompt with a countdown on the resume button. setResume records the
 * position, wires the resume widget and the restart button, and hands the resume widget to a new
 * delayed-play presenter started with the given delay. A play tap, the end of the countdown or a
 * restart tap each calls clearResume, which stops and drops the presenter and detaches both
 * listeners, and only then informs the outer Listener. pause and resume forward to the presenter
 * while one exists, and isActive reports whether one does.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * Handles display / user interaction for a UI asking whether a stream should resume or restart playback.
 */
public class DceResumeOverlay extends LinearLayout {

  /**
   * Resume point in milliseconds, shown in the label and passed to onResume; it is 0 until
   * setResume, so the constructor's labels show a zero time.
   */
  private long position;

  public interface Listener {
    void onResume(long position);
    void onRestart();
  }

  private Listener listener;

  private DceDelayPlayWidget resumeButton;
  private TextView resumeTextView;
  private View restartButton;
  private TextView restartTextView;

  private DceDelayedPlayPresenter presenter;

  public DceResumeOverlay(Context context) {
    super(context);
  }

  public DceResumeOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_resume, this);

    resumeButton = findViewById(R.id.dce_resume_button);
    restartButton = findViewById(R.id.dce_restart_button);

    resumeTextView = findViewById(R.id.dce_resume_label);
    restartTextView = findViewById(R.id.dce_restart_label);

    applyTranslations();
  }

  public DceResumeOverlay(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public Listener getListener() {
    return listener;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setResume(long resumePosition, long delayMs) {
    // Clearing first stops any earlier countdown, so two presenters never drive the same button.
    clearResume();

    presenter = new DceDelayedPlayPresenter();
    position = resumePosition;

    resumeButton.setListener(new DceDelayPlayWidget.DelayListener() {
      @Override public void onPlayClicked() {
        clearResume();
        if(listener != null) {
          listener.onResume(position);
        }
      }
      @Override public void onCountDownFinished() {
        // clearResume runs before the callback, so a listener that calls setResume again keeps its
        // new wiring.
        clearResume();
        if(listener != null) {
          listener.onResume(position);
        }
      }
    });
    restartButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clearResume();
        if(listener != null) {
          listener.onRestart();
        }
      }
    });

    // The labels are applied again because position now holds the new value.
    applyTranslations();
    presenter.setView(resumeButton);
    presenter.start(delayMs);
  }

  public void clearResume() {
    if (presenter != null) {
      presenter.stop();
      presenter = null;
    }
    // With both listeners removed, a tap after clearing reaches no callback.
    resumeButton.setListener(null);
    restartButton.setOnClickListener(null);
  }

  public void pause() {
    if (presenter != null) {
      presenter.pause();
    }
  }

  public void resume() {
    if (presenter != null) {
      presenter.resume();
    }
  }

  public boolean isActive() {
    return presenter != null;
  }

  public void applyTranslations() {
    StringBuilder formatBuilder = new StringBuilder();
    Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    // ExoPlayer formats milliseconds as elapsed time: a position of 90000 becomes "1:30".
    String elapsedText = Util.getStringForTime(formatBuilder, formatter, position);
    // The localized resume string serves as the format pattern, with the elapsed time as its
    // single argument.
    resumeTextView.setText(String.format(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_resume), elapsedText));
    restartTextView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_restart));
  }
}
