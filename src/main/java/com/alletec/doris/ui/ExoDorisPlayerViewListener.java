/*
 * Callbacks an app registers on ExoDorisPlayerView to receive the control view's tile and button
 * clicks, which are relayed to it unchanged.
 */
package com.alletec.doris.ui;

import com.alletec.doris.ui.entity.VideoTile;

public interface ExoDorisPlayerViewListener {
    void onVideoTileClicked(VideoTile videoTile);

    void onMoreVideosButtonClicked();

    void onFavoriteButtonClicked();

    void onWatchlistButtonClicked();

    void onEpgButtonClicked();

    void onStatsButtonClicked();
}
