/*
 * Binds the video tile layout: a constraint layout root holding a thumbnail image with a title and
 * subtitle. VideoTileView calls the three-argument inflate with itself as parent and
 * attachToParent true. The root is thus added as the tile's child, and the tile keeps the binding
 * for later text and image updates.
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

public final class VideoTileViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  private VideoTileViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView subtitleTextView, @NonNull ImageView thumbnailImageView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.subtitleTextView = subtitleTextView;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoTileViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, whereas VideoTileView uses the attaching overload instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoTileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false only borrows its layout parameters, and addView then attaches
    // the root. A null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.video_tile_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoTileViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing
    int id;
    // Lookup order is subtitle, then thumbnail, then title. The first one absent is the one named
    // in the exception.
    missingId: {
      id = R.id.subtitleTextView;
      TextView subtitleTextView = rootView.findViewById(id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.thumbnailImageView;
      ImageView thumbnailImageView = rootView.findViewById(id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      // Only the fields are set here. The thumbnail size caps and the focus rule are applied by
      // VideoTileView after binding.
      return new VideoTileViewBinding((ConstraintLayout) rootView, subtitleTextView,
          thumbnailImageView, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
