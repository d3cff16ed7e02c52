/*
 * Builds the player screen from the dce_player_view layout and adds a DicePlayerControlView above
 * the video but below the watermark. setPlayer links an ExoPlayer: a private listener sizes the
 * content frame to the video's aspect ratio and passes subtitle cues to the subtitle view, while
 * the controller gets the player and track selector. Most setters only forward to the controller;
 * this view itself handles the poster, watermark, loading indicator and stats widget. Touches feed
 * a two-finger tap detector before normal dispatch, and an ACTION_UP that reaches this view
 * toggles the controls. The view is also a lifecycle owner, RESUMED from construction and moved by
 * onResume and onPause.
 */
package com.telrorix.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alletec.doris.ui.DorisPlayerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.video.VideoSize;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.Watermark;
import com.telrorix.player.statistics.StatsProvider;
import com.telrorix.player.widget.DceActivityWidget;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DceResumeOverlay;
import com.telrorix.player.widget.DceStatsWidget;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.player.widget.DceWatchFromWidget;
import com.telrorix.player.widget.DceWatermarkWidget;
import com.telrorix.video.R;

import java.util.List;

/**
 * The player screen: video surface, poster image, ad overlay, controls and the watermark,
 * watch-from and stats widgets. Tapping shows or hides the controls; two two-finger taps toggle
 * the stats widget.
 */
public class DicePlayerView extends FrameLayout implements DorisPlayerView, LifecycleOwner {

    /**
     * Callbacks for the controller's buttons; the controller holds the listener and this view only
     * passes it through.
     */
    public interface ControlsListener {
        void onBackClicked();

        void onRetryClicked(long position);

        void onFullScreenClicked(boolean currentValue);

        void onAnnotationsSwitchClicked(boolean currentValue);

        void onInfoButtonClicked();

        void onFavButtonClicked();

        void onStatsButtonClicked();

        void onZoomClicked();

        void onTvxButtonClicked();
    }

