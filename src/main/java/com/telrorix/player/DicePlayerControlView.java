/*
 * Drives an on-screen control overlay for an ExoPlayer: it inflates the control layout, wires its
 * buttons, time bar, playlist bottom sheet and resume, up-next, error and annotation overlays, and
 * forwards user actions to the player or to a ControlsListener. setPlayer registers the single
 * ComponentListener for player, scrub and click events. Those events and every public setter
 * funnel into updateAll, which recomputes each element's visibility from shared flags such as
 * isFullScreen, isStatsOpen, isLive, error, buttonsConfig and overlay activity. While the view is
 * visible and attached, updateProgressAction reposts itself to refresh position text and the time
 * bar, and hideAction auto-hides the controls at the time kept in hideAtMs. Positions, durations
 * and playback state pass through the LimitedSeekRange adjust and revert helpers, so both the
 * display and seeks use the limited range. Opening a dialog sets isDialogShown, which makes show()
 * a no-op until the dialog is dismissed.
 */
package com.telrorix.player;

import static com.google.android.exoplayer2.endeavor.LimitedSeekRange.adjustDuration;
import static com.google.android.exoplayer2.endeavor.LimitedSeekRange.adjustPlaybackState;
import static com.google.android.exoplayer2.endeavor.LimitedSeekRange.adjustPosition;
import static com.google.android.exoplayer2.endeavor.LimitedSeekRange.isUseAsVod;
import static com.google.android.exoplayer2.endeavor.LimitedSeekRange.revertPosition;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.telrorix.player.common.Logger;
import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceAnnotationsWidget;
import com.telrorix.player.widget.DceCastWidget;
import com.telrorix.player.widget.DceErrorOverlay;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DcePlayWidget;
import com.telrorix.player.widget.DceResumeOverlay;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.player.widget.DceWatchFromWidget;
import com.telrorix.player.widget.DceWatermarkWidget;
import com.telrorix.tvxray.DiceTvxManager;
import com.telrorix.video.PictureInPictureController;
import com.telrorix.video.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * A view for controlling {@link Player} instances.
 */
public class DicePlayerControlView extends FrameLayout implements ComponentCallbacks {

    /** The default fast forward increment, in milliseconds. */
    public static final int DEFAULT_FAST_FORWARD_MS = 30000;
    /** The default rewind increment, in milliseconds. */
    public static final int DEFAULT_REWIND_MS = 30000;
    /** The default show timeout, in milliseconds. */
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 2000;
    /** Distance from the live edge beyond which playback is no longer shown as live. */
    public static final int LIVE_BUFFER_MILLISECONDS = 25000;

