/*
 * Holds the fifteen control texts unchanged. All of them are passed to a single constructor in a
 * fixed order, each is kept in a final field, and none can change after construction.
 */
package com.alletec.doris.ui.entity;

/**
 * The texts of the player's controls, made by {@link LabelsBuilder}.
 */
public final class Labels {

  private final String epgLabel;
  private final String statsLabel;
  private final String playLabel;
  private final String pauseLabel;
  private final String liveLabel;
  private final String favoriteLabel;
  private final String watchlistLabel;
  private final String moreVideosLabel;
  private final String subtitlesLabel;
  private final String rewindLabel;
  private final String fastForwardLabel;
  private final String audioLanguagesLabel;
  private final String infoLabel;
  private final String adsCountdownAdLabel;
  private final String adsCountdownOfLabel;

  /**
   * Every argument is a String, so the compiler does not check their order; swapping two, such as
   * play and pause, still compiles and shows the wrong text on those controls.
   */
  public Labels(
      String epgLabel,
      String statsLabel,
      String playLabel,
      String pauseLabel,
      String liveLabel,
      String favoriteLabel,
      String watchlistLabel,
      String moreVideosLabel,
      String subtitlesLabel,
      String rewindLabel,
      String fastForwardLabel,
      String audioLanguagesLabel,
      String infoLabel,
      String adsCountdownAdLabel,
      String adsCountdownOfLabel) {
    // Each value is stored exactly as given, with no check, so a null or empty label is kept as it
    // is and later returned as it is.
    this.epgLabel = epgLabel;
    this.statsLabel = statsLabel;
    this.playLabel = playLabel;
    this.pauseLabel = pauseLabel;
    this.liveLabel = liveLabel;
    this.favoriteLabel = favoriteLabel;
    this.watchlistLabel = watchlistLabel;
    this.moreVideosLabel = moreVideosLabel;
    this.subtitlesLabel = subtitlesLabel;
    this.rewindLabel = rewindLabel;
    this.fastForwardLabel = fastForwardLabel;
    this.audioLanguagesLabel = audioLanguagesLabel;
    this.infoLabel = infoLabel;
    this.adsCountdownAdLabel = adsCountdownAdLabel;
    this.adsCountdownOfLabel = adsCountdownOfLabel;
  }

  /**
   * Each getter returns the stored reference directly; since Strings are immutable, callers cannot
   * change the labels through it.
   */
  public String getEpgLabel() {
    return epgLabel;
  }

  public String getStatsLabel() {
    return statsLabel;
  }

  public String getPlayLabel() {
    return playLabel;
  }

  public String getPauseLabel() {
    return pauseLabel;
  }

  /**
   * Returns whatever text was passed for the live control, including null when the caller left it
   * unset.
   */
  public String getLiveLabel() {
    return liveLabel;
  }

  public String getFavoriteLabel() {
    return favoriteLabel;
  }

  public String getWatchlistLabel() {
    return watchlistLabel;
  }

  public String getMoreVideosLabel() {
    return moreVideosLabel;
  }

  public String getSubtitlesLabel() {
    return subtitlesLabel;
  }

  public String getRewindLabel() {
    return rewindLabel;
  }

  public String getFastForwardLabel() {
    return fastForwardLabel;
  }

  public String getAudioLanguagesLabel() {
    return audioLanguagesLabel;
  }

  /**
   * Like every getter here, this does no lookup or fallback, so a missing text has to be supplied
   * when the object is built.
   */
  public String getInfoLabel() {
    return infoLabel;
  }
}
