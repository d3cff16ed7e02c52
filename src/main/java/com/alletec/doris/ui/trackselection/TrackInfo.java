/*
 * Immutable description of one selectable track row: its renderer index, group index within that
 * renderer's track groups, display name and selected flag. The adapters use these values to label
 * rows, set check marks and build selection overrides.
 */
package com.alletec.doris.ui.trackselection;

public final class TrackInfo {

  private final int rendererIndex;
  private final int groupIndex;
  private final String trackName;
  private final boolean selected;

  public TrackInfo(int rendererIndex, int groupIndex, String trackName, boolean selected) {
    this.rendererIndex = rendererIndex;
    this.groupIndex = groupIndex;
    this.trackName = trackName;
    this.selected = selected;
  }

  public int getRendererIndex() {
    return rendererIndex;
  }

  public int getGroupIndex() {
    return groupIndex;
  }

  public String getTrackName() {
    return trackName;
  }

  public boolean isSelected() {
    return selected;
  }
}
