/*
 * Subclass of the ExoDoris player that hands IMA DAI sources to an ExoDorisImaDaiWrapper and sends
 * plain sources straight to the base loader. At most one wrapper is held: a new IMA load, a plain
 * load and release each tear down the previous one. Seeks are mapped back through limitSeekHandler
 * and routed to the registered callback when there is one. Timed metadata, meaning ID3 TXXX frames
 * and emsg messages, is forwarded to that same callback as user text.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.alletec.doris.plugin.Plugin;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Log;

import java.util.List;

public class ExoDorisImaDaiPlayer extends ExoDoris {

    private static final String TAG = "ExoDorisImaDaiPlayer";

    /**
     * Taken once from the provider and given to every wrapper this player creates.
     */
    private final ViewGroup adUiContainer;
    private ExoDorisImaDaiWrapper imaDaiWrapper;
    private ExoDorisImaDaiPlayerCallback playerCallback;

    ExoDorisImaDaiPlayer(Context context,
                         boolean playWhenReady,
                         String userAgent,
                         int loadBufferMs,
                         long fastForwardIncMs,
                         long rewindIncMs,
                         List<Plugin> plugins,
                         SurfaceView surfaceView,
                         DefaultTrackSelector.Parameters trackSelectorParameters,
                         RenderersFactory renderersFactory,
                         Clock clock,
                         AdViewProvider adViewProvider) {

        super(context, playWhenReady, userAgent, loadBufferMs,
                fastForwardIncMs, rewindIncMs, plugins,
                surfaceView, trackSelectorParameters, renderersFactory, clock);

        this.adUiContainer = adViewProvider.getAdViewGroup();
        // Registered once, for the player's whole lifetime, independent of any wrapper.
        getExoPlayer().addListener(metadataOutput);
    }

    /**
     * For a live window, adds the window's start time to the in-window position. A position of
     * 30000 in a window starting at W gives W + 30000. An empty timeline or a non-live window
     * returns the plain position.
     */
    protected long getCurrentOffsetPositionMs() {
        Timeline timeline = getExoPlayer().getCurrentTimeline();
        if (timeline.isEmpty()) {
            return getExoPlayer().getCurrentPosition();
        }

        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(getExoPlayer().getCurrentMediaItemIndex(), window);

        if (window.isLive()) {
            return getExoPlayer().getCurrentPosition() + window.windowStartTimeMs;
        } else {
            return getExoPlayer().getCurrentPosition();
        }
    }

    @Override
    public void load(Source source, boolean resetPosition) {

        if(Source.isImaSsai(source)) {
            String language = source.getImaDaiProperties().getLanguage();
            // An empty or unmatched language gives null, which is passed on to the wrapper.
            ImaLanguage imaLanguage = getImaLanguage(language);

            if (imaDaiWrapper != null) {
                // The old wrapper is released before it is replaced, so two ad sessions never run
                // at once.
                imaDaiWrapper.release();
            }

            this.imaDaiWrapper = new ExoDorisImaDaiWrapper(context, this,
                    adUiContainer, imaLanguage);

            imaDaiWrapper.requestAndPlayAds(source, resetPosition);

        } else {
            // A plain source ends the previous ad session, so its wrapper no longer takes seeks.
            if (imaDaiWrapper != null) {
                imaDaiWrapper.release();
                imaDaiWrapper = null;
            }
            super.load(source, resetPosition);
        }
    }

    /**
     * Loads the stream that the ad wrapper resolved, which keeps the wrapper.
     */
    void loadImaStream(Source source, boolean resetPosition) {
        // Calling load() here instead would treat an IMA source as a new ad request and replace
        // the wrapper.
        super.load(source, resetPosition);
    }

    @Override
    public void replaceAdTagParameters(AdTagParameters adTagParameters, long validFrom, long validUntil) {
        // Does nothing when no IMA session is active.
        if(imaDaiWrapper != null) {
            imaDaiWrapper.replaceAdTagParameters(adTagParameters, validFrom, validUntil);
        }
    }

    @Override
    public void release() {
        if(imaDaiWrapper != null) {
            // The wrapper goes before the base player is released.
            imaDaiWrapper.release();
            imaDaiWrapper = null;
        }
        super.release();
    }

    @Override
    public void seekTo(long seekPositionMs) {
        int window = getExoPlayer().getCurrentMediaItemIndex();
        // The callback or the player receives the reverted position rather than the requested one.
        long actualPositionMs = this.limitSeekHandler.revertPosition(seekPositionMs);

        if(playerCallback != null) {
            // With a callback set, the callback owns the seek and the player is not moved here.
            playerCallback.onSeek(window, actualPositionMs);
        } else {
            getExoPlayer().seekTo(window, actualPositionMs);
        }
    }

    /**
     * Matches ISO codes case-insensitively, returning the first match in enum order.
     */
    private ImaLanguage getImaLanguage(String language) {
        if (!TextUtils.isEmpty(language)) {
            for (ImaLanguage imaLanguage : ImaLanguage.values()) {
                if (imaLanguage.getIsoCode().equalsIgnoreCase(language)) {
                    return imaLanguage;
                }
            }
        }

        return null;
    }

    private final Player.Listener metadataOutput = new Player.Listener() {
        @Override
        public void onMetadata(Metadata metadata) {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame) {
                    processTextInformationFrame((TextInformationFrame) entry);
                } else if (entry instanceof EventMessage) {
                    processEventMessage((EventMessage) entry);
                }
            }
        }

        private void processTextInformationFrame(TextInformationFrame frame) {
            // Only user-defined text frames are forwarded; all other ID3 frames are ignored.
            if (!frame.id.equals("TXXX")) {
                return;
            }

            Log.d(TAG, "Received user text: " + frame.value);
            if (playerCallback != null) {
                playerCallback.onUserTextReceived(frame.value);
            }
        }

        private void processEventMessage(EventMessage message) {
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String value = new String(message.messageData);

            Log.d(TAG, "Received user text: " + value);
            if (playerCallback != null) {
                playerCallback.onUserTextReceived(value);
            }
        }
    };

    /**
     * Passing null makes seeks go straight to the player and leaves metadata only logged.
     */
    protected void setExoDorisImaPlayerCallback(ExoDorisImaDaiPlayerCallback callback) {
        this.playerCallback = callback;
    }
}
