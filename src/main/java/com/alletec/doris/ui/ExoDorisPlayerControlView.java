/*
 * Extends the library player control view with live and DVR-aware layouts, toggleable extra
 * buttons, subtitle, audio-language and info popups and a more-videos panel, and reports taps to
 * an ExoDorisPlayerControlViewListener. The constructor reads visibility flags, title and
 * description from XML attributes, looks up the child views and wires them to one
 * ComponentListener, which handles player track and timeline events, clicks, popup dismissals and
 * focus changes. Public setters store data and redraw only the views they affect, while updateAll
 * redraws everything after setPlayer, attach and show. Track lists are rebuilt from the
 * DefaultTrackSelector's mapped track info on each track change. While any popup or the
 * more-videos panel is open, auto-hide is switched off, and the progress and scrub callbacks
 * recolour the live dot and time bar by distance from the live edge.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.trackselection.AudioTrackSelectionAdapter;
import com.alletec.doris.ui.trackselection.ExoDorisTrackNameProvider;
import com.alletec.doris.ui.trackselection.TextTrackSelectionAdapter;
import com.alletec.doris.ui.trackselection.TrackInfo;
import com.alletec.doris.ui.trackselection.TrackSelectionAdapter;
import com.google.android.exoplayer2.C;
import com.alletec.doris.ExoDoris;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * {@link PlayerControlView} adapted for Doris.
 */
