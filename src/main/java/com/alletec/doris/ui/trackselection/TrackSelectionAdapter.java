/*
 * Base RecyclerView adapter for track-selection popups. init must supply the context, selector,
 * mapped info and track list before rows are bound. Each track row shows the track's name and,
 * when clicked, moves the selection to that track and dismisses the popup. Subclasses set
 * sizeAndPositionOffset for leading rows and supply the zero-row and after-selection hooks.
 */
package com.alletec.doris.ui.trackselection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TrackSelectionAdapter extends RecyclerView.Adapter<TrackSelectionViewHolder> {

  protected Context context = null;
  protected DefaultTrackSelector trackSelector = null;
  protected List<Integer> rendererIndices = new ArrayList<>();
  protected List<TrackInfo> tracks = new ArrayList<>();
  protected MappingTrackSelector.MappedTrackInfo mappedTrackInfo = null;
  protected PopupWindow trackSelectionWindow = null;
  /**
   * Compared with C.TRACK_TYPE_TEXT to decide whether row 0 goes to the zero-position hook.
   */
  protected int trackType = 0;
  /**
   * Number of rows before the first track; a row's position minus this gives its index into
   * tracks.
   */
  protected int sizeAndPositionOffset = 0;

  public abstract void init(Context context,
      DefaultTrackSelector trackSelector,
      List<Integer> rendererIndices,
      List<TrackInfo> tracks,
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
      PopupWindow trackSelectionWindow,
      int trackType
  );

  @NonNull
  @Override
  public TrackSelectionViewHolder onCreateViewHolder(
      @NonNull ViewGroup viewGroup,
      int i
  ) {
    // Uses the stored context rather than the parent's, so init must run before rows are created.
    @SuppressLint("InflateParams")  View v = LayoutInflater.from(context).inflate(R.layout.track_list_item, null);
    return new TrackSelectionViewHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull TrackSelectionViewHolder holder, int position) {
    // Rows stay unbound until init provides a selector and mapped info, and again after clear()
    // nulls the mapped info.
    if (trackSelector == null) return;
    if (mappedTrackInfo == null) return;
    if (position == 0 && trackType == C.TRACK_TYPE_TEXT) {
      onBindViewHolderAtZeroPosition(holder);
    } else {
      // For the text list, offset 1 and position 3 read tracks[2].
      TrackInfo currentTrack = tracks.get(position - sizeAndPositionOffset);
      TrackGroupArray trackGroups = this.mappedTrackInfo.getTrackGroups(currentTrack.getRendererIndex());
      // A row is checked only if the selector holds an override for that renderer and the track's
      // own flag is set.
      boolean trackIsSelected =
              Assertions.checkNotNull(trackSelector).getParameters()
                      .hasSelectionOverride(currentTrack.getRendererIndex(), trackGroups)
                      && currentTrack.isSelected();
      holder.textView.setText(currentTrack.getTrackName());
      holder.checkView.setVisibility(trackIsSelected ? View.VISIBLE : View.INVISIBLE);
      holder.itemView.setOnClickListener(
              v -> {
                if (mappedTrackInfo != null && trackSelector != null) {
                  DefaultTrackSelector.Parameters.Builder parametersBuilder =
                          trackSelector.getParameters().buildUpon();
                  // The clicked track's renderer gets an override selecting track 0 of the chosen
                  // group and is enabled; every other listed renderer is cleared and disabled,
                  // leaving one active renderer.
                  for (int i = 0; i < rendererIndices.size(); i++) {
                    int rendererIndex = rendererIndices.get(i);
                    if (rendererIndex == currentTrack.getRendererIndex()) {
                      parametersBuilder =
                              parametersBuilder
                                      .setSelectionOverride(
                                              rendererIndex,
                                              Assertions.checkNotNull(mappedTrackInfo).getTrackGroups(rendererIndex),
                                              new DefaultTrackSelector.SelectionOverride(currentTrack.getGroupIndex(), 0))
                                      .setRendererDisabled(rendererIndex, false);

                    } else {
                      parametersBuilder =
                              parametersBuilder
                                      .clearSelectionOverrides(rendererIndex)
                                      .setRendererDisabled(rendererIndex, true);
                    }
                  }
                  // Parameters are applied before the subclass is notified and the popup is
                  // dismissed.
                  Assertions.checkNotNull(trackSelector).setParameters(parametersBuilder);
                  onTrackSelection(currentTrack.getTrackName());
                  trackSelectionWindow.dismiss();
                }
              });
    }
  }

  @Override
  public int  getItemCount() {
    // An empty list gives zero rows, so no "none" row appears. Three text tracks give four rows.
    return tracks.isEmpty() ? 0 : tracks.size() + sizeAndPositionOffset;
  }

  public abstract void onBindViewHolderAtZeroPosition(TrackSelectionViewHolder holder);

  public abstract void onTrackSelection(String subtext);

  /**
   * Binding then returns early at the mappedTrackInfo check until init runs again.
   */
  public void clear() {
    tracks = Collections.emptyList();
    mappedTrackInfo = null;
  }
}
