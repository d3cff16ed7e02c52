/*
 * Binds one row of a track list: a linear layout holding a check image and a track label. The
 * static inflate methods build a detached row, or add it to a parent when asked, then bind its two
 * children by id.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.ui.R;

public final class TrackListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The row's check mark image. The binding only exposes it and sets no state on it.
   */
  @NonNull
  public final ImageView check;

  @NonNull
  public final TextView trackLabel;

  private TrackListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView check,
      @NonNull TextView trackLabel) {
    this.rootView = rootView;
    this.check = check;
    this.trackLabel = trackLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so that addView below is the only place the row joins the
    // parent.
    View root = inflater.inflate(R.layout.track_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing
    int id;
    // The check image is looked up before the label, so a row missing both reports the check id.
    missingId: {
      id = R.id.check;
      ImageView check = rootView.findViewById(id);
      if (check == null) {
        break missingId;
      }

      id = R.id.trackLabel;
      TextView trackLabel = rootView.findViewById(id);
      if (trackLabel == null) {
        break missingId;
      }

      return new TrackListItemBinding((LinearLayout) rootView, check, trackLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
