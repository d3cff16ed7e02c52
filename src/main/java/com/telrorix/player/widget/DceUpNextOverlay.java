/*
 * Shows an Up Next prompt with a countdown play button, a cancel button and up to two playlist
 * cards. The constructor wires the play widget and the cancel button permanently; a play tap or
 * the end of the countdown clears the presenter and calls onStartPlayback, and cancel clears it
 * and calls onCancel. setUpNext creates and starts a delayed-play presenter bound to the play
 * widget. pause and resume forward to that presenter while it exists, and isActive reports whether
 * it does. setIsFullScreen switches between a full-width layout and a centred one that also shows
 * the cards, which setUpNextCards fills and whose taps report a list index.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Handles display / user interaction for a UI allowing a user to cancel Up Next playback.
 */
public class DceUpNextOverlay extends LinearLayout {

  public interface UpNextListener {
    void onStartPlayback();
    void onCardPlayback(int position);
    void onCancel();
  }

  private DceDelayPlayWidget playWidget;
  private TextView upNextTitleView;

  /**
   * May be null; every callback checks it before use.
   */
  private UpNextListener listener;

  private DceDelayedPlayPresenter presenter;

  private Button upNextCancelButton;
  private TextView upNextHeadingView;

  private Guideline guideLineStart;
  private Guideline guideLineEnd;
  private View upNextCards;

  private DcePlayListWidget.ItemViewHolder upNextCard1;
  private DcePlayListWidget.ItemViewHolder upNextCard2;

  public DceUpNextOverlay(Context context) {
    super(context);
  }

  public DceUpNextOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_up_next, this);

    playWidget = findViewById(R.id.dce_up_next_play_button);
    playWidget.setListener(new DceDelayPlayWidget.DelayListener() {
      @Override
      public void onPlayClicked() {
        // The presenter is cleared before the callback, so a listener that calls setUpNext again
        // keeps its new presenter.
        clearUpNext();
        if (listener != null) {
          listener.onStartPlayback();
        }
      }

      @Override
      public void onCountDownFinished() {
        clearUpNext();
        if (listener != null) {
          listener.onStartPlayback();
        }
      }
    });
    upNextCancelButton = findViewById(R.id.dce_up_next_cancel_button);
    upNextCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        clearUpNext();
        if (listener != null) {
          listener.onCancel();
        }
      }
    });
    upNextHeadingView = findViewById(R.id.dce_up_next_heading);

    upNextTitleView = findViewById(R.id.dce_up_next_title);

    guideLineStart = findViewById(R.id.dce_up_next_start_gl);
    guideLineEnd = findViewById(R.id.dce_up_next_end_gl);
    upNextCards = findViewById(R.id.dce_up_next_cards);
    upNextCard1 = new DcePlayListWidget.ItemViewHolder(findViewById(R.id.dce_up_next_card_01));
    upNextCard2 = new DcePlayListWidget.ItemViewHolder(findViewById(R.id.dce_up_next_card_02));

    // The overlay starts in the non-full-screen layout, with the cards hidden.
    setIsFullScreen(false);
    applyTranslations();
  }

  public DceUpNextOverlay(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public UpNextListener getListener() {
    return listener;
  }

  public void setListener(UpNextListener listener) {
    this.listener = listener;
  }

  public void setUpNext(String title, long delay) {

    // isActive() returns true from here until clearUpNext runs.
    presenter = new DceDelayedPlayPresenter();

    presenter.start(delay);
    upNextTitleView.setText(title);
    presenter.setView(playWidget);
  }

  /**
   * Nulling the presenter makes isActive return false and turns pause and resume into no-ops; the
   * button listeners stay attached.
   */
  public void clearUpNext() {
    if (presenter != null) {
      presenter.stop();
    }
    presenter = null;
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
    this.upNextHeadingView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_up_next_title));
    this.upNextCancelButton.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_up_next_cancel));
  }

  /**
   * Full screen puts the guidelines at 30% and 70%, so the content sits in the middle 40% and the
   * cards show; otherwise they sit at 0% and 100% and the cards are removed from layout.
   */
  public void setIsFullScreen(boolean isFullScreen) {
    if (isFullScreen) {
      guideLineStart.setGuidelinePercent(0.3f);
      guideLineEnd.setGuidelinePercent(0.7f);
      upNextCards.setVisibility(View.VISIBLE);
    } else {
      guideLineStart.setGuidelinePercent(0f);
      guideLineEnd.setGuidelinePercent(1f);
      upNextCards.setVisibility(View.GONE);
    }
  }

  /**
   * Only the first two items are used. With a null or empty list card one is GONE; with a one-item
   * list card one shows that item and card two is hidden, bound to null.
   */
  public void setUpNextCards(@Nullable List<PlayListItem> cards) {
    PlayListItem card1 = null;
    PlayListItem card2 = null;

    if (cards != null && cards.size() > 0) {
      card1 = cards.get(0);
    }

    if (cards != null && cards.size() > 1) {
      card2 = cards.get(1);
    }

    upNextCard1.itemView.setVisibility(card1 != null ? View.VISIBLE : View.GONE);
    upNextCard1.bind(card1);
    // The click reports index 0 whether or not an item is bound, so the index refers to the
    // position in the list last passed here.
    upNextCard1.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onCardPlayback(0);
        }
      }
    });
    // Card two is hidden with INVISIBLE rather than GONE, so it keeps its layout space while
    // empty, unlike card one.
    upNextCard2.itemView.setVisibility(card2 != null ? View.VISIBLE : View.INVISIBLE);
    upNextCard2.bind(card2);
    upNextCard2.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onCardPlayback(1);
        }
      }
    });
  }
}
