/*
 * Binds the icon button layout: a constraint layout root holding an icon image and a label. The
 * root is exposed twice, as the binding's root and as iconButtonConstraintLayout, and both fields
 * point to the same object.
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

public final class IconButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout iconButtonConstraintLayout;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextView labelTextView;

  private IconButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout iconButtonConstraintLayout, @NonNull ImageView iconImageView,
      @NonNull TextView labelTextView) {
    this.rootView = rootView;
    this.iconButtonConstraintLayout = iconButtonConstraintLayout;
    this.iconImageView = iconImageView;
    this.labelTextView = labelTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IconButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes get no parent to build parameters
    // from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IconButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only supplies layout parameters, and addView does the attaching. So
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.icon_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IconButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing
    int id;
    missingId: {
      // Casts the root itself instead of looking it up by id. A root of another class throws a
      // ClassCastException before any id is checked.
      ConstraintLayout iconButtonConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.iconImageView;
      ImageView iconImageView = rootView.findViewById(id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.labelTextView;
      TextView labelTextView = rootView.findViewById(id);
      if (labelTextView == null) {
        break missingId;
      }

      return new IconButtonBinding((ConstraintLayout) rootView, iconButtonConstraintLayout,
          iconImageView, labelTextView);
    }
    // Only the two children can be named here, since the root is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
