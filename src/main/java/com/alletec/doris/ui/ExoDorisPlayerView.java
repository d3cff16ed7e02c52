/*
 * PlayerView subclass for remote-driven playback. It finds its control view in the inflated
 * layout, forwards title, labels, tiles and button visibility to it, and relays the control view's
 * click callbacks to an optional outer listener. It overrides key dispatch so that the info popup,
 * the D-pad center key and the back key do their own jobs before the base view sees them.
 * setPlayer keeps an ExoPlayer reference for the center-key play/pause toggle. Seek step lengths
 * are stored here and read back through the DorisPlayerView getters.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Assertions;

public class ExoDorisPlayerView extends PlayerView implements ExoDorisPlayerControlViewListener, DorisPlayerView {
    /**
     * Both steps start at 30 000 ms and are returned by the getters until
     * setFastForwardIncrementMs or setRewindIncrementMs changes them.
     */
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000L;
    private static final long DEFAULT_REWIND_INCREMENT_MS = 30000L;
    /**
     * Null until setExoDorisPlayerViewListener is called; while null, every click callback below
     * drops its event.
     */
    @Nullable
    private ExoDorisPlayerViewListener listener;
    /**
     * Holds the current player only when it is an ExoPlayer; the D-pad center handling in
     * dispatchKeyEvent reads it.
     */
    @Nullable
    private ExoPlayer exoPlayer;
    private long fastForwardIncrementMs;
    private long rewindIncrementMs;
    /**
     * Must be present in the inflated layout under R.id.exo_controller, since the constructor
     * calls into it right away.
     */
    private ExoDorisPlayerControlView controller;

    public ExoDorisPlayerView(Context context) {
        this(context, null);
    }

    public ExoDorisPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        controller = findViewById(R.id.exo_controller);
        // Registering this view means controller clicks arrive at the onXxxClicked methods below
        // and are then forwarded to the outer listener.
        controller.setExoDorisPlayerControlViewListener(this);

        listener = null;

        fastForwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
    }

    /**
     * This and each setter down to setIsFavorite pass the value straight to the controller.
     * checkStateNotNull throws IllegalStateException if the controller is null.
     */
    public void setChannelLogo(String channelLogoUrl) {
        Assertions.checkStateNotNull(controller);
        controller.setChannelLogo(channelLogoUrl);
    }

    public void setTitle(String title) {
        Assertions.checkStateNotNull(controller);
        controller.setTitle(title);
    }

    public void setDescription(String description) {
        Assertions.checkStateNotNull(controller);
        controller.setDescription(description);
    }

    public void setLabels(Labels labels) {
        Assertions.checkStateNotNull(controller);
        controller.setLabels(labels);
    }

    public void setIsLive(boolean isLive) {
        Assertions.checkStateNotNull(controller);
        controller.setIsLive(isLive);
    }

    public void setShowFavoriteButton(boolean showFavoriteButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFavoriteButton(showFavoriteButton);
    }

    public void setShowMoreVideosButton(boolean showMoreVideosButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowMoreVideosButton(showMoreVideosButton);
    }

    public void setShowWatchlistButton(boolean showWatchlistButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowWatchlistButton(showWatchlistButton);
    }

    public void setShowRewindButton(boolean showRewindButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowRewindButton(showRewindButton);
    }

    public void setShowFastForwardButton(boolean showFastForwardButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFastForwardButton(showFastForwardButton);
    }

    public void setShowPreviousButton(boolean showPreviousButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowPreviousButton(showPreviousButton);
    }

    public void setShowNextButton(boolean showNextButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowNextButton(showNextButton);
    }

    public void setShowReplayButton(boolean showReplayButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowReplayButton(showReplayButton);
    }

    public void setShowInfoButton(boolean showInfoButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowInfoButton(showInfoButton);
    }

    public void setShowStatsButton(boolean showStatsButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowStatsButton(showStatsButton);
    }

    public void setShowEpgButton(boolean showEpgButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowEpgButton(showEpgButton);
    }

    public void setShowSubtitleButton(boolean showSubtitleButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowSubtitleButton(showSubtitleButton);
    }


    public void setShowAudioLanguageButton(boolean showAudioLanguageButton) {
        Assertions.checkStateNotNull(controller);
        controller.setShowAudioLanguageButton(showAudioLanguageButton);
    }

    public void setMoreVideosTiles(VideoTile[] videosTiles) {
        Assertions.checkStateNotNull(controller);
        controller.setMoreVideosTiles(videosTiles);
    }

    public void setIsFavorite(boolean isFavorite) {
        Assertions.checkStateNotNull(controller);
        controller.setIsFavorite(isFavorite);
    }

    /**
     * Passing null detaches the outer listener, after which click events are dropped silently.
     */
    public void setExoDorisPlayerViewListener(@Nullable ExoDorisPlayerViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPlayer(Player player) {
        // Read before super.setPlayer replaces it, so that the identity check below compares the
        // old player with the new one.
        Player previousPlayer = getPlayer();
        super.setPlayer(player);
        Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        // A player whose application looper is not the main looper fails this with
        // IllegalArgumentException; null passes.
        Assertions.checkArgument(
                player == null || player.getApplicationLooper() == Looper.getMainLooper());

        // Setting the same player again leaves the cached ExoPlayer reference unchanged.
        if (previousPlayer == player) {
            return;
        }

        // Cleared first, so a null or non-ExoPlayer player drops the old reference, and D-pad
        // center then only swallows the key.
        exoPlayer = null;
        if (player instanceof ExoPlayer) {
            exoPlayer = ((ExoPlayer) player);
        }
    }

    /**
     * No range check; the value is only stored and returned by getFastForwardIncrementMs, and the
     * same holds for the rewind setter.
     */
    public void setFastForwardIncrementMs(long fastForwardIncrementMs) {
        this.fastForwardIncrementMs = fastForwardIncrementMs;
    }

    public void setRewindIncrementMs(long rewindIncrementMs) {
        this.rewindIncrementMs = rewindIncrementMs;
    }

    @Override
    public long getFastForwardIncrementMs() {
        return fastForwardIncrementMs;
    }

    @Override
    public long getRewindIncrementMs() {
        return rewindIncrementMs;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // The focus flag is mirrored to the controller, so the view and its controls become
        // focusable or unfocusable together.
        super.setFocusable(focusable);

        Assertions.checkStateNotNull(controller);
        controller.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);

        Assertions.checkStateNotNull(controller);
        controller.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; key-up and other actions always go to the base
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // While the info popup is visible, any key except the three media play/pause keys only
            // closes the popup and is consumed. Those media keys skip the center and back branches
            // and reach the base dispatch with the popup still open.
            if (controller.isInfoPopupWindowVisible() &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                controller.dismissInfoPopupWindow();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER &&
                    (!isControllerVisible() ||
                    (isControllerVisible() &&
                            controller.getTimeBar() != null &&
                            controller.getTimeBar().hasFocus()))) {
                // Reached for D-pad center when the controller is hidden, or when it is shown with
                // its time bar focused. With the controller shown and another control focused,
                // center falls through to the base dispatch. With no ExoPlayer the key is still
                // consumed.
                if (exoPlayer == null) {
                    return true;
                }

                // isPlaying is false while paused or buffering, so a center press in either state
                // calls play. A press while playing pauses, for example with the controller
                // hidden.
                if (exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                } else {
                    exoPlayer.play();
                }

                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back closes the more-videos view only when the controller is visible and that
                // view is open. Otherwise it goes to the base dispatch.
                if (isControllerVisible() && controller.isMoreVideosViewVisible()) {
                    controller.hideMoreVideosView();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onVideoTileClicked(VideoTile videoTile) {
        if (listener == null) {
            return;
        }

        listener.onVideoTileClicked(videoTile);
    }

    @Override
    public void onMoreVideosButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onMoreVideosButtonClicked();
    }

    @Override
    public void onFavoriteButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onFavoriteButtonClicked();
    }

    @Override
    public void onWatchlistButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onWatchlistButtonClicked();
    }

    @Override
    public void onEpgButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onEpgButtonClicked();
    }

    @Override
    public void onStatsButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onStatsButtonClicked();
    }
}
