// Stand-in for the Mux SDK's ExoPlayer monitor (the SDK is not served): keeps what it is told of
// the player, the video and their changes, and sends nothing.
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

public class MuxStatsExoPlayer {
    private ExoPlayer player;
    private final CustomerPlayerData playerData;
    private CustomerVideoData videoData;
    private View playerView;
    private int orientation;
    private int streamType;
    private Exception lastError;

    public MuxStatsExoPlayer(Context context, ExoPlayer player, CustomerPlayerData playerData, CustomerVideoData videoData) {
        this.player = player;
        this.playerData = playerData;
        this.videoData = videoData;
    }

    public void videoChange(CustomerVideoData videoData) {
        this.videoData = videoData;
    }

    public void setPlayerView(View playerView) {
        this.playerView = playerView;
    }

    public void orientationChange(int orientation) {
        this.orientation = orientation;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void error(Exception error) {
        this.lastError = error;
    }

    public void release() {
        player = null;
        playerView = null;
    }
}
