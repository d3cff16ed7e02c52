/*
 * Callbacks for taps on the control view's video tiles and on its more-videos, favorite,
 * watchlist, EPG and stats buttons.
 */
package com.alletec.doris.ui;

import com.alletec.doris.ui.entity.VideoTile;

public interface ExoDorisPlayerControlViewListener {
    void onVideoTileClicked(VideoTile videoTile);

    void onMoreVideosButtonClicked();

    void onFavoriteButtonClicked();

    void onWatchlistButtonClicked();

    void onEpgButtonClicked();

    void onStatsButtonClicked();
}
