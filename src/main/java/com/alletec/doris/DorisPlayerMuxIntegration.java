package com.alletec.doris;

import android.view.View;

/**
 * What the player tells Mux of the screen it plays on.
 */
public interface DorisPlayerMuxIntegration {

    /**
     * The view Mux is told the video is drawn on.
     */
    void setVideoSurfaceView(View videoSurfaceView);

    /**
     * Passed on to Mux as the player's orientation change.
     */
    void setDeviceOrientation(int deviceOrientation);
}
