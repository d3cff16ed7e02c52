package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrorix.player.entity.Watermark;

/**
 * Shows the watermark image in a corner of the player, kept clear of display cut-outs.
 */
public class DceWatermarkWidget extends SimpleDraweeView {

    public DceWatermarkWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null watermark sets a null URI rather than throwing.
     */
    public void setWatermark(Watermark watermark) {
        setImageURI(watermark != null ? watermark.getImageUrl() : null);
    }

    /**
     * Moves the image in by the cut-out's inset on the side where the hole is.
     */
    public void handlePunchHoleOverlap(boolean isTopSideHole, boolean isBottomSideHole, int safeInsetLeft, int safeInsetRight) {
        // Without a top or bottom hole, both sides go back to zero, undoing an earlier inset. Top
        // and bottom padding are never set.
        setPadding(isTopSideHole || isBottomSideHole ? safeInsetLeft : 0, 0, isTopSideHole || isBottomSideHole ? safeInsetRight : 0, 0);
    }
}
