package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The watch-from button's place on the player, kept clear of display cut-outs.
 */
public class DceWatchFromWidget extends FrameLayout {

    public DceWatchFromWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a hole on the top or bottom edge moves the view in by the left and right safe insets.
     * Otherwise both sides return to zero, and top padding is always zero.
     */
    public void handlePunchHoleOverlap(boolean isTopSideHole, boolean isBottomSideHole, int safeInsetLeft, int safeInsetRight) {
        setPadding(isTopSideHole || isBottomSideHole ? safeInsetLeft : 0, 0, isTopSideHole || isBottomSideHole ? safeInsetRight : 0, 0);
    }
}