public class ExoDorisPlayerControlView extends PlayerControlView implements
    PlayerControlView.ProgressUpdateListener,
    TimeBar.OnScrubListener {

    // Distance from the live edge beyond which playback counts as behind live.
    private static final int LIVE_BUFFER_MILLISECONDS = 25_000;

    /**
     * Used as the y offset that lifts every popup above its anchor (added to minus the popup
     * height) and as a cap on the subtitle and audio list heights, so changing it both moves and
     * resizes those popups.
     */
    private static final int BASE_Y_OFFSET_FOR_POPUP_WINDOWS = -145;

    // Only for toggle views
    private boolean showFavoriteButton = false;
    private boolean showMoreVideosButton = false;
    private boolean showWatchlistButton = false;
    private boolean showReplayButton = false;
    /**
     * Info, subtitle and audio buttons default to shown, but each also needs content: info a
     * non-null description, subtitles at least one list entry, audio at least two (see the
     * shouldShow methods).
     */
    private boolean showInfoButton = true;
    private boolean showStatsButton = false;
    private boolean showEpgButton = false;
    private boolean showSubtitleButton = true;
    private boolean showAudioLanguageButton = true;

    /**
     * Either may come from XML attributes; the description also gates the info button and fills
     * the info popup.
     */
    private String title = null;
    private String description = null;

    // Data from interface
    private ExoDorisPlayerControlViewListener listener;
    /**
     * Loaded into the logo view on every updateAll; setChannelLogo ignores null, so a URL once set
     * is kept.
     */
    private String channelLogoUrl;
    private Labels labels;
    /**
     * A non-null array also turns the more-videos button on in setMoreVideosTiles.
     */
    private VideoTile[] videoTiles;
    private boolean isFavorite;

    // Internal
    private boolean isLive;
    /**
     * Together with isLive, this picks one of the three layouts in updateLiveUi; it is changed
     * only through onDvrWindowUpdate.
     */
    private boolean hasDvrWindow;
    /**
     * Passed to the LimitedSeekRange helpers when computing the duration used for live-edge
     * distance and when computing the replay target.
     */
    @Nullable
    private LimitedSeekRange limitedSeekRange;
    /**
     * Each popup flag is set when its popup is shown and cleared by the shared dismiss callback;
     * any of them, or the more-videos flag, being true switches auto-hide off.
     */
    private boolean isInfoPopupWindowVisible;
    private boolean isSubtitlePopupWindowVisible;
    private boolean isAudioLanguagePopupWindowVisible;
    private boolean isMoreVideosViewVisible;
    /**
     * True between onScrubStart and onScrubStop, so onProgressUpdate doesn't overwrite the colours
     * computed from the scrub position.
     */
    private boolean isScrubbing;
    /**
     * Set only when the player is an ExoPlayer whose selector is a DefaultTrackSelector; otherwise
     * null, and the track lists stay empty.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * One instance handles player events, clicks, dismissals and focus, so setPlayer can remove
     * exactly it from the previous player.
     */
    private final ComponentListener componentListener;
    /**
     * Shared buffer and formatter handed to Util.getStringForTime on every scrub label update.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    // UI references
    private final ConstraintLayout playerControlsConstraintLayout;
    private final ImageView channelLogoImageView;
    private final TextView titleTextView;
    private final TextView durationTextView;
    private final TextView positionTextView;
    private final TextView scrubPositionTextView;
    private final TextView timeSeparatorTextView;
    private final ConstraintLayout liveConstraintLayout;
    private final TextView liveTextView;
    private final ImageView liveIndicatorImageView;
    private final MoreVideosView moreVideosView;
    private final DefaultTimeBar timeBar;
    private final IconButton favoriteButton;
    private final IconButton moreVideosButton;
    private final IconButton watchlistButton;
    private final ImageButton previousButton;
    private final ImageButton nextButton;
    private final ImageButton playButton;
    private final ImageButton pauseButton;
    private final ImageButton fastForwardButton;
    private final ImageButton rewindButton;
    private final ImageButton replayButton;
    private final ImageButton infoButton;
    private final ImageButton statsButton;
    private final ImageButton epgButton;
    private final ImageButton subtitleButton;
    private final ImageButton audioLanguageButton;
    /**
     * Taken from moreVideosView in the constructor and null when that view is absent; onClick
     * matches clicks against them by identity.
     */
    private VideoTileView videoTileView1;
    private VideoTileView videoTileView2;
    private VideoTileView videoTileView3;
    private ConstraintLayout moreVideosConstraintLayout;

    /**
     * Opacity fractions from integer percentage resources, e.g. a value of 40 becomes 0.4;
     * updateButton applies one or the other by enabled state.
     */
    private final float buttonAlphaEnabled;
    private final float buttonAlphaDisabled;

    /**
     * Pixel gap kept around the track-list popups; subtracted twice, once per side, when capping
     * their width and height.
     */
    private int popupWindowMargin;

    /**
     * Rebuilt on each track change; their item counts decide whether the subtitle and audio
     * buttons appear.
     */
    private TrackSelectionAdapter textTrackSelectionAdapter;
    private TrackSelectionAdapter audioTrackSelectionAdapter;
    private RecyclerView subtitleView;
    private RecyclerView audioLanguageView;
    private LinearLayout infoView;
    private PopupWindow subtitleWindow;
    private PopupWindow audioLanguageWindow;
    private PopupWindow infoWindow;
    private TextView infoTitleTextView;
    private TextView infoDescriptionTextView;
    /**
     * Its names are used for display and also as the key for de-duplication and for matching the
     * selected track in gatherTrackInfoForAdapter.
     */
    private TrackNameProvider trackNameProvider;
    /**
     * Fixed width from a dimension resource; only the info popup's height is measured.
     */
    private int infoWindowWidth;

    /**
     * updateNavigation does nothing while this is false; onAttachedToWindow sets it and calls
     * updateAll, so setter calls made before attachment take effect then.
     */
    private boolean isAttachedToWindow;

    @SuppressWarnings("UnusedDeclaration")
    public ExoDorisPlayerControlView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The same attribute set is passed as the playback attributes, so the Doris-specific flags
        // below are read from the view's own XML attributes.
        this(context, attrs, defStyleAttr, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ExoDorisPlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet playbackAttrs) {
        // The findViewById lookups below rely on the superclass constructor having already built
        // the child views.
        super(context, attrs, defStyleAttr, playbackAttrs);

        // Without attributes the field defaults stay: favourite, more videos, watchlist, replay,
        // stats and EPG hidden; info, subtitles and audio shown; title and description null.
        if (playbackAttrs != null) {

            // Don't forget to recycle typedArray
            TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(playbackAttrs, R.styleable.ExoDorisPlayerControlView, 0, 0);

            // Each getBoolean falls back to the field's current default when the attribute is
            // missing; getString has no fallback and yields null for a missing title or
            // description.
            try {
                showFavoriteButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_favorite_button, showFavoriteButton);
                showMoreVideosButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_more_videos_button, showMoreVideosButton);
                showWatchlistButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_watchlist_button, showWatchlistButton);
                showReplayButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_replay_button, showReplayButton);
                showInfoButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_info_button, showInfoButton);
                showStatsButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_stats_button, showStatsButton);
                showEpgButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_epg_button, showEpgButton);
                showSubtitleButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_subtitle_button, showSubtitleButton);
                showAudioLanguageButton = typedArray.getBoolean(R.styleable.ExoDorisPlayerControlView_show_audio_language_button, showAudioLanguageButton);
                title = typedArray.getString(R.styleable.ExoDorisPlayerControlView_title);
                description = typedArray.getString(R.styleable.ExoDorisPlayerControlView_description);
            } finally {
                typedArray.recycle();
            }
        }

        // Previous and next transport buttons start hidden.
        setShowNextButton(false);
        setShowPreviousButton(false);

        listener = null;
        channelLogoUrl = null;
        labels = null;
        videoTiles = null;
        isFavorite = false;

        // isLive and hasDvrWindow both false select the VOD layout until setIsLive,
        // setLimitedSeekRange or a timeline change says otherwise.
        isLive = false;
        hasDvrWindow = false;
        isInfoPopupWindowVisible = false;
        isSubtitlePopupWindowVisible = false;
        isAudioLanguagePopupWindowVisible = false;
        isMoreVideosViewVisible = false;
        isScrubbing = false;

        // Created before the view lookups because every found view is wired to this listener.
        componentListener = new ComponentListener();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // Any lookup returns null when the inflated layout lacks that ID, which is why every later
        // use of these fields is null-checked.
        playerControlsConstraintLayout = findViewById(R.id.playerControlsConstraintLayout);
        channelLogoImageView = findViewById(R.id.channelLogoImageView);
        titleTextView = findViewById(R.id.titleTextView);
        durationTextView = findViewById(R.id.exo_duration);
        positionTextView = findViewById(R.id.exo_position);
        scrubPositionTextView = findViewById(R.id.scrubPositionTextView);
        timeSeparatorTextView = findViewById(R.id.timeSeparatorTextView);
        liveConstraintLayout = findViewById(R.id.liveConstraintLayout);
        liveTextView = findViewById(R.id.liveTextView);
        liveIndicatorImageView = findViewById(R.id.liveIndicatorImageView);
        moreVideosView = findViewById(R.id.moreVideosView);
        timeBar = findViewById(R.id.exo_progress);

        // Registering this class as the scrub listener feeds onScrubStart, onScrubMove and
        // onScrubStop, which drive the live scrub label and colours.
        if (timeBar != null) {
            timeBar.setOnFocusChangeListener(componentListener);
            timeBar.addListener(this);
        }

        // The favourite, more-videos and watchlist buttons get click listeners only, so moving
        // focus onto them does not close the more-videos panel.
        favoriteButton = findViewById(R.id.favoriteButton);
        if (favoriteButton != null)
            favoriteButton.setOnClickListener(componentListener);

        moreVideosButton = findViewById(R.id.moreVideosButton);
        if (moreVideosButton != null)
            moreVideosButton.setOnClickListener(componentListener);

        watchlistButton = findViewById(R.id.watchlistButton);
        if (watchlistButton != null)
            watchlistButton.setOnClickListener(componentListener);

        // Transport buttons get focus listeners only: their clicks are not routed through
        // ComponentListener, and focusing one closes the more-videos panel.
        previousButton = findViewById(R.id.exo_prev);
        if (previousButton != null)
            previousButton.setOnFocusChangeListener(componentListener);

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null)
            nextButton.setOnFocusChangeListener(componentListener);

        playButton = findViewById(R.id.exo_play);
        if (playButton != null)
            playButton.setOnFocusChangeListener(componentListener);

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null)
            pauseButton.setOnFocusChangeListener(componentListener);

        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null)
            fastForwardButton.setOnFocusChangeListener(componentListener);

        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null)
            rewindButton.setOnFocusChangeListener(componentListener);

        // These buttons take both: clicks for their own action and focus changes to close the
        // more-videos panel.
        replayButton = findViewById(R.id.replayButton);
        if (replayButton != null) {
            replayButton.setOnClickListener(componentListener);
            replayButton.setOnFocusChangeListener(componentListener);
        }

        infoButton = findViewById(R.id.infoButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(componentListener);
            infoButton.setOnFocusChangeListener(componentListener);
        }

        statsButton = findViewById(R.id.statsButton);
        if (statsButton != null) {
            statsButton.setOnClickListener(componentListener);
            statsButton.setOnFocusChangeListener(componentListener);
        }

        epgButton = findViewById(R.id.epgButton);
        if (epgButton != null) {
            epgButton.setOnClickListener(componentListener);
            epgButton.setOnFocusChangeListener(componentListener);
        }

        subtitleButton = findViewById(R.id.subtitleButton);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(componentListener);
            subtitleButton.setOnFocusChangeListener(componentListener);
        }

        audioLanguageButton = findViewById(R.id.languageButton);
        if (audioLanguageButton != null) {
            audioLanguageButton.setOnClickListener(componentListener);
            audioLanguageButton.setOnFocusChangeListener(componentListener);
        }

        // Tiles and the panel layout come from moreVideosView; each is wired for clicks only if
        // present.
        if (moreVideosView != null) {
            videoTileView1 = moreVideosView.getVideoTile1();

            if (videoTileView1 != null)
                videoTileView1.setOnClickListener(componentListener);

            videoTileView2 = moreVideosView.getVideoTile2();

            if (videoTileView2 != null)
                videoTileView2.setOnClickListener(componentListener);

            videoTileView3 = moreVideosView.getVideoTile3();

            if (videoTileView3 != null)
                videoTileView3.setOnClickListener(componentListener);

            // A click on the panel layout itself raises onMoreVideosButtonClicked on the listener
            // rather than toggling the panel.
            moreVideosConstraintLayout = moreVideosView.getMoreVideosConstraintLayout();

            if (moreVideosConstraintLayout != null)
                moreVideosConstraintLayout.setOnClickListener(componentListener);
        }

        Resources resources = context.getResources();

        // Integer division by 100 happens on a float, so e.g. 65 gives 0.65 rather than 0.
        buttonAlphaEnabled = (float) resources.getInteger(R.integer.media_button_opacity_percentage_enabled) / 100;
        buttonAlphaDisabled = (float) resources.getInteger(R.integer.media_button_opacity_percentage_disabled) / 100;

        // Same margin is used for positioning the subtitle popup in onLayoutChange and for capping
        // both list popups' sizes.
        popupWindowMargin = resources.getDimensionPixelSize(R.dimen.track_list_window_margin);

        // Both list popups are created focusable (last PopupWindow argument true) so the list can
        // take key focus; the info popup below is not focusable.
        textTrackSelectionAdapter = new TextTrackSelectionAdapter();
        audioTrackSelectionAdapter = new AudioTrackSelectionAdapter();
        // Inflated without a parent; the popup's real size is set later by
        // updateSubtitleWindowSize.
        subtitleView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.track_list, null);
        subtitleView.setAdapter(textTrackSelectionAdapter);
        subtitleView.setLayoutManager(new LinearLayoutManager(getContext()));
        subtitleWindow = new PopupWindow(subtitleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // All three popups share one dismiss callback, which clears every popup flag at once.
        subtitleWindow.setOnDismissListener(componentListener);

        audioLanguageView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.track_list, null);
        audioLanguageView.setAdapter(audioTrackSelectionAdapter);
        audioLanguageView.setLayoutManager(new LinearLayoutManager(getContext()));
        audioLanguageWindow = new PopupWindow(audioLanguageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        audioLanguageWindow.setOnDismissListener(componentListener);

        // infoTitleTextView and infoDescriptionTextView stay null if the info layout lacks them,
        // and the title and description updates then skip the popup.
        infoWindowWidth = resources.getDimensionPixelOffset(R.dimen.doris_info_window_width);
        infoView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.info_window, null);
        infoWindow = new PopupWindow(infoView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        infoWindow.setOnDismissListener(componentListener);

        if (infoView != null) {
            infoTitleTextView = infoView.findViewById(R.id.infoTitleTextView);
            infoDescriptionTextView = infoView.findViewById(R.id.infoDescriptionTextView);
        }

        // Built once from this view's resources and used for every track list rebuild.
        trackNameProvider = new ExoDorisTrackNameProvider(getResources());

        // Layout changes are forwarded so an open subtitle popup can be resized and repositioned
        // when this view changes size.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // Periodic position updates from the superclass arrive in onProgressUpdate, used only for
        // live-edge colouring.
        setProgressUpdateListener(this);
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        // Same player: nothing to re-register or redraw.
        if (getPlayer() == player) {
            return;
        }

        // The listener moves from the old player to the new one so events from a replaced player
        // stop arriving here.
        if (getPlayer() != null) {
            getPlayer().removeListener(componentListener);
        }

        super.setPlayer(player);

        if (getPlayer() != null) {
            getPlayer().addListener(componentListener);
        }

        // Cleared first so a non-ExoPlayer, or one with a different selector type, leaves it null.
        trackSelector = null;

        if (player != null && player instanceof ExoPlayer) {
            TrackSelector trackSelector = ((ExoPlayer) player).getTrackSelector();

            if (trackSelector instanceof DefaultTrackSelector) {
                this.trackSelector = (DefaultTrackSelector) trackSelector;
            }
        }

        // Redraws everything, including rebuilding the track lists from the new selector.
        updateAll();
    }

    public void setLimitedSeekRange(@Nullable LimitedSeekRange limitedSeekRange) {
        // Live state is recomputed only when the old or new range is non-null; null to null leaves
        // isLive as setIsLive left it, while any other change sets isLive to the negation of
        // LimitedSeekRange.isUseAsVod on the new value.
        boolean changeIsUseAsVodState = !(limitedSeekRange == null && this.limitedSeekRange == null);

        this.limitedSeekRange = limitedSeekRange;

        if (changeIsUseAsVodState)
            setIsLive(!LimitedSeekRange.isUseAsVod(limitedSeekRange));
    }

    // private

    private void onLayoutChange(
        View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
        int oldRight, int oldBottom) {

        // Only a change in width or height matters; a pure move returns early.
        int width = right - left;
        int height = bottom - top;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        boolean sizeChanged = width != oldWidth || height != oldHeight;

        if (!sizeChanged) {
            return;
        }

        // Only the subtitle popup is re-placed here. With view width 1920, popup width 400 and
        // margin 24, offsetX is 1920 - 400 - 24 = 1496, and offsetY lifts it by its height plus
        // the margin.
        if (subtitleWindow.isShowing()) {
            updateSubtitleWindowSize();
            int offsetX = getWidth() - subtitleWindow.getWidth() - popupWindowMargin;
            int offsetY = -subtitleWindow.getHeight() - popupWindowMargin;
            // -1 keeps the current popup width and height
            subtitleWindow.update(view, offsetX, offsetY, -1, -1);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before updateAll so updateNavigation's attached check passes.
        isAttachedToWindow = true;
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Later navigation updates are skipped until the view is attached again.
        isAttachedToWindow = false;
    }

    private void initTrackSelectionAdapter() {
        // Cleared first so a missing player, selector or mapped info leaves both lists empty,
        // which hides both track buttons.
        textTrackSelectionAdapter.clear();
        audioTrackSelectionAdapter.clear();

        if (getPlayer() == null || trackSelector == null) {
            return;
        }

        // The selector has no mapped info until it has made a selection; the lists then stay
        // empty.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }

        List<TrackInfo> textTracks = new ArrayList<>();
        List<TrackInfo> audioLanguageTracks = new ArrayList<>();
        List<Integer> textTracksRendererIndexes = new ArrayList<>();
        List<Integer> audioLanguageTracksRendererIndexes = new ArrayList<>();

        // Every renderer is visited in order; text and audio renderers add their tracks and their
        // index to the matching lists, other renderer types are skipped.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                gatherTrackInfoForAdapter(mappedTrackInfo, i, textTracks);
                textTracksRendererIndexes.add(i);
            } else if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                gatherTrackInfoForAdapter(mappedTrackInfo, i, audioLanguageTracks);
                audioLanguageTracksRendererIndexes.add(i);
            }
        }

        // Each adapter receives the selector, the renderer indexes of its type, its entries, the
        // mapped info and the popup it is shown in.
        textTrackSelectionAdapter.init(
            getContext(),
            trackSelector,
            textTracksRendererIndexes,
            textTracks,
            mappedTrackInfo,
            subtitleWindow,
            C.TRACK_TYPE_TEXT);

        audioTrackSelectionAdapter.init(
            getContext(),
            trackSelector,
            audioLanguageTracksRendererIndexes,
            audioLanguageTracks,
            mappedTrackInfo,
            audioLanguageWindow,
            C.TRACK_TYPE_AUDIO);
    }

    private void gatherTrackInfoForAdapter(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, List<TrackInfo> tracks) {
        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
        // The cast to ExoPlayer holds because trackSelector, checked by the only caller, is set in
        // setPlayer only for an ExoPlayer; selections are indexed by renderer index.
        ExoTrackSelection trackSelection = (ExoTrackSelection) ((ExoPlayer) Assertions.checkNotNull(getPlayer())).getCurrentTrackSelections().get(rendererIndex);
        // Selection is matched by display name, not by group index; with no selection for this
        // renderer the name is null and no entry is marked selected.
        String selectedTrackName = trackSelection == null ? null : trackNameProvider.getTrackName(trackSelection.getSelectedFormat());
        Set<String> names = new HashSet<>();

        for (int trackGroupIndex = 0; trackGroupIndex < trackGroupArray.length; trackGroupIndex++) {
            // Each group is represented by its first format (index 0), both for its name and for
            // the support check.
            Format format = trackGroupArray.get(trackGroupIndex).getFormat(0);

            // Groups whose first track the renderer cannot handle are left out of the list.
            if (mappedTrackInfo.getTrackSupport(rendererIndex, trackGroupIndex, 0) == RendererCapabilities.FORMAT_HANDLED) {
                String name = trackNameProvider.getTrackName(format);

                // Skip tracks whose name is already listed
                if (!names.add(name)) {
                    continue;
                }

                // Example: two groups both named English, with English selected, give one entry
                // for the first group, marked selected.
                boolean isSelected = selectedTrackName != null && selectedTrackName.equals(name);
                tracks.add(new TrackInfo(rendererIndex, trackGroupIndex, name, isSelected));
            }
        }
    }

    // public - data setters

    public void setChannelLogo(String channelLogoUrl) {
        // Null is ignored, so the last logo URL stays in place.
        if (channelLogoUrl == null)
            return;

        this.channelLogoUrl = channelLogoUrl;

        updateChannelLogo();
    }

    /**
     * The title appears in both the control bar and the info popup.
     */
    public void setTitle(String title) {
        this.title = title;
        updateTitleTextView();
    }

    public void setDescription(String description) {
        this.description = description;
        updateDescriptionTextView();
        // The info button shows only with a description.
        updateNavigation();
    }

    /**
     * updateLabels does nothing until this is non-null.
     */
    public void setLabels(Labels labels) {
        this.labels = labels;
        updateLabels();
    }

    /**
     * Only the layout is redrawn here; the live-edge colours follow on the next progress update,
     * which checks isLive.
     */
    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        updateLiveUi();
    }

    /**
     * Each visibility setter stores its flag and runs updateNavigation, which is skipped while
     * hidden or detached; the flag then applies on a later show or attach through updateAll.
     */
    public void setShowFavoriteButton(boolean visible) {
        showFavoriteButton = visible;
        updateNavigation();
    }

    public void setShowMoreVideosButton(boolean visible) {
        showMoreVideosButton = visible;
        updateNavigation();
    }

    public void setShowWatchlistButton(boolean visible) {
        showWatchlistButton = visible;
        updateNavigation();
    }

    /**
     * updateLiveUi also sets replay visibility, hiding it in both live layouts and following this
     * flag for VOD.
     */
    public void setShowReplayButton(boolean visible) {
        showReplayButton = visible;
        updateNavigation();
    }

    public void setShowInfoButton(boolean visible) {
        showInfoButton = visible;
        updateNavigation();
    }

    public void setShowStatsButton(boolean visible) {
        showStatsButton = visible;
        updateNavigation();
    }

    public void setShowEpgButton(boolean visible) {
        showEpgButton = visible;
        updateNavigation();
    }

    public void setShowSubtitleButton(boolean visible) {
        showSubtitleButton = visible;
        updateNavigation();
    }

    public void setShowAudioLanguageButton(boolean visible) {
        showAudioLanguageButton = visible;
        updateNavigation();
    }

    /**
     * Null hides the more-videos button; any non-null array, even empty, shows it.
     */
    public void setMoreVideosTiles(VideoTile[] videosTiles) {
        videoTiles = videosTiles;
        showMoreVideosButton = (videosTiles != null);
        updateNavigation();
        updateMoreVideosView();
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        updateFavoriteButton();
    }

    // public - misc

    public DefaultTimeBar getTimeBar() {
        // Null when the layout has no exo_progress view.
        return timeBar;
    }

    /**
     * Reflects show/hideMoreVideosView calls; the click toggle in onClick reads the panel's actual
     * visibility instead.
     */
    public boolean isMoreVideosViewVisible() {
        return isMoreVideosViewVisible;
    }

    /**
     * updateAll runs after super.show so updateNavigation's visibility check passes.
     */
    @Override
    public void show() {
        super.show();
        updateAll();
    }

    public boolean isInfoPopupWindowVisible() {
        return isInfoPopupWindowVisible;
    }

    public boolean isSubtitlePopupWindowVisible() {
        return isSubtitlePopupWindowVisible;
    }

    public boolean isAudioLanguagePopupWindowVisible() {
        return isAudioLanguagePopupWindowVisible;
    }

    /**
     * With no listener the tile and button callback helpers do nothing.
     */
    public void setExoDorisPlayerControlViewListener(ExoDorisPlayerControlViewListener listener) {
        this.listener = listener;
    }

    /**
     * Dismissing fires the shared dismiss callback, which clears the popup flags and restores
     * auto-hide unless the more-videos panel is open.
     */
    public void dismissInfoPopupWindow() {
        infoWindow.dismiss();
    }

    // Focus handling propagated to the visible and enabled controls

    @Override
    public void setFocusable(boolean focusable) {
        // Only children that are visible and enabled at the moment of the call change; hidden or
        // disabled ones keep their previous focusability, so the result depends on button state at
        // call time.
        super.setFocusable(focusable);

        setViewFocusable(timeBar, focusable);
        setViewFocusable(favoriteButton, focusable);
        setViewFocusable(moreVideosButton, focusable);
        setViewFocusable(watchlistButton, focusable);
        setViewFocusable(previousButton, focusable);
        setViewFocusable(nextButton, focusable);
        setViewFocusable(playButton, focusable);
        setViewFocusable(pauseButton, focusable);
        setViewFocusable(fastForwardButton, focusable);
        setViewFocusable(rewindButton, focusable);
        setViewFocusable(replayButton, focusable);
        setViewFocusable(infoButton, focusable);
        setViewFocusable(statsButton, focusable);
        setViewFocusable(epgButton, focusable);
        setViewFocusable(subtitleButton, focusable);
        setViewFocusable(audioLanguageButton, focusable);
    }

    /**
     * Null and hidden or disabled views are left untouched.
     */
    private void setViewFocusable(View view, boolean focusable) {
        if (view == null)
            return;

        if (isViewVisibleAndEnabled(view))
            view.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        // Same rule as setFocusable: only currently visible, enabled children change.
        super.setFocusableInTouchMode(focusableInTouchMode);

        setViewFocusableInTouchMode(timeBar, focusableInTouchMode);
        setViewFocusableInTouchMode(favoriteButton, focusableInTouchMode);
        setViewFocusableInTouchMode(moreVideosButton, focusableInTouchMode);
        setViewFocusableInTouchMode(watchlistButton, focusableInTouchMode);
        setViewFocusableInTouchMode(previousButton, focusableInTouchMode);
        setViewFocusableInTouchMode(nextButton, focusableInTouchMode);
        setViewFocusableInTouchMode(playButton, focusableInTouchMode);
        setViewFocusableInTouchMode(pauseButton, focusableInTouchMode);
        setViewFocusableInTouchMode(fastForwardButton, focusableInTouchMode);
        setViewFocusableInTouchMode(rewindButton, focusableInTouchMode);
        setViewFocusableInTouchMode(replayButton, focusableInTouchMode);
        setViewFocusableInTouchMode(infoButton, focusableInTouchMode);
        setViewFocusableInTouchMode(statsButton, focusableInTouchMode);
        setViewFocusableInTouchMode(epgButton, focusableInTouchMode);
        setViewFocusableInTouchMode(subtitleButton, focusableInTouchMode);
        setViewFocusableInTouchMode(audioLanguageButton, focusableInTouchMode);
    }

    private void setViewFocusableInTouchMode(View view, boolean focusableInTouchMode) {
        if (view == null)
            return;

        if (isViewVisibleAndEnabled(view))
            view.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * All three conditions must hold: non-null, VISIBLE (not INVISIBLE or GONE) and enabled.
     */
    private boolean isViewVisibleAndEnabled(View view) {
        return view != null && view.getVisibility() == VISIBLE && view.isEnabled();
    }

    // UI updates

    void updateAll() {
        // updateNavigation uses the adapter counts from before updateTrackLists rebuilds them,
        // which is why updateTrackLists reapplies the two track buttons; updateLiveUi runs after
        // navigation so its live hiding of the replay button takes effect last.
        updateNavigation();
        updateTrackLists();
        updateChannelLogo();
        updateTitleTextView();
        updateDescriptionTextView();
        updateLabels();
        updateLiveUi();
        updateControllerVisibility();
        updateFavoriteButton();
    }

    /**
     * Each button gets the same value for visible and enabled, so a hidden button is also disabled
     * and dimmed.
     */
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        updateButton(favoriteButton, showFavoriteButton, showFavoriteButton);
        updateButton(moreVideosButton, showMoreVideosButton, showMoreVideosButton);
        updateButton(watchlistButton, showWatchlistButton, showWatchlistButton);
        updateButton(replayButton, showReplayButton, showReplayButton);
        updateButton(infoButton, shouldShowInfoButton(), shouldShowInfoButton());
        updateButton(statsButton, showStatsButton, showStatsButton);
        updateButton(epgButton, showEpgButton, showEpgButton);
        updateButton(subtitleButton, shouldShowSubtitleButton(), shouldShowSubtitleButton());
        updateButton(audioLanguageButton, shouldShowAudioLanguageButton(), shouldShowAudioLanguageButton());

        // Down-focus from the time bar goes to the first visible, enabled one of favourite, more
        // videos, watchlist, play, pause; if none qualifies the previous target is kept.
        if (timeBar != null) {
            if (isViewVisibleAndEnabled(favoriteButton))
                timeBar.setNextFocusDownId(R.id.favoriteButton);
            else if (isViewVisibleAndEnabled(moreVideosButton))
                timeBar.setNextFocusDownId(R.id.moreVideosButton);
            else if (isViewVisibleAndEnabled(watchlistButton))
                timeBar.setNextFocusDownId(R.id.watchlistButton);
            else if (isViewVisibleAndEnabled(playButton))
                timeBar.setNextFocusDownId(R.id.exo_play);
            else if (isViewVisibleAndEnabled(pauseButton))
                timeBar.setNextFocusDownId(R.id.exo_pause);
        }
    }

    /**
     * Runs on every track change and, unlike updateNavigation, is not gated by visibility or
     * attachment.
     */
    private void updateTrackLists() {
        initTrackSelectionAdapter();
        updateButton(subtitleButton, shouldShowSubtitleButton(), shouldShowSubtitleButton());
        updateButton(audioLanguageButton, shouldShowAudioLanguageButton(), shouldShowAudioLanguageButton());
    }

    /**
     * A null description hides the button even when the flag is on.
     */
    private boolean shouldShowInfoButton() {
        return showInfoButton && description != null;
    }

    /**
     * One entry is enough for subtitles.
     */
    private boolean shouldShowSubtitleButton() {
        return showSubtitleButton && textTrackSelectionAdapter.getItemCount() > 0;
    }

    /**
     * Audio needs two or more entries; with a single entry there is nothing else to pick, e.g. one
     * English track after de-duplication hides the button.
     */
    private boolean shouldShowAudioLanguageButton() {
        return showAudioLanguageButton && audioTrackSelectionAdapter.getItemCount() > 1;
    }

    /**
     * The alpha follows enabled state, and GONE means a hidden button takes no layout space.
     */
    private void updateButton(@Nullable View view, boolean visible, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
        view.setAlpha(enabled ? buttonAlphaEnabled : buttonAlphaDisabled);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on each updateAll, issuing a new Picasso load with the stored URL every time.
     */
    private void updateChannelLogo() {
        if (channelLogoImageView == null)
            return;

        Picasso.get().load(channelLogoUrl).into(channelLogoImageView);
    }

    /**
     * The two views are updated independently; either may be missing.
     */
    private void updateTitleTextView() {
        if (titleTextView != null)
            titleTextView.setText(title);

        if (infoTitleTextView != null)
            infoTitleTextView.setText(title);
    }

    private void updateDescriptionTextView() {
        if (infoDescriptionTextView != null)
            infoDescriptionTextView.setText(description);
    }

    /**
     * Visible texts (live badge and icon button labels) are upper-cased with the default locale
     * while content descriptions keep the original case; the getters used with toUpperCase must
     * return non-null.
     */
    private void updateLabels() {
        if (labels == null)
            return;

        if (epgButton != null)
            epgButton.setContentDescription(labels.getEpgLabel());

        if (statsButton != null)
            statsButton.setContentDescription(labels.getStatsLabel());

        if (playButton !=  null)
            playButton.setContentDescription(labels.getPlayLabel());

        if (pauseButton !=  null)
            pauseButton.setContentDescription(labels.getPauseLabel());

        if (liveTextView != null)
            liveTextView.setText(labels.getLiveLabel().toUpperCase());

        if (favoriteButton != null) {
            favoriteButton.setLabel(labels.getFavoriteLabel().toUpperCase());
            favoriteButton.setContentDescription(labels.getFavoriteLabel());
        }

        if (watchlistButton != null) {
            watchlistButton.setLabel(labels.getWatchlistLabel().toUpperCase());
            watchlistButton.setContentDescription(labels.getWatchlistLabel());
        }

        if (moreVideosButton != null) {
            moreVideosButton.setLabel(labels.getMoreVideosLabel().toUpperCase());
            moreVideosButton.setContentDescription(labels.getMoreVideosLabel());
        }

        if (moreVideosView != null)
            moreVideosView.setMoreVideosButtonLabel(labels.getMoreVideosLabel());

        if (subtitleButton != null)
            subtitleButton.setContentDescription(labels.getSubtitlesLabel());

        if (rewindButton != null)
            rewindButton.setContentDescription(labels.getRewindLabel());

        if (fastForwardButton != null)
            fastForwardButton.setContentDescription(labels.getFastForwardLabel());
        
        if (audioLanguageButton != null)
            audioLanguageButton.setContentDescription(labels.getAudioLanguagesLabel());

        if (infoButton != null)
            infoButton.setContentDescription(labels.getInfoLabel());
    }

    /**
     * Three layouts: live with DVR, live without DVR, and VOD.
     */
    private void updateLiveUi() {
        // Live with DVR keeps the time bar and transport buttons for seeking in the window but
        // drops the position and duration text; the logo and live badge show.
        if (isLive && hasDvrWindow) {
            if (timeBar != null)
                timeBar.setVisibility(VISIBLE);

            if (durationTextView != null)
                durationTextView.setVisibility(GONE);

            if (positionTextView != null)
                positionTextView.setVisibility(GONE);

            if (timeSeparatorTextView != null)
                timeSeparatorTextView.setVisibility(GONE);

            if (replayButton != null)
                replayButton.setVisibility(GONE);

            if (channelLogoImageView != null)
                channelLogoImageView.setVisibility(View.VISIBLE);

            if (liveConstraintLayout != null)
                liveConstraintLayout.setVisibility(VISIBLE);

            setShowPlayPauseButton(true);
            setShowRewindButton(true);
            setShowFastForwardButton(true);
        }
        else if (isLive) {
            // Live without DVR hides the time bar and the play, pause, rewind and fast-forward
            // buttons, leaving only the logo and live badge.
            if (timeBar != null)
                timeBar.setVisibility(GONE);

            if (durationTextView != null)
                durationTextView.setVisibility(GONE);

            if (positionTextView != null)
                positionTextView.setVisibility(GONE);

            if (timeSeparatorTextView != null)
                timeSeparatorTextView.setVisibility(GONE);

            if (replayButton != null)
                replayButton.setVisibility(GONE);

            if (channelLogoImageView != null)
                channelLogoImageView.setVisibility(View.VISIBLE);

            if (liveConstraintLayout != null)
                liveConstraintLayout.setVisibility(VISIBLE);

            setShowPlayPauseButton(false);
            setShowRewindButton(false);
            setShowFastForwardButton(false);
        }
        else {
            // VOD shows all timing views, hides the logo and live badge, and shows replay only
            // when its flag is set.
            if (timeBar != null)
                timeBar.setVisibility(VISIBLE);

            if (durationTextView != null)
                durationTextView.setVisibility(VISIBLE);

            if (positionTextView != null)
                positionTextView.setVisibility(VISIBLE);

            if (timeSeparatorTextView != null)
                timeSeparatorTextView.setVisibility(VISIBLE);

            if (replayButton != null)
                replayButton.setVisibility(showReplayButton ? VISIBLE : GONE);

            if (channelLogoImageView != null)
                channelLogoImageView.setVisibility(View.GONE);

            if (liveConstraintLayout != null)
                liveConstraintLayout.setVisibility(View.GONE);

            setShowPlayPauseButton(true);
            setShowRewindButton(true);
            setShowFastForwardButton(true);
        }
    }

    /**
     * Play and pause follow the player's state while shown.
     */
    private void setShowPlayPauseButton(boolean show) {
        // Playing means play-when-ready and neither ended nor idle; e.g. buffering with
        // play-when-ready counts as playing, so pause shows and play hides.
        boolean playing = getPlayer() != null && getPlayer().getPlayWhenReady()
            && getPlayer().getPlaybackState() != Player.STATE_ENDED && getPlayer().getPlaybackState() != Player.STATE_IDLE;
        if (playButton != null)
            playButton.setVisibility(show && !playing ? VISIBLE : GONE);
        if (pauseButton != null)
            pauseButton.setVisibility(show && playing ? VISIBLE : GONE);
    }

    /**
     * Passes the stored tiles, possibly null, straight to the panel.
     */
    private void updateMoreVideosView() {
        if (moreVideosView != null)
            moreVideosView.setVideoTiles(videoTiles);
    }

    /**
     * A favourite shows the red star in both normal and focused states; otherwise white normally
     * and black when focused.
     */
    private void updateFavoriteButton() {
        if (favoriteButton == null)
            return;

        if (isFavorite) {
            favoriteButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_red, null));
            favoriteButton.setFocusedIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_red, null));
        }
        else {
            favoriteButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_white, null));
            favoriteButton.setFocusedIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_black, null));
        }
    }

    /**
     * Behind the live edge: white dot and a dimmed played colour with a white scrubber; at the
     * edge: red dot and the played colour for both bar and scrubber.
     */
    private void updateBehindLiveEdgeUi(boolean isBehindLiveEdge) {
        if (isBehindLiveEdge) {
            if (liveIndicatorImageView != null)
                liveIndicatorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dot_white, null));

            if (timeBar != null) {
                timeBar.setPlayedColor(getResources().getColor(R.color.white_opacity_65));
                timeBar.setScrubberColor(getResources().getColor(R.color.white));
            }
        } else {
            if (liveIndicatorImageView != null)
                liveIndicatorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dot_red, null));

            if (timeBar != null) {
                timeBar.setPlayedColor(getResources().getColor(R.color.played_color));
                timeBar.setScrubberColor(getResources().getColor(R.color.played_color));
            }
        }
    }

    /**
     * Single handler for player events, clicks, popup dismissal and focus; every callback is
     * routed back into the enclosing view's state.
     */
    private final class ComponentListener implements Player.Listener, OnClickListener, PopupWindow.OnDismissListener, OnFocusChangeListener {

        /**
         * Rebuilds both lists and re-applies the subtitle and audio buttons.
         */
        @Override
        public void onTracksChanged(Tracks tracks) {
            updateTrackLists();
        }

        /**
         * A live window longer than ExoDoris.MIN_LENGTH_OF_DVR_MS has DVR.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // An unset duration counts as no DVR, so a live stream of unknown window length gets
            // the no-DVR layout.
            Player player = getPlayer();
            onDvrWindowUpdate(player != null && player.isCurrentMediaItemLive()
                && player.getDuration() != C.TIME_UNSET && player.getDuration() > ExoDoris.MIN_LENGTH_OF_DVR_MS);
        }

        @Override
        public void onClick(View view) {
            // Without a player every click is ignored, including tile and toggle-button callbacks.
            if (getPlayer() == null) {
                return;
            }

            if (view == subtitleButton) {
                displaySubtitleWindow(textTrackSelectionAdapter);
            }
            else if (view == audioLanguageButton) {
                displayAudioLanguageWindow(audioTrackSelectionAdapter);
            }
            else if (view == replayButton) {
                restartPlayback();
            }
            else if (view == infoButton) {
                displayInfoWindow();
            }
            else if (view == favoriteButton) {
                favoriteButtonClicked();
            }
            else if (view == moreVideosButton) {
                // Toggles on the panel's actual visibility: GONE shows it, VISIBLE or INVISIBLE
                // hides it.
                if (moreVideosView != null) {
                    if (moreVideosView.getVisibility() == View.GONE)
                        showMoreVideosView();
                    else
                        hideMoreVideosView();
                }
            }
            else if (view == watchlistButton) {
                watchlistButtonClicked();
            }
            else if (view == videoTileView1) {
                // All three tiles share one handler that reports the clicked tile's VideoTile.
                videoTileClicked((VideoTileView) view);
            }
            else if (view == videoTileView2) {
                videoTileClicked((VideoTileView) view);
            }
            else if (view == videoTileView3) {
                videoTileClicked((VideoTileView) view);
            }
            else if (view == moreVideosConstraintLayout) {
                // The panel layout reports a callback instead of toggling, unlike the more-videos
                // button above.
                moreVideosButtonClicked();
            }
            else if (view == epgButton) {
                epgButtonClicked();
            }
            else if (view == statsButton) {
                statsButtonClicked();
            }
        }

        @Override
        public void onDismiss() {
            // The shared callback can't tell which popup closed, so all three flags are cleared
            // before auto-hide is recomputed.
            isInfoPopupWindowVisible = false;
            isSubtitlePopupWindowVisible = false;
            isAudioLanguagePopupWindowVisible = false;

            updateControllerVisibility();
        }

        /**
         * Fires only for views given this focus listener: the time bar, transport, replay, info,
         * stats, EPG, subtitle and audio buttons.
         */
        @Override
        public void onFocusChange(View view, boolean focus) {

            // Hide the more videos view when another control gains focus
            if (focus && isMoreVideosViewVisible)
                hideMoreVideosView();
        }
    }

    /**
     * Redraws only on an actual change, so repeated timeline events don't reapply visibility.
     */
    public void onDvrWindowUpdate(boolean hasDvrWindow) {
        if (this.hasDvrWindow != hasDvrWindow) {
            this.hasDvrWindow = hasDvrWindow;
            updateLiveUi();
        }
    }

    // ProgressUpdateListener

    @Override
    public void onProgressUpdate(long position, long bufferedPosition) {
        // Skipped for VOD and while scrubbing. Example: duration 3,600,000 ms and position
        // 3,570,000 give a 30,000 ms gap, over 25,000, so behind live; at 3,580,000 the gap is
        // 20,000 and the live-edge look returns.
        if (getPlayer() == null || !isLive || isScrubbing) {
            return;
        }

        updateBehindLiveEdgeUi((getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
    }

    // ScrubListener

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        // The flag is set before the early return, so progress updates pause even for VOD scrubs.
        isScrubbing = true;

        if (getPlayer() == null || !isLive || scrubPositionTextView == null) {
            return;
        }

        scrubPositionTextView.setVisibility(View.VISIBLE);
        // The cast holds because this listener is registered only on the DefaultTimeBar field.
        updateSeekPopup((DefaultTimeBar)timeBar, position);
        updateBehindLiveEdgeUi((getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
    }

    /**
     * Moves the label and recolours as the scrub position changes, for live content only.
     */
    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        if (getPlayer() == null || !isLive || scrubPositionTextView == null) {
            return;
        }

        updateSeekPopup((DefaultTimeBar)timeBar, position);
        updateBehindLiveEdgeUi((getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // Cleared before the early return so progress updates resume in every case.
        isScrubbing = false;

        if (getPlayer() == null || !isLive || scrubPositionTextView == null) {
            return;
        }

        // INVISIBLE keeps the label's space in the layout while hiding it.
        scrubPositionTextView.setVisibility(View.INVISIBLE);
        updateBehindLiveEdgeUi((getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
    }

    // Scrubbing

    private void updateSeekPopup(DefaultTimeBar timeBar, long position) {
        // The label shows time behind live with a minus sign; e.g. duration 3,600,000 and position
        // 3,540,000 give 60,000 ms, shown as -1:00.
        long behindLiveDuration = getDuration() - position;
        scrubPositionTextView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, behindLiveDuration)));
        // A zero duration gives 0 instead of dividing by zero.
        float percent = getDuration() == 0 ? 0 : (float) position / getDuration();
        float excessTotalPadding = timeBar.getPaddingStart() + timeBar.getPaddingEnd();
        // A 16 dp allowance is taken from the usable width and half of it is added back, so the
        // label centre tracks positions inside the bar.
        float excessButtonSizeWithPadding = convertDpToPixel(16, getContext());
        // Example: bar width 1000, paddings 40, allowance 32, bar x 100, percent 0.5: 0.5 * (1000
        // - 40 - 32) + 100 + 16 = 580.
        float xWithoutPadding = ((percent * (timeBar.getWidth() - excessTotalPadding - excessButtonSizeWithPadding)) + timeBar.getX()) + (excessButtonSizeWithPadding / 2.0f);
        // The left edge is the centre minus half the label width, e.g. a 120 px label centred at
        // 580 starts at 520, then gets clamped to the bar.
        int textViewHalfWidth = scrubPositionTextView.getWidth() / 2;
        float textViewLeftX = xWithoutPadding - textViewHalfWidth;

        // Clamp the view position to the timebar bounds
        if (textViewLeftX < timeBar.getX()) {
            textViewLeftX = timeBar.getX();
        }
        else if (textViewLeftX + scrubPositionTextView.getWidth() > timeBar.getX() + timeBar.getWidth()) {
            textViewLeftX = timeBar.getX() + timeBar.getWidth() - scrubPositionTextView.getWidth();
        }

        scrubPositionTextView.setVisibility(View.VISIBLE);
        scrubPositionTextView.setX(textViewLeftX);
    }

    /**
     * Requires a player; every caller checks getPlayer first.
     */
    private long getDuration() {
        return LimitedSeekRange.adjustDuration(getPlayer().getDuration(), limitedSeekRange);
    }

    /**
     * Scales by densityDpi over the default density of 160; e.g. 16 dp at 480 dpi is 16 * 3 = 48
     * px, and the int cast truncates any fraction.
     */
    private int convertDpToPixel(float valueInDp, Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        return (int) (valueInDp * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    // Text track and audio language selection

    private void displaySubtitleWindow(RecyclerView.Adapter<?> adapter) {
        // No subtitle button means no anchor for the offsets below.
        if (subtitleButton == null) {
            return;
        }

        // The adapter is set before measuring so the size reflects the current entries; the popup
        // is dismissed first so showAsDropDown places it afresh with the new size.
        subtitleView.setAdapter(adapter);
        updateSubtitleWindowSize();
        subtitleWindow.dismiss();
        // Right-aligns the popup with the button's right edge, e.g. button x 1500 and width 100
        // with a 400 px popup give 1200; the negative y offset lifts it above the bottom of this
        // view.
        int xOffset = ((int) subtitleButton.getX() + subtitleButton.getWidth()) - subtitleWindow.getWidth();
        int yOffset = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - subtitleWindow.getHeight();
        subtitleWindow.showAsDropDown(this, xOffset, yOffset);
        // Focus goes into the list so key navigation lands on its entries.
        subtitleView.requestFocus();
        isSubtitlePopupWindowVisible = true;
        updateControllerVisibility();
    }

    /**
     * Measured unconstrained, then capped: e.g. a 1920 x 1080 view with margin 24 allows width up
     * to 1872 and height up to 1080 - 145 - 48 = 887.
     */
    private void updateSubtitleWindowSize() {
        subtitleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.min(subtitleView.getMeasuredWidth(), getWidth() - (2 * popupWindowMargin));
        subtitleWindow.setWidth(width);
        int height = Math.min(getHeight() + BASE_Y_OFFSET_FOR_POPUP_WINDOWS - (2 * popupWindowMargin), subtitleView.getMeasuredHeight());
        subtitleWindow.setHeight(height);
    }

    /**
     * Same steps as the subtitle popup, anchored on the audio button with the audio list.
     */
    private void displayAudioLanguageWindow(RecyclerView.Adapter<?> adapter) {
        if (audioLanguageButton == null) {
            return;
        }

        audioLanguageView.setAdapter(adapter);
        updateAudioLanguageWindowSize();
        audioLanguageWindow.dismiss();
        int xOffset = ((int) audioLanguageButton.getX() + audioLanguageButton.getWidth()) - audioLanguageWindow.getWidth();
        int yOffset = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - audioLanguageWindow.getHeight();
        audioLanguageWindow.showAsDropDown(this, xOffset, yOffset);
        audioLanguageView.requestFocus();
        isAudioLanguagePopupWindowVisible = true;
        updateControllerVisibility();
    }

    /**
     * Same capping rule as updateSubtitleWindowSize, applied to the audio list.
     */
    private void updateAudioLanguageWindowSize() {
        audioLanguageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.min(audioLanguageView.getMeasuredWidth(), getWidth() - (2 * popupWindowMargin));
        audioLanguageWindow.setWidth(width);
        int height = Math.min(getHeight() + BASE_Y_OFFSET_FOR_POPUP_WINDOWS - (2 * popupWindowMargin), audioLanguageView.getMeasuredHeight());
        audioLanguageWindow.setHeight(height);
    }

    // Replay

    private void restartPlayback() {
        // Position 0 is converted through LimitedSeekRange.revertPosition with the current range
        // before seeking; getPlayer is non-null here because onClick returns early without a
        // player.
        getPlayer().seekTo(LimitedSeekRange.revertPosition(0, limitedSeekRange).getPositionMs());
    }

    // Info

    private void displayInfoWindow() {
        // No requestFocus follows, as this popup is not focusable and focus stays on the controls.
        if (infoButton == null) {
            return;
        }

        updateInfoWindowSize();
        infoWindow.dismiss();
        int xOffset = ((int) infoButton.getX() + infoButton.getWidth()) - infoWindow.getWidth();
        int yOffset = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - infoWindow.getHeight();
        infoWindow.showAsDropDown(this, xOffset, yOffset);
        isInfoPopupWindowVisible = true;
        updateControllerVisibility();
    }

    /**
     * Width comes from the dimension resource; height from an unconstrained measure of the
     * content.
     */
    private void updateInfoWindowSize() {
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = infoView.getMeasuredHeight();
        infoWindow.setWidth(infoWindowWidth);
        infoWindow.setHeight(height);
    }

    /**
     * A timeout of 0 keeps the controls from auto-hiding while any overlay is open; otherwise the
     * library default timeout applies.
     */
    private void updateControllerVisibility() {
        if (isInfoPopupWindowVisible || isSubtitlePopupWindowVisible || isAudioLanguagePopupWindowVisible || isMoreVideosViewVisible)
            setShowTimeoutMs(0);
        else
            setShowTimeoutMs(DEFAULT_SHOW_TIMEOUT_MS);
    }

    // More videos

    public void showMoreVideosView() {
        // Showing the panel also swaps the controls background and switches auto-hide off.
        if (moreVideosView == null) {
            return;
        }

        moreVideosView.setVisibility(VISIBLE);
        isMoreVideosViewVisible = true;

        if (playerControlsConstraintLayout != null)
            playerControlsConstraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_more_videos, null));

        updateControllerVisibility();
    }

    /**
     * Restores the normal controls background and re-enables auto-hide unless a popup is still
     * flagged open.
     */
    public void hideMoreVideosView() {
        if (moreVideosView == null) {
            return;
        }

        moreVideosView.setVisibility(GONE);
        isMoreVideosViewVisible = false;

        if (playerControlsConstraintLayout != null)
            playerControlsConstraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_player_controls, null));

        updateControllerVisibility();
    }

    // Callbacks

    private void videoTileClicked(VideoTileView videoTileView) {
        // Each callback helper below does nothing without a listener.
        if (listener == null) {
            return;
        }

        listener.onVideoTileClicked(videoTileView.getVideoTile());
    }

    private void moreVideosButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onMoreVideosButtonClicked();
    }

    private void favoriteButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onFavoriteButtonClicked();
    }

    private void watchlistButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onWatchlistButtonClicked();
    }

    private void epgButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onEpgButtonClicked();
    }

    private void statsButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onStatsButtonClicked();
    }
}
