/*
 * Adapter for the text track list. It puts a "none" row at position 0 and shifts every track down
 * one row. Picking "none" disables every listed renderer, while picking a track goes through the
 * base class's override logic.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.alletec.doris.ui.R;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;

import java.util.List;

public final class TextTrackSelectionAdapter extends TrackSelectionAdapter {

  @Override
  public void init(Context context,
      DefaultTrackSelector trackSelector,
      List<Integer> rendererIndices,
      List<TrackInfo> tracks,
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
      PopupWindow trackSelectionWindow,
      int trackType
  ) {
    this.context = context;
    this.trackSelector = trackSelector;
    this.rendererIndices = rendererIndices;
    this.tracks = tracks;
    this.mappedTrackInfo = mappedTrackInfo;
    this.trackSelectionWindow = trackSelectionWindow;
    this.trackType = trackType;
    // Offset 1 reserves row 0. With 2 tracks the list has 3 rows, and row 2 shows tracks[1].
    this.sizeAndPositionOffset = 1;
  }

  @Override
  public void onBindViewHolderAtZeroPosition(TrackSelectionViewHolder holder) {
    holder.textView.setText(R.string.exo_track_selection_none);
    // The "none" row is checked only when no track is selected; if no track reports selected, it
    // is checked.
    boolean isFlagSelected = true;
    for (int i = 0; i < tracks.size(); i++) {
      if (tracks.get(i).isSelected()) {
        isFlagSelected = false;
        break;
      }
    }
    holder.checkView.setVisibility(isFlagSelected ? View.VISIBLE : View.INVISIBLE);
    holder.itemView.setOnClickListener(
        v -> {
          if (trackSelector != null) {
            DefaultTrackSelector.Parameters.Builder parametersBuilder =
                trackSelector.getParameters().buildUpon();
            // Every listed renderer loses its overrides and is disabled, so no subtitles render.
            for (int i = 0; i < rendererIndices.size(); i++) {
              int rendererIndex = rendererIndices.get(i);
              parametersBuilder =
                  parametersBuilder
                      .clearSelectionOverrides(rendererIndex)
                      .setRendererDisabled(rendererIndex, true);
            }
            // If trackSelector is null the click does nothing and the popup stays open.
            Assertions.checkNotNull(trackSelector).setParameters(parametersBuilder);
            trackSelectionWindow.dismiss();
          }
        });
  }

  @Override
  public void onBindViewHolder(TrackSelectionViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    // Row 0 was bound by the zero-position hook. For track rows, position - 1 undoes the offset,
    // and the check is reset from isSelected alone, replacing the base's override-based check.
    if (position > 0) {
      TrackInfo currentTrack = tracks.get(position - 1);
      holder.checkView.setVisibility(currentTrack.isSelected() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void onTrackSelection(String subtext) {}
}
