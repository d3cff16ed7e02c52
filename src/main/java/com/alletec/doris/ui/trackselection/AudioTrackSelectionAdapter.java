/*
 * Adapter for the audio track list. Row positions map straight onto the track list because there
 * is no leading "none" row, and a row's check mark follows only the track's own selected flag.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.List;

public final class AudioTrackSelectionAdapter extends TrackSelectionAdapter {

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
    // Offset 0 makes the base class read tracks.get(position) and report exactly tracks.size()
    // rows.
    this.sizeAndPositionOffset = 0;
  }

  @Override
  public void onBindViewHolder(TrackSelectionViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    TrackInfo currentTrack = tracks.get(position);

    // Runs after the base binding and replaces its check state, so an audio row is checked from
    // isSelected alone, even when the selector has no override for that renderer or when the base
    // returned early.
    holder.checkView.setVisibility(currentTrack.isSelected() ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Left empty because the audio list has no leading row to bind.
   */
  @Override
  public void onBindViewHolderAtZeroPosition(TrackSelectionViewHolder holder) {}

  @Override
  public void onTrackSelection(String trackName) {}

}
