/*
 * Callbacks a player view exposes: back press, fullscreen with PiP exit, overlay flag, next-source
 * request.
 */
package com.telrorix.tvxray.common;

public interface IDiceTvxPlayerView {
    void onBackClicked();
    void setIsFullScreen(boolean isFullscreen, boolean exitPipMode);
    void setIsJSOverlayShown(boolean isJsOverlayShown);
    void requestNextPlaylistSource(String sourceId);
}
