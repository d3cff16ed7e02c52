/*
 * Binds the more-videos layout: a heading image and text plus three video tiles, each a tile view
 * that loads its own thumbnail. Inflating the layout runs each tile's constructor, so the shared
 * image loader exists once a binding is returned. bind checks six ids in order and names the first
 * one missing.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.ui.R;
import com.alletec.doris.ui.VideoTileView;

public final class MoreVideosViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout moreVideosConstraintLayout;

  @NonNull
  public final ImageView moreVideosImageView;

  @NonNull
  public final TextView moreVideosTextView;

  /**
   * Each tile starts empty: getVideoTile returns null until setVideoTile is called on it.
   */
  @NonNull
  public final VideoTileView videoTile1;

  @NonNull
  public final VideoTileView videoTile2;

  @NonNull
  public final VideoTileView videoTile3;

  private MoreVideosViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout moreVideosConstraintLayout,
      @NonNull ImageView moreVideosImageView, @NonNull TextView moreVideosTextView,
      @NonNull VideoTileView videoTile1, @NonNull VideoTileView videoTile2,
      @NonNull VideoTileView videoTile3) {
    this.rootView = rootView;
    this.moreVideosConstraintLayout = moreVideosConstraintLayout;
    this.moreVideosImageView = moreVideosImageView;
    this.moreVideosTextView = moreVideosTextView;
    this.videoTile1 = videoTile1;
    this.videoTile2 = videoTile2;
    this.videoTile3 = videoTile3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreVideosViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MoreVideosViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation builds the three tile views. The first tile built in the process creates the
    // shared Picasso instance.
    View root = inflater.inflate(R.layout.more_videos_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoreVideosViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing
    int id;
    missingId: {
      id = R.id.moreVideosConstraintLayout;
      ConstraintLayout moreVideosConstraintLayout = rootView.findViewById(id);
      if (moreVideosConstraintLayout == null) {
        break missingId;
      }

      id = R.id.moreVideosImageView;
      ImageView moreVideosImageView = rootView.findViewById(id);
      if (moreVideosImageView == null) {
        break missingId;
      }

      id = R.id.moreVideosTextView;
      TextView moreVideosTextView = rootView.findViewById(id);
      if (moreVideosTextView == null) {
        break missingId;
      }

      // The tiles are checked after the heading views, in order from 1 to 3. A layout with only
      // two tiles therefore fails naming videoTile3.
      id = R.id.videoTile1;
      VideoTileView videoTile1 = rootView.findViewById(id);
      if (videoTile1 == null) {
        break missingId;
      }

      id = R.id.videoTile2;
      VideoTileView videoTile2 = rootView.findViewById(id);
      if (videoTile2 == null) {
        break missingId;
      }

      id = R.id.videoTile3;
      VideoTileView videoTile3 = rootView.findViewById(id);
      if (videoTile3 == null) {
        break missingId;
      }

      // The root cast happens last, after all six lookups have succeeded.
      return new MoreVideosViewBinding((ConstraintLayout) rootView, moreVideosConstraintLayout,
          moreVideosImageView, moreVideosTextView, videoTile1, videoTile2, videoTile3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
