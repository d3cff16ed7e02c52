/*
 * Declares the operations a player uses to drive a TVX feature: binding to an ExoPlayer and
 * Context, a root view with its Lifecycle and React context, attaching a player view, overlay and
 * fullscreen control, picture-in-picture and orientation state, plus source id and match day.
 */
package com.telrorix.tvxray.common;

import android.content.Context;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ExoPlayer;

public interface IDiceTvxManager {
    void dispose();
    void enableTvx(IDiceTvxPlayerView video);
    void disableTvx();
    void setStaging(boolean isStaging);
    void init(ExoPlayer player, Context context);
    void setup(ViewGroup root, Lifecycle lifecycle, ThemedReactContext ctx);
    void setFullscreen(boolean enterFullscreen);
    void updateSourceId(String sourceId);
    String getSourceId();
    void showOverlay();
    void hideOverlay();
    void setIsInPipMode(boolean enable);
    void setMatchDay(String matchday);
    boolean isOverlayShown();
    boolean isTvxEnabled();
    IDiceTvxPlayerView getVideoView();
    void requestNextPlaySource(String sourceId);
    void setOrientation(boolean isPortrait);
}
