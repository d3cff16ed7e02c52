/*
 * Implements the TVX manager contract with a lazily created singleton in which every method does
 * nothing. Setters and lifecycle calls are ignored, and the queries report a disabled state: no
 * source id, no video view, overlay hidden and the feature off. Since nothing is stored, calls may
 * arrive in any order, and init, setup and dispose need no pairing.
 */
package com.telrorix.tvxray;

import android.content.Context;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.telrorix.tvxray.common.IDiceTvxManager;
import com.telrorix.tvxray.common.IDiceTvxPlayerView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ExoPlayer;

public class DiceTvxManager implements IDiceTvxManager {
    private static DiceTvxManager instance = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static DiceTvxManager getInstance() {
        if (instance == null) {
            instance = new DiceTvxManager();
        }
        return instance;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void enableTvx(IDiceTvxPlayerView video) {
    }

    @Override
    public void disableTvx() {
    }


    @Override
    public void setStaging(boolean staging) {
    }

    @Override
    public void init(ExoPlayer player, Context context) {
    }

    @Override
    public void setup(ViewGroup root, Lifecycle lifecycle, ThemedReactContext ctx) {
    }

    @Override
    public void setFullscreen(boolean enterFullscreen) {

    }

    @Override
    public void updateSourceId(String sourceId) {

    }

    @Override
    public String getSourceId() {
        // Stays null even after updateSourceId, so callers must handle a missing id.
        return null;
    }

    @Override
    public void showOverlay() {

    }

    @Override
    public void hideOverlay() {

    }

    @Override
    public void setIsInPipMode(boolean enable) {

    }

    @Override
    public void setMatchDay(String matchday) {
    }

    @Override
    public boolean isOverlayShown() {
        return false;
    }

    @Override
    public boolean isTvxEnabled() {
        // Always false, so anything gated on this check stays off.
        return false;
    }

    @Override
    public IDiceTvxPlayerView getVideoView() {
        return null;
    }

    @Override
    public void requestNextPlaySource(String sourceId) {
    }

    @Override
    public void setOrientation(boolean isPortrait) {
    }
}
