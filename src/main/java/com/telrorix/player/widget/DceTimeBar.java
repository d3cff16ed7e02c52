package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.telrorix.player.theme.DiceTheme;
import com.telrorix.video.R;
import com.telrorix.video.RNDicePlayerView;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * Overrides {@link DefaultTimeBar} for custom behavior required by controller implementation and theme support.
 */
public class DceTimeBar extends DefaultTimeBar {

  public DceTimeBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setContentDescription(final CharSequence contentDescription) {
    // the given description is ignored; the fixed seek bar string is always used
    super.setContentDescription(getResources().getString(R.string.seekBar));
  }

  /**
   * Expects the view to contain a DceTimeBar with the dce_progress id; colors its played part with
   * the theme accent.
   */
  public static void setTheme(final RNDicePlayerView videoView) {
    DiceTheme theme = DiceTheme.getInstance();
    DceTimeBar progress = videoView.findViewById(R.id.dce_progress);
    progress.setPlayedColor(theme.colors.getAccentColor());}
}