    /**
     * Scales the video to the aspect ratio set by the player listener and to the resize mode.
     */
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final SimpleDraweeView imageView;
    private final FrameLayout adOverlay;
    private final DceActivityWidget loadingView;
    private final DicePlayerControlView controller;
    private final DceWatermarkWidget watermarkWidget;
    private final DceWatchFromWidget watchFromWidget;
    private final DceStatsWidget statsWidget;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /**
     * Constructed with 2; each onTwoFingerTap call flips the stats widget, hiding it when VISIBLE
     * and showing it otherwise.
     */
    private final DceTwoFingerTapDetector statsTapDetector = new DceTwoFingerTapDetector(2) {
        @Override
        public void onTwoFingerTap() {
            statsWidget.setVisibility(statsWidget.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    };
    /**
     * One listener object, so the same instance can be removed from the old player when setPlayer
     * swaps players.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            // A height of 0, as for an unknown size, would give an infinite or NaN ratio, so the
            // frame keeps its previous ratio.
            if (videoSize.height > 0) {
                // Width is scaled by the pixel aspect ratio first: 1440×1080 with pixels 1.333
                // wide gives 1440 × 1.333 / 1080 ≈ 1.78, a 16:9 frame.
                contentFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
            }
        }

        @Override
        public void onCues(@NonNull CueGroup cueGroup) {
            // Replaces the subtitles shown with the current cues; an empty group clears them.
            subtitleView.setCues(cueGroup.cues);
        }
    };

    /**
     * Null until setPlayer links one; kept so its listener can be removed on the next setPlayer.
     */
    @Nullable
    private ExoPlayer player;
    /**
     * Kept so showWatermark can tell whether there is one to show.
     */
    private Watermark watermark;

    public DicePlayerView(Context context) {
        this(context, null);
    }

    public DicePlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view itself, so the lookups below find the layout's children; they
        // must follow this call.
        LayoutInflater.from(context).inflate(R.layout.dce_player_view, this);
        contentFrame = findViewById(R.id.dce_content_frame);
        surfaceView = findViewById(R.id.dce_surface);
        subtitleView = findViewById(R.id.dce_subtitles);
        imageView = findViewById(R.id.dce_image);
        adOverlay = findViewById(R.id.dce_ad_overlay);
        loadingView = findViewById(R.id.dce_loading);
        watermarkWidget = findViewById(R.id.dce_watermark);
        watchFromWidget = findViewById(R.id.watch_from_button);
        statsWidget = findViewById(R.id.dce_stats_widget);
        // The stats widget's own listener hides it; a later two-finger tap can show it again.
        statsWidget.setListener(() -> statsWidget.setVisibility(GONE));
        // Built in code with this view's attributes and inserted at the watermark's index, pushing
        // the watermark and later children up one, so the controls draw under the watermark and
        // over the layers before it.
        controller = new DicePlayerControlView(context, null, 0, attrs);
        addView(controller, indexOfChild(watermarkWidget), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts RESUMED at once, so lifecycle observers are active before onResume is ever
        // called.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * The old player's listener goes first, so a replaced player no longer resizes or captions
     * this view; null only detaches, and the controller is updated either way.
     */
    public void setPlayer(@Nullable ExoPlayer player, DefaultTrackSelector trackSelector) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        controller.setPlayer(player, trackSelector);
    }

    public SurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    /**
     * Also tells the controller whether zoom is on, so its zoom state matches RESIZE_MODE_ZOOM.
     */
    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
        controller.setIsZoom(resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    /**
     * Shows the poster image while there is one; null hides it.
     */
    public void setImage(@Nullable String uri) {
        imageView.setImageURI(uri);
        imageView.setVisibility(uri == null ? GONE : VISIBLE);
    }

    public void setStatsProvider(StatsProvider provider) {
        // Starts the stats widget reading from the provider, whether or not it is visible.
        statsWidget.startStatsListening(provider);
    }

    public void setWatermark(@Nullable Watermark watermark) {
        // Stored here and given to the widget but not made visible; showWatermark does that.
        this.watermark = watermark;
        watermarkWidget.setWatermark(watermark);
    }

    public void showWatermark() {
        // Stays hidden when no watermark was set or it was set to null.
        watermarkWidget.setVisibility(watermark != null ? VISIBLE : GONE);
    }

    public void hideWatermark() {
        watermarkWidget.setVisibility(GONE);
    }

    public void hideWatchFromWidget() {
        watchFromWidget.setVisibility(GONE);
    }

    public void showRequestLoading(boolean show) {
        loadingView.setVisibility(show ? VISIBLE : GONE);
        controller.showLoading(show);
    }

    public void setCustomErrorMessage(@Nullable PlayerError error) {
        controller.displayError(error);
    }

    public void showUpNext(String title, long autoplayTimeout, DceUpNextOverlay.UpNextListener listener, List<PlayListItem> cards) {
        controller.setUpNext(title, autoplayTimeout, listener, cards);
    }

    public void showResume(long position, long autoplayTimeout, DceResumeOverlay.Listener listener) {
        controller.setupResume(position, autoplayTimeout, listener);
    }

    public void setPlaylist(PlayListData data, DcePlayListWidget.DcePlayListListener listener) {
        controller.setPlayList(data, listener);
    }

    public void onResume() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        controller.onViewResumed();
    }

    public void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // ON_PAUSE moves the registry to STARTED, so observers needing RESUMED stop before the
        // controller is paused.
        controller.onViewPaused();
    }

    public void showDefault() {
        controller.showDefault();
    }

    public void hideDialogs() {
        controller.hideDialogs();
    }

    public void setTitle(String title) {
        controller.setTitle(title);
    }

    public void setIsFavourite(boolean isFavourite) {
        controller.setIsFavourite(isFavourite);
    }

    public void setAudioTrack(String language) {
        controller.setAudioTrack(language);
    }

    public void setPreviewLoader(PreviewLoader loader) {
        controller.setPreviewLoader(loader);
    }

    public void setStatIconInsteadOfCalendar(boolean statIconInsteadOfCalendar) {
        controller.setStatIconInsteadOfCalendar(statIconInsteadOfCalendar);
    }

    public void setLive(boolean isLive) {
        controller.setLive(isLive);
    }

    public void setAudioOnly(boolean isAudioOnly) {
        controller.setAudioOnly(isAudioOnly);
    }

    public void setVideoInfo(VideoInformation videoInfo) {
        controller.setVideoInfo(videoInfo);
    }

    public void setLimitedSeekRange(@Nullable LimitedSeekRange limitedSeekRange) {
        controller.setLimitedSeekRange(limitedSeekRange);
    }

    public void setAnnotations(List<Annotation> annotations) {
        controller.setAnnotations(annotations);
    }

    public void setAnnotationsEnabled(boolean enabled) {
        controller.setAnnotationsEnabled(enabled);
    }

    public void setIsStatsOpen(boolean isStatsOpen) {
        controller.setIsStatsOpen(isStatsOpen);
    }

    public void setIsOverlayShown(boolean isOverlayShown) {
        controller.setIsOverlayShown(isOverlayShown);
    }

    public void setCanMinimise(boolean canMinimise) {
        controller.setCanMinimise(canMinimise);
    }

    public void setButtonsVisibility(PlayerButtonsVisibility buttonsVisibility) {
        controller.setButtonsVisibility(buttonsVisibility);
    }

    public void setIsFullScreen(boolean isFullScreen) {
        controller.setIsFullScreen(isFullScreen);
    }

    public void applyTranslations() {
        controller.applyTranslations();
    }

    @Nullable
    public ControlsListener getControlsListener() {
        return controller.getControlsListener();
    }

    public void setControlsListener(@Nullable ControlsListener listener) {
        controller.setControlsListener(listener);
    }

    /**
     * The DorisPlayerView methods below forward to the controller, except getAdViewGroup, which
     * returns the ad overlay frame.
     */
    @Override
    public void setExtraAdGroupMarkers(@Nullable long[] extraAdGroupTimesMs, @Nullable boolean[] extraPlayedAdGroups) {
        controller.setExtraAdGroupMarkers(extraAdGroupTimesMs, extraPlayedAdGroups);
    }

    @Override
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
    }

    @Override
    public int getControllerShowTimeoutMs() {
        return controller.getShowTimeoutMs();
    }

    @Override
    public void showController() {
        controller.show();
    }

    @Override
    public void hideController() {
        controller.hide();
    }

    @Override
    public long getFastForwardIncrementMs() {
        return controller.getFastForwardMs();
    }

    @Override
    public long getRewindIncrementMs() {
        return controller.getRewindMs();
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlay;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector, even ones a child then consumes; it only observes, so
        // normal dispatch still runs after it.
        statsTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift toggles, so one tap counts once; returning true claims the ACTION_DOWN,
        // which is what lets this view receive the later ACTION_UP.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controller.isVisible()) {
                controller.hide();
            } else {
                controller.show();
            }
        }
        return true;
    }
}
