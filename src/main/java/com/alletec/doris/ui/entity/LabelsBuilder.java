package com.alletec.doris.ui.entity;

import com.google.android.exoplayer2.util.Assertions;

/**
 * Builder for UI Behavior Labels
 * @see Labels
 */
public final class LabelsBuilder {

  /**
   * Every label defaults to the empty string, so a label whose setter is never called, or is
   * called only with null, reaches Labels as "" and never as null.
   */
  private String epgLabel = "";
  private String statsLabel = "";
  private String playLabel = "";
  private String pauseLabel = "";
  private String liveLabel = "";
  private String favoriteLabel = "";
  private String watchlistLabel = "";
  private String moreVideosLabel = "";
  private String subtitlesLabel = "";
  private String rewindLabel = "";
  private String fastForwardLabel = "";
  private String audioLanguagesLabel = "";
  private String infoLabel = "";
  private String adsCountdownAdLabel = "";
  private String adsCountdownOfLabel = "";

  /**
   * Set by build(). After that, every setter and any further build() fail checkState, so one
   * builder produces at most one Labels.
   */
  private boolean buildCalled = false;

  /**
   * Builds the {@link Labels} instance
   *
   * @return the built {@link Labels}
   */
  public Labels build() {
    // A second call throws IllegalStateException instead of handing out another Labels.
    Assertions.checkState(!buildCalled);
    buildCalled = true;
    // The arguments must follow the Labels constructor's parameter order. All fifteen are Strings,
    // so two swapped labels still compile.
    return new Labels(
        epgLabel,
        statsLabel,
        playLabel,
        pauseLabel,
        liveLabel,
        favoriteLabel,
        watchlistLabel,
        moreVideosLabel,
        subtitlesLabel,
        rewindLabel,
        fastForwardLabel,
        audioLanguagesLabel,
        infoLabel,
        adsCountdownAdLabel,
        adsCountdownOfLabel);
  }

  /**
   * Sets the EPG button's tooltip.
   * @param epgLabel epg label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setEpgLabel(String epgLabel) {
    // Each setter throws once build() has run, so a built Labels cannot be changed through its
    // builder.
    Assertions.checkState(!buildCalled);
    // A null argument is ignored and the previous value stays. Null therefore cannot clear a label
    // set earlier; pass "" for that. Every setter below follows the same rule.
    if (epgLabel != null) {
      this.epgLabel = epgLabel;
    }
    return this;
  }

  /**
   * Sets the Indicator's tooltip.
   * @param statsLabel stats label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setStatsLabel(String statsLabel) {
    Assertions.checkState(!buildCalled);
    if (statsLabel != null) {
      this.statsLabel = statsLabel;
    }
    return this;
  }

  /**
   * Sets the play button's tooltip.
   * @param playLabel play label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setPlayLabel(String playLabel) {
    Assertions.checkState(!buildCalled);
    if (playLabel != null) {
      this.playLabel = playLabel;
    }
    return this;
  }

  /**
   * Sets the pause button's tooltip.
   * @param pauseLabel pause label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setPauseLabel(String pauseLabel) {
    Assertions.checkState(!buildCalled);
    if (pauseLabel != null) {
      this.pauseLabel = pauseLabel;
    }
    return this;
  }

  /**
   * Sets the playback position indicator's label.
   * @param liveLabel live label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setLiveLabel(String liveLabel) {
    Assertions.checkState(!buildCalled);
    if (liveLabel != null) {
      this.liveLabel = liveLabel;
    }
    return this;
  }

  /**
   * Sets the favorite button's tooltip.
   * @param favoriteLabel favorite label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setFavoriteLabel(String favoriteLabel) {
    Assertions.checkState(!buildCalled);
    if (favoriteLabel != null) {
      this.favoriteLabel = favoriteLabel;
    }
    return this;
  }

  /**
   * Sets the watchlist button's tooltip.
   * @param watchlistLabel watch list label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setWatchlistLabel(String watchlistLabel) {
    Assertions.checkState(!buildCalled);
    if (watchlistLabel != null) {
      this.watchlistLabel = watchlistLabel;
    }
    return this;
  }

  /**
   * Sets the More Videos button's tooltip.
   * @param moreVideosLabel more videos label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setMoreVideosLabel(String moreVideosLabel) {
    Assertions.checkState(!buildCalled);
    if (moreVideosLabel != null) {
      this.moreVideosLabel = moreVideosLabel;
    }
    return this;
  }

  /**
   * Sets the subtitles button's tooltip.
   * @param subtitlesLabel subtitles label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setSubtitlesLabel(String subtitlesLabel) {
    Assertions.checkState(!buildCalled);
    if (subtitlesLabel != null) {
      this.subtitlesLabel = subtitlesLabel;
    }
    return this;
  }

  /**
   * Sets the rewind button's tooltip.
   * @param rewindLabel rewind label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setRewindLabel(String rewindLabel) {
    Assertions.checkState(!buildCalled);
    if (rewindLabel != null) {
      this.rewindLabel = rewindLabel;
    }
    return this;
  }

  /**
   * Sets the fast forward button's tooltip.
   * @param fastForwardLabel fast forward label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setFastForwardLabel(String fastForwardLabel) {
    Assertions.checkState(!buildCalled);
    if (fastForwardLabel != null) {
      this.fastForwardLabel = fastForwardLabel;
    }
    return this;
  }

  /**
   * Sets the audio languages button's tooltip.
   * @param audioLanguagesLabel audio languages label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setAudioLanguagesLabel(String audioLanguagesLabel) {
    Assertions.checkState(!buildCalled);
    if (audioLanguagesLabel != null) {
      this.audioLanguagesLabel = audioLanguagesLabel;
    }
    return this;
  }

  /**
   * Sets the Info button's tooltip.
   * @param infoLabel info label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setInfoLabel(String infoLabel) {
    Assertions.checkState(!buildCalled);
    if (infoLabel != null) {
      this.infoLabel = infoLabel;
    }
    return this;
  }

  /**
   *  Sets the Ads Countdown 'Ad' label.
   * @param adsCountdownAdLabel ads countdown label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setAdsCountdownAdLabel(String adsCountdownAdLabel) {
    Assertions.checkState(!buildCalled);
    if (adsCountdownAdLabel != null) {
      this.adsCountdownAdLabel = adsCountdownAdLabel;
    }
    return this;
  }

  /**
   *  Sets the Ads Countdown '{@code <n_ad> of <tot_ad>}' label.
   * @param adsCountdownOfLabel ads countdown label
   * @return this {@link LabelsBuilder} object
   */
  public LabelsBuilder setAdsCountdownOfLabel(String adsCountdownOfLabel) {
    Assertions.checkState(!buildCalled);
    if (adsCountdownOfLabel != null) {
      this.adsCountdownOfLabel = adsCountdownOfLabel;
    }
    return this;
  }
}