    /**
     * Tag passed to Logger by areOverlaysShown for its debug line.
     */
    private static String TAG = "DicePlayerControlView";
    /**
     * The maximum number of windows that can be shown in a multi-window time bar.
     */
    private static final int MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR = 100;
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000L;
    /** The minimum live window length for a live stream to be treated as DVR. */
    private static final long MIN_LENGTH_OF_DVR_MS = 2 * 60 * 1000;
    private final TextView durationView;
    private final TextView positionView;
    private final TextView liveView;
    private final ViewGroup topBarContainer;
    private final ViewGroup controlsContainer;
    private final ViewGroup bottomBarContainer;
    private final ImageButton zoomButton;
    private final ImageButton fullscreenButton;
    private final DcePlayWidget playButton;
    private final TextView playButtonLabel;
    private final ImageView previewImageView;
    private final ImageButton rewindButton;
    private final ImageButton fastForwardButton;
    private final ImageButton backButton;
    private final TextView titleView;
    private final DefaultTimeBar timeBar;
    private final DceCastWidget chromecastButton;
    private final View settingsButton;
    private final ImageButton infoButton;
    private final ImageButton favouritesButton;
    private final ImageButton statsButton;
    private final ImageButton tvxButton;
    private final View playlistOverlay;
    private final View playListBottomSheet;
    private final DcePlayListWidget playList;
    private final DceAnnotationsWidget annotationsWidget;
    private final DceErrorOverlay errorWidget;
    private final DceResumeOverlay resumeWidget;
    private final DceUpNextOverlay upNextWidget;
    /**
     * Shared buffer that formatter writes into; each Util.getStringForTime call reuses it, so the
     * returned string must be used before the next call.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * Scratch period and window objects that updateTimeline and canShowMultiWindowTimeBar fill
     * through getPeriod and getWindow; their contents are only valid right after such a call.
     */
    private final Timeline.Period period;
    private final Timeline.Window window;
    /**
     * One object serves as player listener, time-bar scrub listener and click listener for several
     * buttons; its onClick tells the buttons apart by view identity.
     */
    private final ComponentListener componentListener;
    /**
     * Drawable put on the info button when the video info is external;
     * setStatIconInsteadOfCalendar switches it.
     */
    private int statIconRes = R.drawable.ic_schedule;
    /**
     * Refreshes position, duration and buffer; updateProgress reposts this runnable with a delay
     * derived from playback speed, and hide and detach remove it.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Posted by hideAfterTimeout and onAttachedToWindow to auto-hide the controls; removed
     * whenever the timer is restarted, on hide and on detach.
     */
    private final Runnable hideAction =
            new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            };
    /**
     * Keeps the playlist dim overlay and title in step with the sheet: expanded shows both,
     * collapsed hides them, and the other states leave the views as they are.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED:
                    playListBottomSheet.setVisibility(View.VISIBLE);
                    playlistOverlay.setVisibility(View.VISIBLE);
                    playList.showTitle();
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    playListBottomSheet.setVisibility(View.VISIBLE);
                    playlistOverlay.setVisibility(View.INVISIBLE);
                    playList.hideTitle();
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    break;
                case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    break;
            }
            // Every sheet state change, like every slide below, restarts the auto-hide timer
            // through show(), so the controls stay up while the user works the sheet.
            show();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            show();
        }
    };

    /**
     * Annotations handed to setAnnotations before the player reached READY; onPlaybackStateChanged
     * passes them to the widget once READY arrives and then clears this field.
     */
    private List<Annotation> annotations;

    private final BottomSheetBehavior<View> bottomSheetBehavior;

    @Nullable
    private DicePlayerView.ControlsListener controlsListener;

    /**
     * Start of the current window on the time bar, in ms. It is non-zero only in multi-window
     * mode, where it is the summed duration of the earlier windows, and updateProgress adds it to
     * the player's position and buffered position.
     */
    private long currentWindowOffset;

    /**
     * Growable marker arrays: only the first totalAdGroupCount entries passed to the time bar
     * count, and the array length may be larger than that count.
     */
    private long[] adGroupTimesMs;
    private boolean[] areAdGroupsPlayed;
    /**
     * Caller-supplied markers that updateTimeline appends after the markers read from the
     * timeline.
     */
    private long[] extraAdGroupTimesMs;
    private boolean[] extraAdGroupsPlayed;

    private int rewindMs;
    private int fastForwardMs;
    private int showTimeoutMs;

    /**
     * The last known duration of the live window, in milliseconds.
     */
    private long durationMs;

    private boolean showMultiWindowTimeBar;
    /**
     * Recomputed on each updateTimeline; when true, the bar spans every window of the timeline
     * instead of only the current one.
     */
    private boolean multiWindowTimeBar;
    /**
     * Toggled by tapping durationView: true shows the remaining time with a leading minus, false
     * shows the total duration.
     */
    private boolean isShowRemaining = true;

    /**
     * Guards the update methods and posting of hideAction: progress and button updates are skipped
     * while detached and redone by onAttachedToWindow.
     */
    private boolean isAttachedToWindow;
    /**
     * Uptime in ms at which auto-hide is due, or C.TIME_UNSET when none is pending; kept across
     * detach so onAttachedToWindow can honour the remaining time.
     */
    private long hideAtMs;

    @Nullable
    private ExoPlayer player;

    /**
     * Set through setLive, and also by setLimitedSeekRange when a range is involved.
     */
    private boolean isLive;
    private boolean isAudioOnly;
    private boolean areAnnotationsEnabled;

    private boolean isZoomed;
    private boolean isFullScreen;
    private boolean isStatsOpen;
    private boolean isFav;
    private boolean isLoadingNext;
    private boolean canMinimise;
    private PlayerButtonsVisibility buttonsConfig;

    /**
     * Derived in updateTimeline for live streams: true when the window is longer than
     * MIN_LENGTH_OF_DVR_MS. It re-enables the seek bar, the rewind and fast-forward buttons and
     * the play button for live content.
     */
    private boolean isLiveWithDvr;


    /**
     * Touch listener from setPlaylistSheetOnTouchListener, asked last in onInterceptTouchEvent
     * whether it consumes an event.
     */
    private View.OnTouchListener listener;
    /**
     * True between onScrubStart and onScrubStop; with a preview loader it hides the main controls
     * and the annotations, and it stops the live badge from being recoloured mid-scrub.
     */
    private boolean scrubbing;

    private VideoInformation videoInfo;
    private PlayerError error;
    private PreviewLoader previewLoader;
    private DceResumeOverlay.Listener resumeListener;
    private DicePlayerSettingsDialog settingsDialog;
    private DicePlayerInfoDialog infoDialog;
    /**
     * While true, show() returns at once; set when a dialog or an external overlay opens, cleared
     * on dismiss or by setIsOverlayShown(false).
     */
    private boolean isDialogShown;
    /**
     * Rebuilt on every setPlayer and handed to each new settings dialog; also read by
     * updateSettingsButton and setAudioTrack.
     */
    private DcePlayerModel settingsModel;

    /**
     * Null means no limit; passed as is to the static LimitedSeekRange helpers, which map between
     * player positions and the positions shown on the bar.
     */
    private LimitedSeekRange limitedSeekRange;

    /**
     * Each shorter constructor chains to the four-argument one with null or zero defaults.
     */
    public DicePlayerControlView(Context context) {
        this(context, null);
    }

    public DicePlayerControlView(Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DicePlayerControlView(
            Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    /**
     * Sets defaults, inflates the layout into this view, then looks up and wires every child; all
     * lookups depend on the inflate happening first.
     */
    public DicePlayerControlView(
            final Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr,
            @Nullable AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);

        rewindMs = DEFAULT_REWIND_MS;
        fastForwardMs = DEFAULT_FAST_FORWARD_MS;
        showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
        // No auto-hide is pending until hideAfterTimeout first runs.
        hideAtMs = C.TIME_UNSET;
        window = new Timeline.Window();
        period = new Timeline.Period();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        // Empty marker arrays let updateTimeline grow and copy them without null checks.
        adGroupTimesMs = new long[0];
        areAdGroupsPlayed = new boolean[0];
        extraAdGroupTimesMs = new long[0];
        extraAdGroupsPlayed = new boolean[0];
        componentListener = new ComponentListener();

        isLiveWithDvr = false;

        // Inflating with this view as root adds the layout's children directly to this
        // FrameLayout, so findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.dce_playback_control_view, this);
        // The view itself takes focus only when no descendant wants it, so key focus lands on the
        // buttons, with the play button requested explicitly.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        durationView = findViewById(R.id.dce_duration);
        // durationView and liveView are optional in the layout; when present, taps go to
        // ComponentListener.onClick, which toggles the remaining-time display or jumps to the live
        // edge.
        if (durationView != null) {
            durationView.setClickable(true);
            durationView.setOnClickListener(componentListener);
        }

        positionView = findViewById(R.id.dce_position);
        previewImageView = findViewById(R.id.dce_preview_image);
        timeBar = findViewById(R.id.dce_progress);
        liveView = findViewById(R.id.dce_live_view);
        if (liveView != null) {
            liveView.setClickable(true);
            liveView.setOnClickListener(componentListener);
        }

        zoomButton = findViewById(R.id.dce_zoom_btn);
        // The zoom, favourites, stats and tvx buttons are used without null checks, so the layout
        // has to contain them.
        zoomButton.setOnClickListener(componentListener);
        fullscreenButton = findViewById(R.id.dce_fullscreen_btn);
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(componentListener);
        }

        // Scrub start, move and stop on the bar go to ComponentListener, which drives the position
        // label, preview image and the final seek.
        if (timeBar != null) {
            timeBar.addListener(componentListener);
        }
        topBarContainer = findViewById(R.id.dce_player_top_controls);
        controlsContainer = findViewById(R.id.dce_player_main_controls);
        bottomBarContainer = findViewById(R.id.dce_bottom_bar);

        playButton = findViewById(R.id.dce_play_pause);
        if (playButton != null) {
            playButton.setOnClickListener(componentListener);
        }
        playButtonLabel = findViewById(R.id.dce_play_pause_label);
        rewindButton = findViewById(R.id.dce_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(componentListener);
        }
        fastForwardButton = findViewById(R.id.dce_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(componentListener);
        }
        backButton = findViewById(R.id.dce_close);
        if (backButton != null) {
            // The back button is a pure pass-through; the view keeps no state for it.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (controlsListener != null) {
                        controlsListener.onBackClicked();
                    }
                }
            });
        }
        titleView = findViewById(R.id.dce_title);
        chromecastButton = findViewById(R.id.dce_chromecast);
        settingsButton = findViewById(R.id.dce_settings);
        if (settingsButton != null) {
            // handleShowOverlay runs before the dialog is built, so the controls hide and stay
            // hidden; the dialog's dismiss listener brings them back.
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleShowOverlay();
                    createSettingsDialog();
                }
            });
        }
        infoButton = findViewById(R.id.dce_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleShowOverlay();
                    // External info is handed to the listener, and nothing here clears
                    // isDialogShown in that branch; only setIsOverlayShown(false) or a dialog
                    // dismiss reopens the controls.
                    if (videoInfo != null && videoInfo.isExternal()) {
                        if (controlsListener != null) {
                            controlsListener.onInfoButtonClicked();
                        }
                    } else {
                        createInfoDialog(null);
                    }
                }
            });
        }

        favouritesButton = findViewById(R.id.dce_favourite);
        favouritesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is redrawn from the current isFav, which changes through
                // setIsFavourite, and the auto-hide timer restarts.
                controlsListener.onFavButtonClicked();
                updateFavButton();
                hideAfterTimeout();
            }
        });

        statsButton = findViewById(R.id.dce_stats);
        statsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateAll runs before hide because the update methods skip their work once the
                // view is no longer visible.
                controlsListener.onStatsButtonClicked();
                updateAll();
                hide();
            }
        });

        // Tells the listener first, then asks the TVX manager singleton to show its overlay;
        // areOverlaysShown then reports it, which suppresses auto-hide.
        OnClickListener tvxClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsListener.onTvxButtonClicked();
                DiceTvxManager.getInstance().showOverlay();
            }
        };
        tvxButton = findViewById(R.id.dce_tvx_button);
        tvxButton.setOnClickListener(tvxClickListener);


        // buttonsConfig is still null during construction, so this yields GONE; updateStatsButton
        // sets the real visibility once a config arrives.
        boolean hideStatsButton = buttonsConfig == null ||
                !buttonsConfig.isStatsEnabled() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        statsButton.setVisibility(hideStatsButton ? GONE : VISIBLE);

        errorWidget = findViewById(R.id.dce_player_error_controls);

        playlistOverlay = findViewById(R.id.dce_player_playlist_overlay);
        playListBottomSheet = findViewById(R.id.dce_player_playlist_container);
        playList = findViewById(R.id.dce_player_playlist);

        annotationsWidget = findViewById(R.id.dce_annotations_widget);
        // Annotation positions are in seconds, matching the duration in seconds passed to
        // setAnnotations, so a selection at 90 seeks to 90000 ms.
        annotationsWidget.setAnnotationsListener(new DceAnnotationsWidget.Listener() {
            @Override
            public void onAnnotationSelected(long seekToPosition) {
                seekTo(seekToPosition * 1000);
                show();

            }

            @Override
            public void onAnnotationShown() {
                updateAll();
                show();
            }

            @Override
            public void onAnnotationHidden() {
                updateAll();
                show();
            }
        });

        resumeWidget = findViewById(R.id.dce_player_controls_resume);
        // The resume and restart choices defer to resumeListener when one is set, otherwise seek
        // directly; both then start playback, clear the overlays and refresh.
        resumeWidget.setListener(new DceResumeOverlay.Listener() {
            @Override
            public void onResume(final long positionMs) {
                if (resumeListener != null) {
                    resumeListener.onResume(positionMs);
                } else {
                    seekTo(positionMs);
                }
                // player is dereferenced here, so the resume overlay is only meant to be active
                // after setPlayer.
                player.setPlayWhenReady(true);
                showDefault();
                updateAll();
            }

            @Override
            public void onRestart() {
                if (resumeListener != null) {
                    resumeListener.onRestart();
                } else {
                    seekTo(0);
                }
                player.setPlayWhenReady(true);
                showDefault();
                updateAll();
            }
        });

        upNextWidget = findViewById(R.id.dce_player_controls_up_next);

        // BottomSheetBehavior.from needs the container's layout params to carry a
        // BottomSheetBehavior, as when it is a child of a CoordinatorLayout with that behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(playListBottomSheet);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        // Starts the playlist widget with no data; updatePlaylist only runs when the widget
        // reports data.
        setPlayList(null, null);
    }


    /**
     * The flag is set before hide() so any show() triggered while the overlay is up returns early.
     */
    private void handleShowOverlay() {
        isDialogShown = true;
        hide();
    }

    /**
     * The flag must be cleared first, since show() returns immediately while it is set.
     */
    private void handleDismissOverlay() {
        isDialogShown = false;
        show();
    }

    /**
     * Builds a fresh settings dialog. When one already exists, as after a configuration change,
     * its listeners are detached before dismissing so its dismiss callback neither nulls the new
     * field nor reopens the controls. Its saved state is then restored into the replacement.
     */
    private void createSettingsDialog() {
        Bundle savedInstance = null;
        if (settingsDialog != null) {
            settingsDialog.setOnDismissListener(null);
            settingsDialog.setOnShowListener(null);
            savedInstance = settingsDialog.onSaveInstanceState();
            settingsDialog.dismiss();
        }
        // The fullscreen style is chosen from the view's own isFullScreen at build time, which is
        // why a configuration change rebuilds the dialog.
        settingsDialog = new DicePlayerSettingsDialog(getContext(), isFullScreen ? R.style.DicePlayerSettingsDialog_Fullscreen : R.style.DicePlayerSettingsDialog);
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the field before reopening the controls, so createSettingsDialog later
                // sees no dialog to replace.
                if (settingsDialog != null) {
                    settingsDialog.setOnShowListener(null);
                    settingsDialog = null;
                    handleDismissOverlay();
                }
            }
        });

        settingsDialog.setModel(settingsModel);
        // The annotations switch is offered only when the widget actually holds annotations.
        settingsDialog.setAnnotationsAvailable(annotationsWidget.hasAnnotations());

        // Immersive setup applies when either the hosting activity or this view reports full
        // screen.
        if (Utils.isActivityInFullScreen(getActivity()) || isFullScreen) {
            Utils.setupImmersiveDialog(settingsDialog, getContext());
        }

        if (savedInstance != null) {
            settingsDialog.onRestoreInstanceState(savedInstance);
        }

        settingsDialog.show();
    }


    /**
     * Walks the ContextWrapper chain until it finds an Activity; returns null when the context
     * chain holds none.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


    /**
     * Replaces any open info dialog with one built from the current videoInfo. With saved state
     * the new dialog goes through onRestoreInstanceState instead of show(); without it, it is
     * shown directly.
     */
    private void createInfoDialog(final Bundle savedInstanceState) {
        if (infoDialog != null) {
            infoDialog.setOnDismissListener(null);
            infoDialog.setOnShowListener(null);
            infoDialog.dismiss();
        }
        infoDialog = new DicePlayerInfoDialog(getContext(), isFullScreen ? R.style.DicePlayerSettingsDialog_Fullscreen : R.style.DicePlayerSettingsDialog);
        infoDialog.setData(videoInfo);
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing infoDialog tells onConfigurationChanged that no info dialog needs
                // rebuilding.
                infoDialog.setOnShowListener(null);
                infoDialog = null;
                handleDismissOverlay();
            }
        });
        if (Utils.isActivityInFullScreen(getActivity()) || isFullScreen) {
            Utils.setupImmersiveDialog(infoDialog, getContext());
        }

        if (savedInstanceState != null) {
            infoDialog.onRestoreInstanceState(savedInstanceState);
        } else {
            infoDialog.show();
        }
    }


    /**
     * Returns the player currently being controlled by this view, or null if no player is set.
     */
    @Nullable
    public Player getPlayer() {
        return player;
    }

    /**
     * Sets the {@link ExoPlayer} to control.
     *
     * @param player              The player to control.
     */
    public void setPlayer(@Nullable ExoPlayer player, DefaultTrackSelector trackSelector) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        settingsModel = new DcePlayerModel(player, trackSelector, new DcePlayerModel.Settings() {
            @Override
            public boolean areAnnotationsEnabled() {
                return areAnnotationsEnabled;
            }

            @Override
            public boolean isLive() {
                return isLive;
            }

            @Override
            public void enableAnnotations(boolean enabled) {
                // The new flag is stored here, and the listener is told about the switch when one
                // is set.
                areAnnotationsEnabled = enabled;
                if (controlsListener != null) {
                    controlsListener.onAnnotationsSwitchClicked(enabled);
                }
            }
        });

        if (player != null) {
            player.addListener(componentListener);
        }
        updateAll();
    }

    /**
     * Sets extra ad cue points to show on the time bar.
     *
     * @param extraAdGroupTimesMs An array of extra ad cue points in milliseconds
     * @param extraPlayedAdGroups Whether each extra ad group has been played.
     */
    public void setExtraAdGroupMarkers(
            final long[] extraAdGroupTimesMs, final boolean[] extraPlayedAdGroups) {
        // A null times array resets both arrays to empty. Otherwise the played array must be
        // non-null and of the same length, or the Assertions calls throw. The arrays are kept as
        // given, not copied.
        if (extraAdGroupTimesMs == null) {
            this.extraAdGroupTimesMs = new long[0];
            this.extraAdGroupsPlayed = new boolean[0];
        } else {
            boolean[] extraPlayedAdGroupsChecked = Assertions.checkNotNull(extraPlayedAdGroups);
            Assertions.checkArgument(extraAdGroupTimesMs.length == extraPlayedAdGroupsChecked.length);
            this.extraAdGroupTimesMs = extraAdGroupTimesMs;
            this.extraAdGroupsPlayed = extraPlayedAdGroupsChecked;
        }
        // updateTimeline merges these markers after the timeline's own and pushes them to the bar.
        updateTimeline();
    }

    /**
     * Sets the range that seeking and the shown progress are limited to.
     */
    public void setLimitedSeekRange(@Nullable final LimitedSeekRange limitedSeekRange) {
        // The live flag is recomputed only when a range was or is set; switching between two null
        // ranges leaves whatever setLive last chose.
        boolean updateIsLive = this.limitedSeekRange != null || limitedSeekRange != null;
        this.limitedSeekRange = limitedSeekRange;
        if (updateIsLive) {
            setLive(!isUseAsVod(limitedSeekRange));
        }
        // Redraws the progress at once, because the same player position now maps to a different
        // bar position.
        updateProgress();
    }

    /**
     * Returns the duration for which the video is rewound when the rewind button is clicked, in
     * milliseconds.
     */
    public int getRewindMs() {
        return rewindMs;
    }

    /**
     * Sets the duration for which the video is rewound when the rewind button is clicked, in
     * milliseconds.
     *
     * @param rewindMs The duration, in milliseconds.
     */
    public void setRewindIncrementMs(int rewindMs) {
        // updateNavigation re-evaluates the button: a non-positive increment disables it and dims
        // it to 30% alpha.
        this.rewindMs = rewindMs;
        updateNavigation();
    }

    /**
     * Returns the duration for which the video is fast forwarded when the fast forward button is
     * clicked, in milliseconds.
     */
    public int getFastForwardMs() {
        return fastForwardMs;
    }

    /**
     * Sets the duration for which the video is fast forwarded when the fast forward button is
     * clicked, in milliseconds.
     *
     * @param fastForwardMs The duration, in milliseconds.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        // As with rewind, a non-positive increment disables and dims the fast-forward button.
        this.fastForwardMs = fastForwardMs;
        updateNavigation();
    }


    /**
     * Returns the playback controls timeout. The playback controls are automatically hidden after
     * this duration of time has elapsed without user input.
     *
     * @return The duration in milliseconds. A non-positive value indicates that the controls will
     * remain visible indefinitely.
     */
    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * Sets the playback controls timeout. The playback controls are automatically hidden after this
     * duration of time has elapsed without user input.
     *
     * @param showTimeoutMs The duration in milliseconds. A non-positive value will cause the controls
     *                      to remain visible indefinitely.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        // A new timeout only takes effect immediately when the controls are visible; otherwise the
        // next show() picks it up.
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            // Reset the timeout.
            hideAfterTimeout();
        }
    }


    // Publicly accessible methods.

    /**
     * Shows the playback controls. If {@link #getShowTimeoutMs()} is positive then the controls will
     * be automatically hidden after this duration of time has elapsed without user input.
     */
    public void show() {
        // In picture-in-picture or while a dialog is open, nothing happens. On the first show the
        // view is made visible before updateAll, because the update methods skip their work while
        // invisible, and focus goes to the play button for key navigation.
        boolean isPip = PictureInPictureController.getInstance().isInPictureInPictureMode();
        if (isDialogShown || isPip) {
            return;
        }

        if (!isVisible()) {
            setVisibility(VISIBLE);
            updateAll();
            requestPlayPauseFocus();
        }
        // Call hideAfterTimeout even if already visible to reset the timeout.
        hideAfterTimeout();
    }

    /**
     * Hides the controller.
     */
    public void hide() {
        // Collapses the playlist sheet, stops the progress refresh and any pending hide, and
        // clears hideAtMs so a later reattach does not schedule a hide.
        if (isVisible()) {

            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            setVisibility(GONE);
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = C.TIME_UNSET;
        }
    }

    /**
     * Returns whether the controller is currently visible.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * A half-expanded sheet also counts as visible.
     */
    public boolean isPlayListVisible() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
    }

    /**
     * Annotations count as visible only in full screen with a selected entry; a selection index of
     * zero or more means one is selected.
     */
    public boolean isAnnotationVisible() {
        return isFullScreen && isAnnotationSelected();
    }

    public boolean isAnnotationSelected() {
        return annotationsWidget.getSelectedAnnotation() >= 0;
    }

    /**
     * Always cancels the pending hide first. Controls then stay up with no timer while an
     * annotation is shown, an overlay is active or an error is set. hideAtMs is recorded even when
     * detached, so onAttachedToWindow can post the remainder: a 2000 ms timeout at uptime 10000
     * gives 12000, and a reattach at 11500 posts a 500 ms delay.
     */
    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (isAnnotationVisible() || areOverlaysShown() || error != null) {
            return;
        }
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (isAttachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = C.TIME_UNSET;
        }
    }

    private void updateAll() {
        // The main controls go when an error, overlay, next-item loading or visible annotation is
        // present, and also while scrubbing with a preview loader, so the preview image replaces
        // them.
        controlsContainer.setVisibility((error != null || areOverlaysShown() || isLoadingNext || isAnnotationVisible()) ? GONE : previewLoader != null && scrubbing ? GONE : VISIBLE);
        // The bottom bar, holding the time bar and duration, goes during up-next, errors and
        // next-item loading.
        bottomBarContainer.setVisibility((upNextWidget.isActive() || error != null || isLoadingNext) ? GONE : VISIBLE);
        updatePlayPauseButton();
        updateUpNext();
        updateNavigation();
        // updateTimeline also calls updateProgress, so position text and bar refresh here too.
        updateTimeline();
        updateError(error);
        updateResumeButtons();
        updateZoomButton();
        updateFullScreenButton();
        updateAnnotations();
        updateTitle();
        updateChromecastButton();
        updateInfoButton();
        updateFavButton();
        updateSettingsButton();
        updateStatsButton();
        updateTvxButton();
        updateBackButton();
    }

    /**
     * The annotations widget shows only when every condition holds: annotations enabled, full
     * screen, no preview scrub, no error, no up-next or resume overlay, not loading and stats
     * closed.
     */
    private void updateAnnotations() {
        annotationsWidget.setVisibility((!areAnnotationsEnabled || !isFullScreen || previewLoader != null && scrubbing || error != null || upNextWidget.isActive() || resumeWidget.isActive() || isLoadingNext || isStatsOpen) ? GONE : VISIBLE);
    }

    /**
     * Not part of updateAll; setIsFullScreen and setPlayList call it. When the sheet is hidden the
     * bottom bar margins reset to zero. Otherwise the bottom margin equals the offset dimension:
     * with 48dp at density 2, getDimension gives 96 px, dividing by density gives 48, and
     * setViewMargins converts that back to 96 px.
     */
    private void updatePlaylist() {
        playList.hideTitle();
        playlistOverlay.setVisibility(View.INVISIBLE);

        boolean hidePlaylistWidget = !playList.hasData() || !isFullScreen || upNextWidget.isActive() || isStatsOpen;
        if (hidePlaylistWidget) {
            setViewMargins(getContext(), bottomBarContainer.getLayoutParams(), 0, 0, 0, 0, bottomBarContainer);
            playListBottomSheet.setVisibility(View.GONE);
        } else {
            setViewMargins(getContext(), bottomBarContainer.getLayoutParams(), 0, 0, 0, getResources().getDimension(R.dimen.dce_playlist_bottom_bar_offset) / getResources().getDisplayMetrics().density, bottomBarContainer);
            // The sheet always restarts collapsed, with its title and dim overlay reset above.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            playListBottomSheet.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Zoom needs a config that enables it, full screen and closed stats; with no config the button
     * stays hidden.
     */
    private void updateZoomButton() {
        zoomButton.setImageResource(isZoomed ? R.drawable.ic_zoom_out : R.drawable.ic_zoom_in);
        boolean forceShowZoomButton = buttonsConfig != null && isFullScreen && buttonsConfig.isZoomEnabled() && !isStatsOpen;
        zoomButton.setVisibility(forceShowZoomButton ? VISIBLE : GONE);
    }

    /**
     * Unlike zoom, a missing config allows the fullscreen button; only closed stats is required
     * besides.
     */
    private void updateFullScreenButton() {
        fullscreenButton.setImageResource(isFullScreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen_on);
        boolean forceShowFullScreenButton = (buttonsConfig == null || buttonsConfig.isFullScreenEnabled()) && !isStatsOpen;
        fullscreenButton.setVisibility(forceShowFullScreenButton ? VISIBLE : GONE);
    }

    /**
     * The info button needs video info and a config enabling it, plus full screen, no up-next and
     * closed stats. Only for external info is the icon replaced, with statIconRes.
     */
    private void updateInfoButton() {
        boolean showInfoButton = videoInfo != null && buttonsConfig != null && buttonsConfig.isInfoEnabled();
        showInfoButton = showInfoButton && isFullScreen && !upNextWidget.isActive() && !isStatsOpen;
        infoButton.setVisibility(showInfoButton ? VISIBLE : GONE);
        if (showInfoButton && videoInfo.isExternal()) {
            infoButton.setImageResource(statIconRes);
        }
    }

    /**
     * The icon always reflects isFav, even while the button is hidden.
     */
    private void updateFavButton() {
        favouritesButton.setImageResource(isFav ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
        boolean showFavouriteButton = buttonsConfig != null && buttonsConfig.isFavouriteEnabled();
        showFavouriteButton = showFavouriteButton && !upNextWidget.isActive() && !isStatsOpen;
        favouritesButton.setVisibility(showFavouriteButton ? VISIBLE : GONE);
    }

    /**
     * Settings shows only when there is something to set, a customizable model or annotations, the
     * config allows it (a missing config counts as allowed), and neither up-next nor stats is
     * showing.
     */
    private void updateSettingsButton() {
        boolean showSettingsButton = (settingsModel != null && settingsModel.customizable()) || (annotationsWidget != null && annotationsWidget.hasAnnotations());
        showSettingsButton = (buttonsConfig == null || buttonsConfig.isSettingsEnabled()) && showSettingsButton;
        showSettingsButton = !upNextWidget.isActive() && !isStatsOpen && showSettingsButton;
        settingsButton.setVisibility(showSettingsButton ? VISIBLE : GONE);
    }

    /**
     * isStatsOpen is not part of the test, so the button stays available to close stats; it shows
     * only in landscape with an enabling config and no up-next. Visibility is applied through a
     * post, so it takes effect after the current pass and after earlier posted work.
     */
    private void updateStatsButton() {
        statsButton.setImageResource(isStatsOpen ? R.drawable.ic_stats_max : R.drawable.ic_stats_min);
        boolean shouldBeThere = buttonsConfig != null
                && buttonsConfig.isStatsEnabled()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !upNextWidget.isActive();

        statsButton.post(() -> statsButton.setVisibility(shouldBeThere ? VISIBLE : GONE));
    }

    /**
     * Needs TVX enabled on the manager singleton, full screen and no resume overlay.
     */
    private void updateTvxButton() {
        tvxButton.setImageResource(R.drawable.ic_statistics);
        boolean shouldBeThere = DiceTvxManager.getInstance().isTvxEnabled();
        shouldBeThere = shouldBeThere && isFullScreen && !resumeWidget.isActive();
        tvxButton.setVisibility(shouldBeThere ? VISIBLE : GONE);
    }

    /**
     * The up-next widget follows its own active state, hidden while stats are open.
     */
    private void updateUpNext() {
        boolean showUpNextWidget = upNextWidget.isActive() && !isStatsOpen;
        upNextWidget.setVisibility(showUpNextWidget ? VISIBLE : GONE);
    }

    /**
     * Skipped while hidden or detached; show() and onAttachedToWindow redo it. Focus is checked
     * before the state change so a focused play button can keep focus if the change takes it away.
     * The resume label appears only at the end of seekable content, VOD or live with DVR.
     */
    private void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        boolean isPlaying = isPlaying();
        boolean isPlaybackEnded = isPlaybackEnded();
        boolean showButtonLabel = isPlaybackEnded && !isStatsOpen && (!isLive || isLiveWithDvr);

        boolean requestPlayPauseFocus = isPlaying && playButton.isFocused();

        // Playing wins over ended, and anything else shows as paused, including idle.
        playButton.setState(isPlaying ? DcePlayWidget.STATE.PLAYING : isPlaybackEnded ? DcePlayWidget.STATE.ENDED : DcePlayWidget.STATE.PAUSED);
        playButtonLabel.setVisibility(showButtonLabel ? VISIBLE : INVISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the centre
        // controls do not shift.
        playButton.setVisibility(isStatsOpen || (isLive && !isLiveWithDvr) ? INVISIBLE : VISIBLE);

        if (requestPlayPauseFocus) {
            requestPlayPauseFocus();
        }
    }

    /**
     * For live streams the fast-forward button becomes a go-live button, matching fastForward
     * jumping to the default position.
     */
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        if (liveView != null) {
            liveView.setVisibility((isLive && !isStatsOpen) ? VISIBLE : GONE);
        }
        if (isLive) {
            fastForwardButton.setImageResource(R.drawable.ic_go_live);
        } else {
            fastForwardButton.setImageResource(R.drawable.ic_forward);
        }

        // setButtonEnabled forces VISIBLE, so the visibility decisions that follow must run after
        // it to have effect.
        setButtonEnabled(fastForwardMs > 0, fastForwardButton);
        setButtonEnabled(rewindMs > 0, rewindButton);

        boolean isPlaybackEnded = isPlaybackEnded();
        // Seek buttons are hidden at the end of playback, with stats open, and on live streams
        // without DVR.
        fastForwardButton.setVisibility(!isPlaybackEnded && !isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : INVISIBLE);
        rewindButton.setVisibility(!isPlaybackEnded && !isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : INVISIBLE);

        if (timeBar != null) {
            // durationView's visibility is handled only inside the timeBar check, so a layout
            // without a time bar leaves it untouched.
            timeBar.setVisibility(!isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : GONE);
            durationView.setVisibility(!isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : GONE);
        }
    }

    private void updateTitle() {
        titleView.setVisibility(isFullScreen && !upNextWidget.isActive() && !isStatsOpen ? VISIBLE : GONE);
    }

    /**
     * Cast is treated as available when the cast_id string resource is non-empty.
     */
    private void updateChromecastButton() {
        boolean isCastAvailable = !TextUtils.isEmpty(getResources().getString(R.string.cast_id));
        chromecastButton.setVisibility((isCastAvailable && !isStatsOpen) ? VISIBLE : GONE);
    }

    /**
     * Builds the marker list and window offset. In single-window mode only the current window is
     * walked; in multi-window mode every window is, and each window's start is the summed duration
     * of the ones before it. Example: windows of 60 s and 30 s, with the current index 1, give
     * currentWindowOffset 60000 ms.
     */
    private void updateTimeline() {
        if (player == null) {
            return;
        }

        multiWindowTimeBar =
                showMultiWindowTimeBar
                        && canShowMultiWindowTimeBar(player.getCurrentTimeline(), window);
        currentWindowOffset = 0;
        long durationUs = 0;
        int adGroupCount = 0;
        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int currentWindowIndex = player.getCurrentMediaItemIndex();
            int firstWindowIndex = multiWindowTimeBar ? 0 : currentWindowIndex;
            int lastWindowIndex =
                    multiWindowTimeBar ? timeline.getWindowCount() - 1 : currentWindowIndex;
            for (int i = firstWindowIndex; i <= lastWindowIndex; i++) {
                if (i == currentWindowIndex) {
                    currentWindowOffset = Util.usToMs(durationUs);
                }
                timeline.getWindow(i, window);
                // A window of unknown duration ends the walk; canShowMultiWindowTimeBar rules such
                // windows out in multi-window mode, hence the assertion.
                if (window.durationUs == C.TIME_UNSET) {
                    Assertions.checkState(!multiWindowTimeBar);
                    break;
                }
                for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
                    timeline.getPeriod(j, period);
                    int periodAdGroupCount = period.getAdGroupCount();
                    for (int adGroupIndex = 0; adGroupIndex < periodAdGroupCount; adGroupIndex++) {
                        long adGroupTimeInPeriodUs = period.getAdGroupTimeUs(adGroupIndex);
                        // A postroll is placed at the period's end; with no known period duration
                        // it gets no marker.
                        if (adGroupTimeInPeriodUs == C.TIME_END_OF_SOURCE) {
                            if (period.durationUs == C.TIME_UNSET) {
                                // Don't show ad markers for postrolls in periods with unknown duration.
                                continue;
                            }
                            adGroupTimeInPeriodUs = period.durationUs;
                        }
                        // Converts from period time to window time; markers falling before the
                        // window start, as negative values, are dropped.
                        long adGroupTimeInWindowUs = adGroupTimeInPeriodUs + period.getPositionInWindowUs();
                        if (adGroupTimeInWindowUs >= 0) {
                            if (adGroupCount == adGroupTimesMs.length) {
                                // Capacity doubles as 0, 1, 2, 4 and so on, so repeated refreshes
                                // rarely reallocate.
                                int newLength = adGroupTimesMs.length == 0 ? 1 : adGroupTimesMs.length * 2;
                                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                                areAdGroupsPlayed = Arrays.copyOf(areAdGroupsPlayed, newLength);
                            }
                            // Adds the preceding windows' duration, so with a 60 s first window,
                            // an ad at 10 s into the second window lands at 70000 ms.
                            adGroupTimesMs[adGroupCount] = Util.usToMs(durationUs + adGroupTimeInWindowUs);
                            areAdGroupsPlayed[adGroupCount] = period.hasPlayedAdGroup(adGroupIndex);
                            adGroupCount++;
                        }
                    }
                }
                durationUs += window.durationUs;
            }
        }
        // This local value shadows the field; the field keeps the last live duration, so the DVR
        // decision changes only when the live window length changes.
        long durationMs = Util.usToMs(durationUs);

        if (isLive && durationMs != this.durationMs) {
            this.durationMs = durationMs;
            // With MIN_LENGTH_OF_DVR_MS at 120000, a 300000 ms live window enables DVR and a 90000
            // ms one does not.
            isLiveWithDvr = this.durationMs > MIN_LENGTH_OF_DVR_MS;
        }

        if (timeBar != null) {
            int extraAdGroupCount = extraAdGroupTimesMs.length;
            int totalAdGroupCount = adGroupCount + extraAdGroupCount;
            // Grows the arrays to exactly the total when needed: 3 timeline markers plus 2 extra
            // give 5, with the extras copied into slots 3 and 4.
            if (totalAdGroupCount > adGroupTimesMs.length) {
                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, totalAdGroupCount);
                areAdGroupsPlayed = Arrays.copyOf(areAdGroupsPlayed, totalAdGroupCount);
            }
            System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, adGroupCount, extraAdGroupCount);
            System.arraycopy(extraAdGroupsPlayed, 0, areAdGroupsPlayed, adGroupCount, extraAdGroupCount);
            timeBar.setAdGroupTimesMs(adGroupTimesMs, areAdGroupsPlayed, totalAdGroupCount);

            // Brighten Ad markers.
            timeBar.setAdMarkerColor(Color.WHITE);
            // Played ad markers are drawn transparent, so only unplayed ones are visible.
            timeBar.setPlayedAdMarkerColor(Color.TRANSPARENT);
        }
        updateProgress();
    }

    /**
     * Skipped while hidden or detached. Positions get the window offset, then pass through the
     * limited range helpers, which may shift them and shorten the duration.
     */
    private void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        long duration = 0;
        long position = 0;
        long bufferedPosition = 0;
        if (player != null) {

            position = currentWindowOffset + player.getCurrentPosition();
            duration = player.getDuration();
            bufferedPosition = currentWindowOffset + player.getBufferedPosition();

            position = adjustPosition(position, limitedSeekRange).getPositionMs();
            duration = adjustDuration(duration, limitedSeekRange);
            bufferedPosition = adjustPosition(bufferedPosition, limitedSeekRange).getPositionMs();
        }
        if (durationView != null) {
            if (!isLive) {
                if (isShowRemaining) {
                    // The remaining-time display subtracts on the adjusted values: duration 600000
                    // and position 150000 show as minus 07:30.
                    durationView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - position)));
                } else {
                    durationView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
                }

            } else {
                durationView.setText("");
            }
        }
        if (liveView != null && !scrubbing && isLive) {
            // More than 25 s behind the end of the window switches the badge to its not-live
            // background: duration 3600000 and position 3570000 leave 30000 behind, so the stream
            // shows as not live.
            if (duration - position > LIVE_BUFFER_MILLISECONDS) {
                liveView.setBackgroundResource(R.drawable.bg_live_false);
            } else {
                liveView.setBackgroundResource(R.drawable.bg_live);
            }
        }
        if (timeBar != null) {
            timeBar.setPosition(position);
            timeBar.setDuration(duration);
            timeBar.setBufferedPosition(bufferedPosition);
        }

        // Cancel any pending updates and schedule a new one if necessary.
        removeCallbacks(updateProgressAction);
        // A missing player reports IDLE here, so no refresh is scheduled and player is not
        // dereferenced below. Paused or buffering states refresh once a second.
        int playbackState = getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs = 1000;
            if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                float playbackSpeed = player.getPlaybackParameters().speed;
                if (playbackSpeed <= 0.1f) {
                    delayMs = 1000;
                } else if (playbackSpeed <= 5f) {
                    // Aligns refreshes to media-time ticks. At speed 1 the period is 1000 ms, and
                    // position 12300 waits 700. At 12900 the 100 ms wait is under a fifth of the
                    // period, so it becomes 1100, which avoids a near-immediate repost. At speed
                    // 0.5 the period is 500.
                    long mediaTimeUpdatePeriodMs = 1000 / Math.max(1, Math.round(1 / playbackSpeed));
                    long mediaTimeDelayMs = mediaTimeUpdatePeriodMs - (position % mediaTimeUpdatePeriodMs);
                    if (mediaTimeDelayMs < (mediaTimeUpdatePeriodMs / 5)) {
                        mediaTimeDelayMs += mediaTimeUpdatePeriodMs;
                    }
                    // Media delay becomes wall-clock delay by dividing by speed: at speed 2, with
                    // a period of 1000 and position 12300, the wait is 700 / 2 = 350 ms.
                    delayMs = playbackSpeed == 1 ? mediaTimeDelayMs : (long) (mediaTimeDelayMs / playbackSpeed);
                } else {
                    // Above 5x, a fixed 200 ms refresh is used.
                    delayMs = 200;
                }
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    private void updateError(PlayerError error) {
        // The widget always gets a retry listener; with no error it gets null texts and is hidden.
        errorWidget.setVisibility(error == null ? GONE : VISIBLE);
        errorWidget.setError(error != null ? error.message : null,
                error != null ? error.description : null,
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The retry passes the current player position, 0 before any player is set.
                        long position = player != null ? player.getCurrentPosition() : 0;
                        if (controlsListener != null) {
                            controlsListener.onRetryClicked(position);
                        }
                    }
                });
    }

    private void updateResumeButtons() {
        // Resume shows only while its widget is active, with no error and stats closed.
        resumeWidget.setVisibility((error != null || resumeWidget == null || !resumeWidget.isActive() || isStatsOpen) ? GONE : VISIBLE);
    }

    /**
     * canMinimise picks the down-arrow icon instead of close; visibility needs a config enabling
     * back and closed stats.
     */
    private void updateBackButton() {
        boolean showBackButton = buttonsConfig != null && buttonsConfig.isBackEnabled() && !isStatsOpen;
        backButton.setImageResource(canMinimise ? R.drawable.ic_down : R.drawable.ic_close);
        backButton.setVisibility(showBackButton ? VISIBLE : GONE);
    }

    private void requestPlayPauseFocus() {
        if (playButton != null) {
            playButton.requestFocus();
        }
    }

    /**
     * A disabled button stays visible but dimmed to 30% opacity; callers that want it hidden set
     * visibility afterwards.
     */
    private void setButtonEnabled(boolean enabled, View view) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.3f);
        view.setVisibility(VISIBLE);
    }

    /**
     * Callers have already checked that a player exists. The target is clamped at 0: at position
     * 20000 with a 30000 increment it seeks to 0.
     */
    private void rewind() {
        if (rewindMs <= 0) {
            return;
        }
        seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0));
    }

    /**
     * For live streams the button means go live, so it jumps to the default position whatever the
     * increment. For VOD the target is clamped to a known duration: 590000 plus 30000 against a
     * duration of 600000 seeks to 600000.
     */
    private void fastForward() {

        if (isLive && player != null) {
            player.seekToDefaultPosition();
            return;
        }

        if (fastForwardMs <= 0) {
            return;
        }
        long durationMs = player.getDuration();
        long seekPositionMs = player.getCurrentPosition() + fastForwardMs;
        if (durationMs != C.TIME_UNSET) {
            seekPositionMs = Math.min(seekPositionMs, durationMs);
        }
        seekTo(seekPositionMs);
    }

    /**
     * Seeks within the current media item through dispatchSeekTo.
     */
    private void seekTo(long positionMs) {
        if (!dispatchSeekTo(positionMs)) {
            updateProgress();
        }
    }

    private void seekToDefaultPosition() {
        // C.TIME_UNSET as the position makes ExoPlayer seek to the item's default position, the
        // live edge for live streams.
        dispatchSeekTo(C.TIME_UNSET);
    }

    /**
     * The seek always targets the current media item index, so it never changes item.
     */
    private boolean dispatchSeekTo(long positionMs) {
        player.seekTo(player.getCurrentMediaItemIndex(), positionMs);
        return true;
    }


    /**
     * Pads the top and bottom bars away from a single display cutout on Android P and later;
     * several cutouts are left as they are. A cutout whose rect starts at y 0 counts as a top
     * hole, and one ending at the screen height counts as a bottom hole.
     */
    private void handlePunchHoleOverlap() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        DisplayCutout cutout = getRootWindowInsets().getDisplayCutout();
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return;
        }

        if (cutout.getBoundingRects().size() > 1) {
            // Multiple cutouts are left as they are.
        } else {
            boolean isTopSideHole = cutout.getBoundingRects().get(0).top == 0;
            boolean isBottomSideHole = cutout.getBoundingRects().get(0).bottom == Utils.getScreenHeight();

            int topBarPaddingRight = Math.max(isTopSideHole ? cutout.getSafeInsetRight() : 0, 0);
            int topBarPaddingLeft = Math.max(isTopSideHole ? cutout.getSafeInsetLeft() : 0, 0);

            View topBar = findViewById(R.id.dce_top_bar);
            topBar.setPadding(topBarPaddingLeft, 0, topBarPaddingRight, 0);

            int playerControlsPadding = (int) getResources().getDimension(R.dimen.dce_player_controls_padding);
            // The bottom bar keeps at least the normal controls padding on the left, while the
            // right side may drop to zero: with no bottom hole it gets the controls padding left
            // and 0 right.
            int bottomBarPaddingLeft = Math.max(isBottomSideHole ? cutout.getSafeInsetLeft() : 0, playerControlsPadding);
            int bottomBarPaddingRight = Math.max(isBottomSideHole ? cutout.getSafeInsetRight() : 0, 0);
            View bottomBar = findViewById(R.id.dce_bottom_bar);
            bottomBar.setPadding(bottomBarPaddingLeft, 0, bottomBarPaddingRight, 0);

            // The watermark and watch-from widgets sit outside this view, so they are found from
            // the root view and told the same cutout geometry.
            View watermarkWidget = topBar.getRootView().findViewById(R.id.dce_watermark);
            if (watermarkWidget != null) {
                ((DceWatermarkWidget) watermarkWidget).handlePunchHoleOverlap(isTopSideHole, isBottomSideHole, cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
            }

            View watchFromButtonWidget = topBar.getRootView().findViewById(R.id.watch_from_button);
            if (watchFromButtonWidget != null) {
                ((DceWatchFromWidget) watchFromButtonWidget).handlePunchHoleOverlap(isTopSideHole, isBottomSideHole, cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
            }

        }
    }

    // View implementation.
    @Override
    public void onAttachedToWindow() {
        // Restores auto-hide across a detach: if the recorded hide time has passed the controls
        // hide at once, otherwise the remainder is posted. Without a pending hide a visible view
        // starts a fresh timeout. updateAll follows the flag change so the attach-guarded updates
        // run.
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        // Detaching removed the sheet callback; adding it again is a no-op on the first attach.
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        if (hideAtMs != C.TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        } else if (isVisible()) {
            hideAfterTimeout();
        }
        updateAll();

        // Registering as ComponentCallbacks routes configuration changes to
        // onConfigurationChanged; onDetachedFromWindow unregisters it.
        getContext().registerComponentCallbacks(this);

        // Cutout padding is recomputed whenever insets change, and once now for the current
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(this,
                (v, insets) -> {

                    handlePunchHoleOverlap();

                    return insets;
                });
        handlePunchHoleOverlap();
    }

    @Override
    public void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow: pending runnables, the sheet callback, component callbacks
        // and the insets listener are all removed, and the resume overlay is cleared.
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
        }
        resumeWidget.clearResume();
        getContext().unregisterComponentCallbacks(this);
        ViewCompat.setOnApplyWindowInsetsListener(this, null);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Media keys are tried before normal dispatch, so a handled one never reaches the
        // children.
        return dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Called to process media key events. Any {@link KeyEvent} can be passed but only media key
     * events will be handled.
     *
     * @param event A key event.
     * @return Whether the key event was handled.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // Consumes every handled media key, including key-up events and the next and previous
        // keys, which do nothing here, so none of them propagates further. Rewind and fast-forward
        // act on each key-down, repeats included, so holding the key keeps seeking. Play and pause
        // act only on the first press.
        int keyCode = event.getKeyCode();
        if (player == null || !isHandledMediaKey(keyCode)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                rewind();
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                fastForward();
            } else if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        player.setPlayWhenReady(!player.getPlayWhenReady());
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        player.setPlayWhenReady(true);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        player.setPlayWhenReady(false);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    default:
                        break;
                }
            }
        }
        return true;
    }


    /**
     * Uses the range-adjusted state, so a limited range that reports ended counts as not playing
     * even while the player itself plays.
     */
    private boolean isPlaying() {
        int playbackState = getPlaybackState();
        return playbackState != Player.STATE_ENDED
                && playbackState != Player.STATE_IDLE
                && player.getPlayWhenReady();
    }

    private boolean isPlaybackEnded() {
        return getPlaybackState() == Player.STATE_ENDED;
    }

    private int getPlaybackState() {
        // A missing player reads as IDLE, which lets callers avoid separate null checks before
        // reading play state.
        return player == null ? Player.STATE_IDLE : adjustPlaybackState(player.getPlaybackState(), limitedSeekRange);
    }


    /**
     * Returns whether it is possible to show a multi-window time bar.
     *
     * @param timeline The {@link Timeline}.
     * @param window   A scratch {@link Timeline.Window} instance.
     * @return Whether it is possible to show a multi-window time bar.
     */
    private static boolean canShowMultiWindowTimeBar(Timeline timeline,
                                                     Timeline.Window window) {
        // More than MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR windows, or any window of unknown
        // duration, rules out the multi-window bar.
        if (timeline.getWindowCount() > MAX_WINDOWS_FOR_MULTI_WINDOW_TIME_BAR) {
            return false;
        }
        int windowCount = timeline.getWindowCount();
        for (int i = 0; i < windowCount; i++) {
            if (timeline.getWindow(i, window).durationUs == C.TIME_UNSET) {
                return false;
            }
        }
        return true;
    }

    public void setStatIconInsteadOfCalendar(boolean statIconInsteadOfCalendar) {
        // Only changes which icon updateInfoButton uses next time; nothing is redrawn here.
        statIconRes = statIconInsteadOfCalendar ? R.drawable.ic_statistics_outline : R.drawable.ic_schedule;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setVideoInfo(VideoInformation videoInfo) {
        // The info button's visibility and icon depend on this value, hence the full refresh.
        this.videoInfo = videoInfo;
        updateAll();
    }

    public void setLive(boolean isLive) {
        // Changing live status switches the fast-forward icon, the live badge and the seek
        // controls through updateAll.
        this.isLive = isLive;
        updateAll();
    }

    public void setAudioOnly(boolean isAudioOnly) {
        this.isAudioOnly = isAudioOnly;
        updateAll();
    }

    public void setAudioTrack(String language) {
        // No-op before setPlayer creates a model. Every track is marked selected only if it
        // matches the language, so exactly the matching tracks end up selected, and the list is
        // written back to the model.
        if (settingsModel == null) {
            return;
        }
        ArrayList<DcePlayerModel.DceTrack> audioTracks = settingsModel.getAudioTracks();
        for (DcePlayerModel.DceTrack track : audioTracks) {
            track.setSelected(track.isMatching(language));
        }
        settingsModel.setAudioTracks(audioTracks);
    }

    public void setButtonsVisibility(PlayerButtonsVisibility buttonsConfig) {
        // A null config hides zoom, info, favourites, stats and back, while leaving fullscreen and
        // settings governed by their other conditions.
        this.buttonsConfig = buttonsConfig;
        updateAll();
    }

    @Nullable
    public DicePlayerView.ControlsListener getControlsListener() {
        return controlsListener;
    }

    public void setControlsListener(@Nullable DicePlayerView.ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        // One method serves both the View and the ComponentCallbacks registration. Open dialogs
        // are rebuilt in a posted runnable so the new configuration is in effect first, and not
        // while in picture-in-picture as read at the moment of the change. The info dialog's state
        // is saved now, before the post, while the settings dialog saves its own inside
        // createSettingsDialog.
        super.onConfigurationChanged(newConfig);
        boolean isInPictureInPictureMode = PictureInPictureController.getInstance().isInPictureInPictureMode();
        if (settingsDialog != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isInPictureInPictureMode) {
                        createSettingsDialog();
                    }
                }
            });
        }
        if (infoDialog != null) {
            final Bundle state = infoDialog.onSaveInstanceState();
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isInPictureInPictureMode) {
                        createInfoDialog(state);
                    }
                }
            });
        }
    }

    public void setUpNext(final String upNextHeader,
                          final long autoplayTimeout,
                          final DceUpNextOverlay.UpNextListener upNextListener, final List<PlayListItem> upNextCards) {
        // Existing resume and up-next overlays are cleared first, so only the new up-next overlay
        // is active.
        clearOverlays();
        upNextWidget.setUpNext(upNextHeader, autoplayTimeout);
        upNextWidget.setUpNextCards(upNextCards);
        upNextWidget.setListener(upNextListener);

        updateAll();
    }

    public void showDefault() {
        // Drops both overlays, returning to the plain controls.
        clearOverlays();
        updateAll();
    }

    public void showLoading(boolean show) {
        // While loading, the main controls, bottom bar and annotations are hidden.
        isLoadingNext = show;
        updateAll();
    }

    public boolean areOverlaysShown() {
        // Any active up-next, resume or TVX overlay counts; hideAfterTimeout uses this to keep the
        // controls up.
        boolean areOverlaysShown = upNextWidget.isActive() || resumeWidget.isActive() || DiceTvxManager.getInstance().isOverlayShown();
        Logger.d(TAG, "areOverlaysShown() " + areOverlaysShown);
        return areOverlaysShown;
    }

    private void clearOverlays() {
        // The up-next listener is detached before the overlay is cleared.
        upNextWidget.setListener(null);
        upNextWidget.clearUpNext();
        resumeWidget.clearResume();
    }

    public void setupResume(final long position,
                            final long autoplayTimeout,
                            final DceResumeOverlay.Listener resumeListener) {
        // The resume listener replaces any earlier one; it stays set after the overlay is cleared.
        clearOverlays();
        resumeWidget.setResume(position, autoplayTimeout);
        this.resumeListener = resumeListener;
        updateAll();
    }

    public void displayError(final PlayerError error) {
        // A non-null error hides the main controls and the bottom bar, shows the error widget and
        // stops auto-hide; null clears it.
        this.error = error;
        updateAll();
    }

    /**
     * Pausing and resuming are passed to both overlay widgets; the view keeps no state of its own
     * for them.
     */
    public void onViewPaused() {
        resumeWidget.pause();
        upNextWidget.pause();
    }

    public void onViewResumed() {
        resumeWidget.resume();
        upNextWidget.resume();
    }

    public void setPlayList(PlayListData data, final DcePlayListWidget.DcePlayListListener listener) {
        // The caller's listener is wrapped so an item click also collapses the sheet after 500 ms.
        // The delayed runnable uses postDelayed, so it runs only while attached. A null listener
        // is allowed.
        boolean hasData = playList.setPlaylistData(data, new DcePlayListWidget.DcePlayListListener() {
            @Override
            public void onItemClicked(final int position) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }, 500);

                if (listener != null) {
                    listener.onItemClicked(position);
                }
            }

            @Override
            public void onMoreItemsRequired() {
                if (listener != null) {
                    listener.onMoreItemsRequired();
                }
            }
        });
        // With no data the sheet keeps its previous visibility, since updatePlaylist does not run.
        if (hasData) {
            updatePlaylist();
        }
    }

    public void setAnnotations(List<Annotation> data) {
        // Annotations need the content duration, given to the widget in seconds (5400000 ms
        // becomes 5400). Before READY the widget is emptied and the list waits for
        // onPlaybackStateChanged.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            annotationsWidget.setAnnotations(data, player.getContentDuration() / 1000);
        } else {
            annotationsWidget.setAnnotations(null, 0);

            annotations = data;
        }
    }

    public void setAnnotationsEnabled(boolean enabled) {
        // Unlike the settings switch, this path refreshes the view at once.
        areAnnotationsEnabled = enabled;
        updateAll();
    }

    public void setIsZoom(final boolean isZoomed) {
        this.isZoomed = isZoomed;
        updateAll();
    }

    public void setIsFullScreen(boolean isFullScreen) {
        // The up-next widget is told too, and updatePlaylist runs separately because updateAll
        // does not cover the playlist sheet.
        this.isFullScreen = isFullScreen;
        upNextWidget.setIsFullScreen(isFullScreen);
        updateAll();
        updatePlaylist();
    }

    public void setIsOverlayShown(final boolean isOverlayShown) {
        // Lets external overlays use the same dialog flag, so auto-show stays off while they are
        // open.
        if (isOverlayShown) {
            handleShowOverlay();
        } else {
            handleDismissOverlay();
        }
    }

    public void setIsFavourite(boolean isFav) {
        this.isFav = isFav;
        updateAll();
    }

    public void setIsStatsOpen(final boolean isStatsOpen) {
        this.isStatsOpen = isStatsOpen;
        updateAll();
    }

    public void setCanMinimise(final boolean canMinimise) {
        this.canMinimise = canMinimise;
        updateAll();
    }

    /**
     * Margins are given in dp and converted to pixels; the layout params must be
     * MarginLayoutParams, and setLayoutParams applies the change.
     */
    private void setViewMargins(Context context, ViewGroup.LayoutParams lp, float left, float top, float right, float bottom, View v) {
        ((ViewGroup.MarginLayoutParams) lp).setMargins(Utils.convertDpToPixel(left, context),
                Utils.convertDpToPixel(top, context),
                Utils.convertDpToPixel(right, context),
                Utils.convertDpToPixel(bottom, context));
        v.setLayoutParams(lp);
    }


    public void setPlaylistSheetOnTouchListener(final OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // With an annotation or the playlist showing, interception falls back to the default, and
        // the playlist case also restarts auto-hide.
        if (isAnnotationVisible()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (isPlayListVisible()) {
            hideAfterTimeout();
            return super.onInterceptTouchEvent(ev);
        }
        // A touch that a visible child group takes stays with the children.
        if (controlsContainer.getVisibility() == VISIBLE && controlsContainer.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 1");
            return false;
        }
        if (topBarContainer.getVisibility() == VISIBLE && topBarContainer.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 3");
            return false;
        }
        if (bottomBarContainer.getVisibility() == VISIBLE && bottomBarContainer.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 2");
            return false;
        }
        if (resumeWidget.getVisibility() == VISIBLE && resumeWidget.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 4");
            return false;
        }
        if (upNextWidget.getVisibility() == VISIBLE && upNextWidget.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 5");
            return false;
        }
        if (errorWidget.getVisibility() == VISIBLE && errorWidget.dispatchTouchEvent(ev)) {
            Logger.d("TEST", "onInterceptTouchEvent() 6");
            return false;
        }
        if (listener != null && listener.onTouch(this, ev)) {
            Logger.d("TEST", "onInterceptTouchEvent()");
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void applyTranslations() {
        // Texts come from the localized strings singleton, and the child widgets refresh their
        // own.
        liveView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_live_badge_text));
        playButtonLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_restart));
        resumeWidget.applyTranslations();
        errorWidget.applyTranslations();
        upNextWidget.applyTranslations();
        playList.applyTranslations();
    }

    public void setPreviewLoader(final PreviewLoader loader) {
        // A non-null loader enables the scrub preview image and hides the main controls while
        // scrubbing.
        this.previewLoader = loader;
    }

    public void hideDialogs() {
        // Dismissing the settings dialog runs its dismiss listener, which reopens the controls;
        // the cast widget closes its own dialog.
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
        if (chromecastButton != null) {
            chromecastButton.dismissDialog();
        }
    }

    // Internal classes.

    private final class ComponentListener implements Player.Listener, TimeBar.OnScrubListener, OnClickListener {

        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            // The pending hide is cancelled so the controls cannot vanish mid-scrub;
            // hideAfterTimeout restarts it in onScrubStop.
            removeCallbacks(hideAction);
            scrubbing = true;
            annotationsWidget.cancelSelection();
            updateAll();
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
            if (positionView == null) {
                return;
            }

            if (player == null) {
                return;
            }

            // The label shows time behind the live edge for live streams, and the position for
            // VOD, where the duration text also follows the scrub in remaining mode.
            long duration = adjustDuration(player.getDuration(), limitedSeekRange);
            if (isLive) {
                positionView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - position)));
            } else {
                positionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
                if (isShowRemaining) {
                    durationView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - position)));
                }
            }
            // The label is centred over the thumb, then clamped so it neither starts left of the
            // bar nor passes the bar's right end by more than half its width. Example: bar at x 0,
            // width 1000, no padding, 32 px time padding, 100 px label: scale 0.5 gives 0.5 × 968
            // + 16 − 50 = 450, and scale 0 gives −34, clamped to 0.
            float scale = (float) position / duration;

            DefaultTimeBar dTimeBar = (DefaultTimeBar) timeBar;
            float paddingWidth = dTimeBar.getPaddingLeft() + dTimeBar.getPaddingRight();
            float timePadding = Utils.convertDpToPixel(16, getContext());
            int midWidth = positionView.getWidth() / 2;

            float newPositionX = ((scale * (dTimeBar.getWidth() - paddingWidth - timePadding)) + dTimeBar.getX()) + (timePadding / 2f) - midWidth;
            if (newPositionX < dTimeBar.getX()) {
                newPositionX = dTimeBar.getX();
            } else if (newPositionX + midWidth > dTimeBar.getX() + dTimeBar.getWidth()) {
                newPositionX = dTimeBar.getX() + dTimeBar.getWidth() - midWidth;
            }

            positionView.setVisibility(View.VISIBLE);
            positionView.setX(newPositionX);

            if (previewLoader != null) {
                previewImageView.setVisibility(View.VISIBLE);
                // The preview bitmap for the scrub position comes from the loader on every move.
                Bitmap image = previewLoader.getPreviewImage(position);
                previewImageView.setImageBitmap(image);
                int previewWidth = previewImageView.getWidth() / 2;

                // The preview image is centred and clamped with its own half width.
                newPositionX = (scale * (dTimeBar.getWidth() - paddingWidth - timePadding)) + dTimeBar.getX() + (timePadding / 2f) - previewWidth;
                if (newPositionX < dTimeBar.getX()) {
                    newPositionX = dTimeBar.getX();
                } else if (newPositionX + previewWidth > dTimeBar.getX() + dTimeBar.getWidth()) {
                    newPositionX = dTimeBar.getX() + dTimeBar.getWidth() - previewWidth;
                }

                previewImageView.setX(newPositionX);

            } else {
                previewImageView.setVisibility(View.GONE);
                previewImageView.setImageBitmap(null);
            }
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            // updateAll runs after scrubbing is cleared so the main controls come back. The bar
            // position is mapped back to a player position before seeking, and a cancelled scrub
            // does not seek.
            scrubbing = false;
            positionView.setVisibility(View.INVISIBLE);
            previewImageView.setVisibility(View.GONE);
            previewImageView.setImageBitmap(null);
            updateAll();
            if (!canceled && player != null) {
                long seekPositionMs = revertPosition(position, limitedSeekRange).getPositionMs();
                seekTo(seekPositionMs);
            }
            hideAfterTimeout();

        }

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            updatePlayPauseButton();
            updateProgress();

            // Pending annotations are applied on the first READY, then cleared so later READY
            // transitions do not apply them again.
            if (annotations != null && playbackState == Player.STATE_READY) {
                annotationsWidget.setAnnotations(annotations, player.getContentDuration() / 1000);
                annotations = null; //we set it, consider it set
            }
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            // Repeat and shuffle changes only refresh the navigation buttons.
            updateNavigation();
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            updateNavigation();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                            @Player.DiscontinuityReason int reason) {
            // Both a discontinuity and a timeline change can move window boundaries, so the offset
            // and markers are recomputed.
            updateNavigation();
            updateTimeline();
        }


        @Override
        public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
            updateNavigation();
            updateTimeline();
        }

        @Override
        public void onClick(View view) {
            // Button actions need a player, but auto-hide restarts after every click.
            if (player != null) {
                if (fastForwardButton == view) {
                    fastForward();
                } else if (rewindButton == view) {
                    rewind();
                } else if (playButton == view) {
                    int playbackState = getPlaybackState();
                    // The result is true only when the widget shows PLAYING while the player is
                    // not playing, so the outcome depends on the widget's own state at click time.
                    // IDLE prepares the player.
                    boolean playWhenReady = playButton.getState() == DcePlayWidget.STATE.PLAYING && !isPlaying();
                    if (playbackState == Player.STATE_IDLE) {
                        player.prepare();
                    } else if (playbackState == Player.STATE_ENDED) {
                        // For a range used as VOD, the ended flag is reset, the player seeks to
                        // the range start by reverting position 0, and playback is forced on;
                        // otherwise it seeks to the default position.
                        if (isUseAsVod(limitedSeekRange)) {
                            limitedSeekRange.setPlaybackEnded(false);
                            player.seekTo(revertPosition(0, limitedSeekRange).getPositionMs());
                            playWhenReady = true;
                        } else {
                            seekToDefaultPosition();
                        }
                    }

                    player.setPlayWhenReady(playWhenReady);
                } else if (liveView == view) {
                    // The live badge starts playback and jumps to the live edge.
                    player.setPlayWhenReady(true);
                    seekToDefaultPosition();
                } else if (durationView == view) {
                    isShowRemaining = !isShowRemaining;
                    updateProgress();
                } else if (fullscreenButton == view) {
                    if (controlsListener != null) {
                        // The current state is passed and the listener decides; the view changes
                        // only when setIsFullScreen is called.
                        controlsListener.onFullScreenClicked(isFullScreen);
                    }
                } else if (zoomButton == view) {
                    if (controlsListener != null) {
                        controlsListener.onZoomClicked();
                    }
                }
            }
            hideAfterTimeout();
        }

    }

    private static boolean isHandledMediaKey(int keyCode) {
        // Seven keys count as handled; dispatchMediaKeyEvent consumes all of them whenever a
        // player is set.
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

}
