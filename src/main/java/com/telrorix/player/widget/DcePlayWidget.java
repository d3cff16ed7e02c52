/*
 * Shows an animated play, pause or restart icon inside an inflated layout and keeps that icon in
 * step with a three-value state. setState swaps in a new animated drawable and an accessibility
 * description for the new state. The overridden setOnClickListener wraps the caller's listener so
 * each click first flips the state and then forwards the click. Only the two-argument constructor
 * inflates the layout and sets the starting state.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.telrorix.video.R;

public class DcePlayWidget extends FrameLayout {

  private AnimatedVectorDrawableCompat drawable;
  private ImageView image;
  /**
   * Starts as null, so the constructor's setState(PAUSED) gets past the equality check and
   * installs the pause animation.
   */
  private STATE state;
  private View.OnClickListener listener;

  public enum STATE {
    PLAYING,
    PAUSED,
    ENDED
  }

  public DcePlayWidget(Context context) {
    super(context);
  }

  public DcePlayWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.dce_play_button_widget, this);

    image = findViewById(R.id.dce_play_button_image);
    setState(STATE.PAUSED);
  }

  public DcePlayWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  public STATE getState() {
    return state;
  }

  public void setState(STATE state) {
    // Repeating the current state is a no-op: calling setState(PLAYING) twice creates and starts
    // only one drawable.
    if (this.state == state) {
      return;
    }
    this.state = state;

    if (drawable != null) {
      drawable.stop();
    }

    switch (this.state) {
      case PLAYING:
        drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_play_animatable);
        // The description is the shared play/pause string plus a state suffix such as "_playing",
        // so each state reads differently.
        image.setContentDescription(getResources().getString(R.string.button_play_pause) +"_playing");
        break;
      case PAUSED:
        drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_pause_animatable);
        image.setContentDescription(getResources().getString(R.string.button_play_pause) +"_paused");
        break;
      case ENDED:
        drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_restart_animatable);
        image.setContentDescription(getResources().getString(R.string.button_play_pause) +"_ended");
        break;
    }
    // A new drawable is created on every real state change, and it is started right after being
    // set on the image.
    image.setImageDrawable(drawable);
    drawable.start();
  }

  @Override
  public void setOnClickListener(View.OnClickListener l) {
    // The caller's listener is kept here; the listener actually registered on the view wraps it.
    this.listener = l;
    // Any state other than PLAYING, ENDED included, toggles to PLAYING, so a click on the restart
    // icon shows the play animation.
    super.setOnClickListener(
        v -> {
      // important to set the state before the callback
      setState(state == STATE.PLAYING ? STATE.PAUSED : STATE.PLAYING);
      // The callback receives this widget rather than the clicked view, so getState() inside it
      // already returns the new state.
      if (DcePlayWidget.this.listener != null) {
        DcePlayWidget.this.listener.onClick(DcePlayWidget.this);
      }
    });
    // so that clicks reach our handler
    image.setClickable(false);
  }
}
