/*
 * Container for three video-tile slots and a "more videos" label, inflated from a layout.
 * setVideoTiles fills and shows as many slots as the array allows. The getters expose the tiles
 * and the inner layout so callers can work with them directly, for example for focus handling.
 * Descendants get focus before the container itself.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.MoreVideosViewBinding;
import com.alletec.doris.ui.entity.VideoTile;

public class MoreVideosView extends ConstraintLayout {
    /**
     * Inflated once in the constructor; every getter returns a view from it.
     */
    private MoreVideosViewBinding binding;

    public MoreVideosView(@NonNull Context context) {
        this(context, null);
    }

    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * defStyleRes is accepted but never used, because only defStyleAttr is passed to the
     * superclass.
     */
    public MoreVideosView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        binding = MoreVideosViewBinding.inflate(LayoutInflater.from(context), this, true);

        // The container takes focus itself only when none of its tiles wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public VideoTileView getVideoTile1() {
        return binding.videoTile1;
    }

    public VideoTileView getVideoTile2() {
        return binding.videoTile2;
    }

    public VideoTileView getVideoTile3() {
        return binding.videoTile3;
    }

    public ConstraintLayout getMoreVideosConstraintLayout() {
        return binding.moreVideosConstraintLayout;
    }

    /**
     * Shows the first min(length, 3) tiles and hides the rest; five items show three, and extras
     * are ignored. A null array hides them all.
     */
    public void setVideoTiles(VideoTile[] videoTiles) {
        // Slots that are hidden keep whatever VideoTile they last showed; only their visibility
        // changes.
        switch (videoTiles == null ? 0 : videoTiles.length) {
            case 0:
                binding.videoTile1.setVisibility(GONE);
                binding.videoTile2.setVisibility(GONE);
                binding.videoTile3.setVisibility(GONE);
                break;
            case 1:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(GONE);
                binding.videoTile3.setVisibility(GONE);

                binding.videoTile1.setVideoTile(videoTiles[0]);

                break;
            case 2:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(VISIBLE);
                binding.videoTile3.setVisibility(GONE);

                binding.videoTile1.setVideoTile(videoTiles[0]);
                binding.videoTile2.setVideoTile(videoTiles[1]);

                break;
            // Covers three or more items. For example, four items fill the slots from indices 0 to
            // 2, and index 3 is never read.
            default:
                binding.videoTile1.setVisibility(VISIBLE);
                binding.videoTile2.setVisibility(VISIBLE);
                binding.videoTile3.setVisibility(VISIBLE);

                binding.videoTile1.setVideoTile(videoTiles[0]);
                binding.videoTile2.setVideoTile(videoTiles[1]);
                binding.videoTile3.setVideoTile(videoTiles[2]);

                break;
        }
    }

    /**
     * Sets the text of the label view that sits beside the tiles.
     */
    public void setMoreVideosButtonLabel(String label) {
        binding.moreVideosTextView.setText(label);
    }
}
