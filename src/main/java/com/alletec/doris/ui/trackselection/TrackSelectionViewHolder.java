package com.alletec.doris.ui.trackselection;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.databinding.TrackListItemBinding;

/**
 * A row of a track list: the track's name and a check mark when it is selected.
 */
public class TrackSelectionViewHolder extends RecyclerView.ViewHolder {

  public final TextView textView;
  public final ImageView checkView;

  public TrackSelectionViewHolder(@NonNull View itemView) {
    super(itemView);
    // Binds to the row's views once, so itemView must come from the layout this binding belongs
    // to.
    TrackListItemBinding binding = TrackListItemBinding.bind(itemView);
    textView = binding.trackLabel;
    checkView = binding.check;
  }
}
