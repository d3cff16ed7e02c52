/*
 * Binds the info window layout: a linear layout root with a title and a description text view.
 * bind checks the description before the title, so when both are missing, the description's id is
 * the one named in the exception.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.ui.R;

public final class InfoWindowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView infoDescriptionTextView;

  @NonNull
  public final TextView infoTitleTextView;

  private InfoWindowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView infoDescriptionTextView, @NonNull TextView infoTitleTextView) {
    this.rootView = rootView;
    this.infoDescriptionTextView = infoDescriptionTextView;
    this.infoTitleTextView = infoTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent layout parameters, for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. If attachToParent is true and the parent is
    // null, the call fails at addView.
    View root = inflater.inflate(R.layout.info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoWindowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing
    int id;
    missingId: {
      id = R.id.infoDescriptionTextView;
      TextView infoDescriptionTextView = rootView.findViewById(id);
      if (infoDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.infoTitleTextView;
      TextView infoTitleTextView = rootView.findViewById(id);
      if (infoTitleTextView == null) {
        break missingId;
      }

      // The root is cast only after both children are found. A root of the wrong class is
      // therefore reported by a ClassCastException, not by a missing id.
      return new InfoWindowBinding((LinearLayout) rootView, infoDescriptionTextView,
          infoTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
