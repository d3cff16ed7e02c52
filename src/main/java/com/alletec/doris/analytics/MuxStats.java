package com.alletec.doris.analytics;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

/**
 * Reports the player, the video it plays and their changes to Mux.
 */
public class MuxStats {

    private final MuxStatsExoPlayer muxStatsExoPlayer;
    private final MuxData muxData;

    /**
     * The muxData given here stays the default for later video changes that pass none.
     */
    public MuxStats(Context context, ExoPlayer player, MuxData muxData, String uuid, String sourceUrl) {
        this.muxData = muxData;
        // Without an envKey in the data, the given environment key (uuid) identifies the player.
        CustomerPlayerData playerData = muxData.getCustomerPlayerData(context);
        if (playerData == null) {
            playerData = new CustomerPlayerData();
            playerData.setEnvironmentKey(uuid);
        }
        // The first video's data is built from muxData and this source URL.
        muxStatsExoPlayer = new MuxStatsExoPlayer(context, player, playerData, muxData.getCustomerVideoData(sourceUrl));
    }

    /**
     * Another video plays on the same player.
     */
    public void videoChange(MuxData muxData, String sourceUrl) {
        // A null muxData reuses the one given at construction, with the new source URL.
        muxStatsExoPlayer.videoChange((muxData != null ? muxData : this.muxData).getCustomerVideoData(sourceUrl));
    }

    public void setVideoSurfaceView(View videoSurfaceView) {
        muxStatsExoPlayer.setPlayerView(videoSurfaceView);
    }

    public void setDeviceOrientation(int deviceOrientation) {
        muxStatsExoPlayer.orientationChange(deviceOrientation);
    }

    /**
     * The content type of the video: one of C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER...
     */
    public void setStreamType(@C.ContentType int contentType) {
        muxStatsExoPlayer.setStreamType(contentType);
    }

    public void handleError(PlaybackException error) {
        muxStatsExoPlayer.error(error);
    }

    public void release() {
        muxStatsExoPlayer.release();
    }
}
