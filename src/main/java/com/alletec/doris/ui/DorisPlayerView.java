/*
 * Player-view contract that extends the ExoPlayer AdViewProvider contract. It adds controller
 * showing, hiding and timeout control, fast-forward and rewind step lengths, extra ad-group
 * markers, and an optional ad view group.
 */
package com.alletec.doris.ui;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.AdViewProvider;

public interface DorisPlayerView extends AdViewProvider {
    void setExtraAdGroupMarkers(@Nullable long[] extraAdGroupTimesMs,
                                @Nullable boolean[] extraPlayedAdGroups);

    void setControllerShowTimeoutMs(int controllerShowTimeoutMs);

    int getControllerShowTimeoutMs();

    void showController();

    long getFastForwardIncrementMs();

    long getRewindIncrementMs();

    void hideController();

    @Nullable
    ViewGroup getAdViewGroup();
}
