/*
 * Bridges a React Native video component to a native player view: React props arrive as readable
 * maps and are converted into player entities before being passed to the view, and JS commands are
 * routed through a small id table. The source prop is the main path. It sets process-wide TVX
 * state and then runs setSource, which keeps the last accepted URI for each view so that repeated
 * sends do not reload playback. Theme, translations and player config are written to process-wide
 * singletons, so every player in the process shares them.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.SourceError;
import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.entity.Watermark;
import com.telrorix.player.theme.DiceTheme;
import com.telrorix.player.theme.Fonts;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceTimeBar;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.tvxray.DiceTvxManager;
import com.telrorix.video.beacon.entity.BeaconConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.endeavor.ExoConfig;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View manager that React Native uses to create RNDicePlayerView instances and apply JS props and
 * commands to them. One manager instance serves every player view, and the fields below are shared
 * across those views.
 */
public class RNDicePlayerViewManager extends ViewGroupManager<RNDicePlayerView> {
    /**
     * Only appears in the startup log line in setPlayerConfig. Nothing else in this class branches
     * on it.
     */
    private static final boolean IS_DEBUG = false;
    private static final String REACT_CLASS = "RNDReactNativeDiceVideo";

    /**
     * Fallback delay in milliseconds, used whenever a source or playlist delay works out to zero.
     * For example, a delay of 0.0004 s truncates to 0 ms and becomes 3000.
     */
    private static final int DEFAULT_RESUME_DELAY = 3000;

    /**
     * Keys of the optional map nested inside the source prop. It decides whether TVX is enabled
     * for this source.
     */
    private static final String PROP_TVX_CONFIG = "tvxConfig";
    private static final String PROP_TVX_MATCHDAY = "matchDay";
    private static final String PROP_TVX_STAGING = "isStaging";

    /**
     * Top-level keys of the source map. The muxData and beacon keys are read from the nested
     * config map instead.
     */
    private static final String PROP_SRC = "source";
    private static final String PROP_SRC_ERROR = "error";
    private static final String PROP_SRC_URI = "uri";
    private static final String PROP_SRC_ID = "id";
    private static final String PROP_SRC_TYPE = "type";
    private static final String PROP_SRC_EXTENSION = "extension";
    private static final String PROP_SRC_TITLE = "title";
    private static final String PROP_SRC_DELAY = "delay";
    private static final String PROP_SRC_IS_AUDIO_ONLY = "isAudioOnly";
    private static final String PROP_SRC_TITLE_INFO = "titleInfo";
    private static final String PROP_SRC_RESUME_POSITION = "resumePosition";
    private static final String PROP_SRC_SUBTITLES = "subtitles";
    private static final String PROP_SRC_HEADERS = "requestHeaders";
    private static final String PROP_SRC_LIVE = "live";
    private static final String PROP_SRC_MUX_DATA = "muxData";
    private static final String PROP_SRC_BEACON = "beacon";
    private static final String PROP_SRC_IMAGE = "imageUri";
    private static final String PROP_SRC_PREVIEW = "thumbnailsPreview";
    private static final String PROP_SRC_CONFIG = "config";
    private static final String PROP_SRC_DRM = "drm";
    private static final String PROP_SRC_IMA = "ima";
    private static final String PROP_SRC_AD_TAG_URL = "adTagUrl";
    private static final String PROP_SRC_PLAY_OFFLINE = "shouldPlayOffline";
    private static final String PROP_METADATA = "metadata";
    private static final String PROP_PARTIAL_INFORMATION = "partialVideoInformation";
    private static final String PROP_THEME = "theme";
    private static final String PROP_TRANSLATIONS = "translations";
    private static final String PROP_SRC_SELECTED_AUDIO_TRACK = "selectedAudioTrack";
    private static final String PROP_SRC_LIMIT_RANGE = "limitedSeekableRange";
    private static final String PROP_SHOW_STAT_ICON = "tempShowStatIconInsteadOfCalendar";
    private static final String PROP_SRC_PROGRESS_UPDATE_INTERVAL = "progressUpdateInterval";

    private static final String PROP_ANNOTATIONS = "annotations";
    private static final String PROP_IS_FULL_SCREEN = "isFullScreen";
    private static final String PROP_CAN_MINIMISE = "canMinimise";
    private static final String PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";
    private static final String PROP_IS_STATS_OPEN = "isStatsOpen";
    private static final String PROP_IS_JS_OVERLAY_SHOWN = "isJSOverlayShown";
    private static final String PROP_IS_FAVOURITE = "isFavourite";
    private static final String PROP_IS_PAUSED = "isPaused";
    private static final String PROP_CAN_SHAREPLAY = "canShareplay";

    private static final String PROP_PLAYLIST = "playlist";
    private static final String PROP_PLAYLIST_ITEMS = "items";
    private static final String PROP_PLAYLIST_HEAD_INDEX = "headIndex";
    private static final String PROP_PLAYLIST_HAS_MORE = "hasMore";

    private static final String PROP_BUTTONS_VISIBILITY = "buttons";

    private static final String PROP_IS_PIP_ENABLED = "isPipEnabled";

    /**
     * Legacy prop. It is only honoured while the view reports that it is loading the next item.
     */
    @Deprecated
    private static final String PROP_PLAY_NEXT_SRC = "playNextSource";
    private static final String PROP_PLAY_NEXT_SRC_TIMEOUT = "playNextSourceTimeoutMillis";

    /**
     * Command ids returned by getCommandsMap and dispatched in receiveCommand. The two places must
     * agree.
     */
    private static final int COMMAND_SEEK_TO_NOW = 1;
    private static final int COMMAND_SEEK_TO_TIMESTAMP = 2;
    private static final int COMMAND_SEEK_TO_POSITION = 3;
    private static final int COMMAND_REPLACE_AD_TAG_PARAMETERS = 4;
    private static final int COMMAND_LIMIT_SEEKABLE_RANGE = 5;

    /**
     * Application context used to build the per-view context and to read the default font name
     * resource.
     */
    private final ReactApplicationContext reactApplicationContext;

    /**
     * Last URI accepted by setSource, keyed by view. Weak keys let an entry disappear once its
     * view is no longer referenced, so a recreated view starts with no remembered URI.
     */
    private final Map<RNDicePlayerView, String> currentSrcUrl = new WeakHashMap<>();
    /**
     * Replaced on every createViewInstance, so it always holds the context of the most recently
     * created view. setPlayerTheme passes it to the font override.
     */
    private RNDiceAppContext themedReactContext;

    /**
     * Building the manager also writes the process-wide player config, so it is in place before
     * any view is created.
     */
    public RNDicePlayerViewManager(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
        this.setPlayerConfig();
    }

    /**
     * Writes two settings to the ExoConfig singleton: a 6000 ms HTTP timeout, and reading key ids
     * from the manifest. The log line reads the values back to confirm them, printing "manifest"
     * when the flag is true.
     */
    private void setPlayerConfig() {
        ExoConfig.getInstance().setHttpTimeoutMs(6000L);
        ExoConfig.getInstance().setObtainKeyIdsFromManifest(true);
        Log.d("====DEBUG====", String.format(
                "config player - httpTimeoutMs %d, keyIdsMode %s, debug %b",
                ExoConfig.getInstance().getHttpTimeoutMs(), ExoConfig.getInstance().isObtainKeyIdsFromManifest() ? "manifest" : "stream", IS_DEBUG
        ));
    }

    @Override
    @Nonnull
    public String getName() {
        // React Native matches this name against the native component name requested from JS.
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    protected RNDicePlayerView createViewInstance(@Nonnull ThemedReactContext themedReactContext) {
        // The source cache holds each view's last URI, so a fresh player given the same URI as
        // another view loads it.
        this.themedReactContext = new RNDiceAppContext(reactApplicationContext, new ContextThemeWrapper(themedReactContext, R.style.DicePlayerTheme));
        // Wraps the React context in the player's style so the view inflates with DicePlayerTheme.
        return new RNDicePlayerView(this.themedReactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers each event name from RNDiceVideoEventEmitter as a direct event whose
        // registration name is the event name itself. JS therefore receives each event through a
        // prop of the same name.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (String eventName : RNDiceVideoEventEmitter.Events) {
            builder.put(eventName, MapBuilder.of("registrationName", eventName));
        }
        return builder.build();
    }

    @ReactProp(name = PROP_SRC)
    public void setSrc(final RNDicePlayerView videoView, @Nullable ReadableMap src) {
        // A null source leaves the current playback and TVX state untouched.
        if (src == null) return;

        // TVX is enabled or disabled before setSource runs. This happens even when setSource later
        // skips the source for a repeated URI or a missing URI. Without a matchDay key the match
        // day is null, and staging defaults to false.
        ReadableMap tvxConfig = src.getMap(PROP_TVX_CONFIG);
        if (tvxConfig != null) {
            String matchDay = tvxConfig.hasKey(PROP_TVX_MATCHDAY) ? tvxConfig.getString(PROP_TVX_MATCHDAY) : null;
            boolean isStaging = tvxConfig.hasKey(PROP_TVX_STAGING) ? tvxConfig.getBoolean(PROP_TVX_STAGING) : false;

            DiceTvxManager.getInstance().setMatchDay(matchDay);
            DiceTvxManager.getInstance().setStaging(isStaging);
            DiceTvxManager.getInstance().enableTvx(videoView);
        } else {
            DiceTvxManager.getInstance().disableTvx();
        }

        setSource(videoView, src);
    }

    @ReactProp(name = PROP_PLAYLIST)
    public void setPlaylist(final RNDicePlayerView videoView, @Nullable ReadableMap playlist) {
        // Playlist updates that arrive while the next item is loading are dropped, not queued.
        // Only a later playlist prop change applies a new list.
        if (videoView.isLoadingNext()) return;
        setPlaylistInternal(videoView, playlist);
    }

    @ReactProp(name = PROP_ANNOTATIONS)
    public void setAnnotations(final RNDicePlayerView videoView, @Nullable ReadableArray annotations) {
        setAnnotationsInternal(videoView, annotations);
    }

    @ReactProp(name = PROP_THEME)
    public void setTheme(final RNDicePlayerView videoView, @Nullable ReadableMap theme) {
        setPlayerTheme(videoView, theme);
    }

    @ReactProp(name = PROP_PARTIAL_INFORMATION)
    public void setPartialVideoInformation(final RNDicePlayerView videoView, @Nullable ReadableMap src) {
        // A null map or a missing key sends null for that field.
        videoView.setPartialVideoInformation(
                src != null && src.hasKey(PROP_SRC_TITLE) ? src.getString(PROP_SRC_TITLE) : null,
                src != null && src.hasKey(PROP_SRC_IMAGE) ? src.getString(PROP_SRC_IMAGE) : null
        );
    }

    @ReactProp(name = PROP_IS_FULL_SCREEN, defaultBoolean = false)
    public void setIsFullScreen(final RNDicePlayerView videoView, boolean isFullScreen) {
        videoView.setIsFullScreen(isFullScreen, false);
    }

    @ReactProp(name = PROP_IS_ANNOTATIONS_ON, defaultBoolean = false)
    public void setIsAnnotationsOn(final RNDicePlayerView videoView, boolean isAnnotationsOn) {
        videoView.setIsAnnotationsOn(isAnnotationsOn);
    }

    @ReactProp(name = PROP_IS_STATS_OPEN, defaultBoolean = false)
    public void setIsStatsOpen(final RNDicePlayerView videoView, boolean isOpen) {
        videoView.setIsStatsOpen(isOpen);
    }

    @ReactProp(name = PROP_IS_JS_OVERLAY_SHOWN, defaultBoolean = false)
    public void setIsJSOverlayShown(final RNDicePlayerView videoView, boolean isShown) {
        videoView.setIsJSOverlayShown(isShown);
    }

    @ReactProp(name = PROP_TRANSLATIONS)
    public void setTranslations(final RNDicePlayerView videoView, @Nullable ReadableMap translations) {
        // Translations are merged into a process-wide singleton. Each view re-applies them, but
        // only this view is refreshed here. A null or empty map is passed on as null.
        DiceLocalizedStrings.getInstance().updateTranslations(toStringMap(translations));
        videoView.applyTranslations();
    }

    @ReactProp(name = PROP_IS_FAVOURITE, defaultBoolean = false)
    public void setIsFavourite(final RNDicePlayerView videoView, boolean isFavourite) {
        videoView.setIsFavourite(isFavourite);
    }

    @ReactProp(name = PROP_CAN_SHAREPLAY, defaultBoolean = false)
    public void setCanShareplay(final RNDicePlayerView videoView, boolean canShareplay) {
        // No-op on Android.
    }

    @ReactProp(name = PROP_BUTTONS_VISIBILITY)
    public void setButtonsVisibility(final RNDicePlayerView videoView, @Nullable ReadableMap config) {
        // The button settings go through a JSON round trip so that Gson can map the keys onto
        // fields of PlayerButtonsVisibility by name. A missing prop sends null.
        HashMap<String, Object> buttonsMap = config != null ? config.toHashMap() : null;
        PlayerButtonsVisibility buttonsVisibility = buttonsMap != null ? new Gson().fromJson(new Gson().toJson(buttonsMap), PlayerButtonsVisibility.class) : null;
        videoView.setButtonsVisibility(buttonsVisibility);
    }

    @ReactProp(name = PROP_IS_PAUSED, defaultBoolean = false)
    public void setIsPaused(final RNDicePlayerView videoView, boolean pause) {
        // The default is false, so removing the prop on the JS side calls play().
        if (pause) {
            videoView.pause();
        } else {
            videoView.play();
        }
    }

    @ReactProp(name = PROP_CAN_MINIMISE, defaultBoolean = false)
    public void setCanMinimise(final RNDicePlayerView videoView, boolean canMinimise) {
        videoView.setCanMinimise(canMinimise);
    }

    @ReactProp(name = PROP_IS_PIP_ENABLED, defaultBoolean = false)
    public void setIsPipEnabled(final RNDicePlayerView videoView, boolean isEnabled) {
        videoView.setIsPictureInPictureEnabled(isEnabled);
    }

    /**
     * Converts the playlist prop and hands it to the view. With a null map the view gets null
     * items, the undefined head index, hasMore false and the 3000 ms default delay. A non-null map
     * is expected to contain an items array. For example, {delay: 1.5, items: [a, b], headIndex:
     * 1} gives 1500 ms, two items and index 1.
     */
    private void setPlaylistInternal(RNDicePlayerView videoView, @Nullable ReadableMap playlistMap) {
        List<PlayListItem> items = null;
        int headIndex = PlayListData.UNDEFINED_CURRENT_INDEX;
        boolean hasMore = false;
        double delay = 0D;

        if (playlistMap != null && playlistMap.hasKey(PROP_SRC_DELAY)) {
            delay = playlistMap.getDouble(PROP_SRC_DELAY);
        }
        // Delay arrives in seconds and is truncated to whole milliseconds, so 2.0009 s becomes
        // 2000 ms.
        long delayMillis = (long) (delay * 1000D);
        if (playlistMap != null) {
            ReadableArray array = playlistMap.getArray(PROP_PLAYLIST_ITEMS);
            for (int i = 0; i < array.size(); i++) {
                // The list is only created when there is a first element, so an empty items array
                // reaches the view as null rather than an empty list.
                if (items == null) items = new ArrayList<>();
                HashMap<String, Object> itemMap = array.getMap(i).toHashMap();
                PlayListItem playListItem = PlayListItem.fromMap(itemMap);
                items.add(playListItem);
            }
            if (playlistMap.hasKey(PROP_PLAYLIST_HEAD_INDEX)) {
                headIndex = playlistMap.getInt(PROP_PLAYLIST_HEAD_INDEX);
            }
            if (playlistMap.hasKey(PROP_PLAYLIST_HAS_MORE)) {
                hasMore = playlistMap.getBoolean(PROP_PLAYLIST_HAS_MORE);
            }
        }
        videoView.setPlaylist((delayMillis == 0) ? DEFAULT_RESUME_DELAY : delayMillis, items, headIndex, hasMore);
    }

    /**
     * Works like the playlist items: a null or empty array reaches the view as null, and each
     * element is built through Annotation.fromMap.
     */
    private void setAnnotationsInternal(RNDicePlayerView videoView, ReadableArray array) {
        List<Annotation> annotations = null;
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                if (annotations == null) annotations = new ArrayList<>();
                HashMap<String, Object> itemMap = array.getMap(i).toHashMap();
                annotations.add(Annotation.fromMap(itemMap));
            }
        }
        videoView.setAnnotations(annotations);
    }

    /**
     * Turns the source map into arguments for videoView.setSrc. An error map, a repeated URI, an
     * empty URI or an unsupported scheme each stop the method before setSrc is called, and only
     * the error case reports anything to the view.
     */
    private void setSource(final RNDicePlayerView videoView, @Nullable ReadableMap src) {
        if (src == null) return;

        ReadableMap error = src.hasKey(PROP_SRC_ERROR) ? src.getMap(PROP_SRC_ERROR) : null;
        if (error != null) {
            // The error map is serialized to JSON and parsed into a SourceError. The view shows
            // its code and description, and the remembered URI is left unchanged.
            SourceError sourceError = SourceError.fromJson(new Gson().toJson(error.toHashMap()));
            videoView.setSrcError(sourceError.getCode(), sourceError.getDescription());
            return;
        }

        String uriString = src.hasKey(PROP_SRC_URI) ? src.getString(PROP_SRC_URI) : null;
        String id = src.hasKey(PROP_SRC_ID) ? src.getString(PROP_SRC_ID) : null;
        // Compares against the last URI accepted for this view, so re-sending the same source
        // (for example after an unrelated prop change on the JS side) does not restart playback.
        // Two null URIs also count as equal and are skipped.
        if (TextUtils.equals(uriString, currentSrcUrl.get(videoView))) {
            Log.d(REACT_CLASS, "Same source URL, skip initialization.");
            return;
        }

        // The URI is recorded before the empty and scheme checks further down. A rejected URI is
        // therefore remembered too, and an identical resend is skipped.
        currentSrcUrl.put(videoView, uriString);
        String extension = src.hasKey(PROP_SRC_EXTENSION) ? src.getString(PROP_SRC_EXTENSION) : null;
        String title = src.hasKey(PROP_SRC_TITLE) ? src.getString(PROP_SRC_TITLE) : null;
        // The type string is upper-cased with the root locale and matched to a VideoType constant,
        // so "live" gives LIVE. Enum valueOf throws IllegalArgumentException for a name that has
        // no matching constant.
        VideoType type = src.hasKey(PROP_SRC_TYPE) ? VideoType.valueOf(src.getString(PROP_SRC_TYPE).toUpperCase(Locale.ROOT)) : null;
        boolean isAudioOnly = src.hasKey(PROP_SRC_IS_AUDIO_ONLY) && src.getBoolean(PROP_SRC_IS_AUDIO_ONLY);
        boolean showStatIcon = src.hasKey(PROP_SHOW_STAT_ICON) && src.getBoolean(PROP_SHOW_STAT_ICON);

        ReadableMap titleInfo = src.hasKey(PROP_SRC_TITLE_INFO) ? src.getMap(PROP_SRC_TITLE_INFO) : null;

        // -1 means no resume position. The value is rounded, and for non-LIVE types it is scaled
        // by 1000 from seconds, so 12.6 becomes 13 and then 13000. A LIVE value is kept unscaled.
        // Zero or less, including 0.4 which rounds to 0, is logged and reset to -1.
        long resumePosition = -1L;
        if (src.hasKey(PROP_SRC_RESUME_POSITION) && !src.isNull(PROP_SRC_RESUME_POSITION)) {
            resumePosition = Math.round(src.getDouble(PROP_SRC_RESUME_POSITION));
            if (resumePosition > 0) {
                if (!VideoType.LIVE.equals(type)) {
                    resumePosition = resumePosition * 1000;
                }
            } else {
                Log.w(REACT_CLASS, "The provided resumePosition, " + resumePosition + ", is invalid.");
                resumePosition = -1L;
            }
        }

        // Same seconds-to-milliseconds truncation as the playlist delay. A null value counts as
        // zero and later becomes the 3000 ms default.
        double delay = (src.hasKey(PROP_SRC_DELAY) && !src.isNull(PROP_SRC_DELAY)) ? src.getDouble(PROP_SRC_DELAY) : 0D;
        long delayMillis = (long) (delay * 1000D);

        String adTagUrl = src.hasKey(PROP_SRC_AD_TAG_URL) ? src.getString(PROP_SRC_AD_TAG_URL) : null;

        ReadableMap drm = src.hasKey(PROP_SRC_DRM) ? src.getMap(PROP_SRC_DRM) : null;

        // Header values are read as strings into a plain map. An empty header map becomes null.
        Map<String, String> headers = src.hasKey(PROP_SRC_HEADERS) ? toStringMap(src.getMap(PROP_SRC_HEADERS)) : null;

        boolean playOffline = src.hasKey(PROP_SRC_PLAY_OFFLINE) && src.getBoolean(PROP_SRC_PLAY_OFFLINE);

        ReadableMap config = src.hasKey(PROP_SRC_CONFIG) ? src.getMap(PROP_SRC_CONFIG) : null;

        // Mux and beacon settings are only read from inside the config map.
        ReadableMap muxData = (config != null && config.hasKey(PROP_SRC_MUX_DATA)) ? config.getMap(PROP_SRC_MUX_DATA) : null;

        String thumbnailsPreview = src.hasKey(PROP_SRC_PREVIEW) ? src.getString(PROP_SRC_PREVIEW) : null;
        String imageUri = src.hasKey(PROP_SRC_IMAGE) ? src.getString(PROP_SRC_IMAGE) : null;

        String selectedAudioTrack = src.hasKey(PROP_SRC_SELECTED_AUDIO_TRACK) ? src.getString(PROP_SRC_SELECTED_AUDIO_TRACK) : null;

        ReadableMap ima = src.hasKey(PROP_SRC_IMA) ? src.getMap(PROP_SRC_IMA) : null;

        ReadableMap beacon = (config != null && config.hasKey(PROP_SRC_BEACON)) ? config.getMap(PROP_SRC_BEACON) : null;

        ReadableMap metadata = src.hasKey(PROP_METADATA) ? src.getMap(PROP_METADATA) : null;

        // A source without a URI is not playable.
        if (TextUtils.isEmpty(uriString)) {
            return;
        }

        ReadableArray subtitles = (src.hasKey(PROP_SRC_SUBTITLES)) ? src.getArray(PROP_SRC_SUBTITLES) : null;
        ArrayList<SubtitleTrack> subtitleTracks = null;
        // Only tracks that pass the format check and for which create returns a track are kept. A
        // non-empty array with no usable track gives an empty list, not null.
        if (subtitles != null && subtitles.size() > 0) {
            subtitleTracks = new ArrayList<>();
            for (int i = 0; i < subtitles.size(); i++) {
                ReadableMap track = subtitles.getMap(i);
                if (track != null && SubtitleTrack.isSupportedFormat(track)) {
                    SubtitleTrack subtitleTrack = SubtitleTrack.create(track, null);
                    if (subtitleTrack != null) subtitleTracks.add(subtitleTrack);
                }
            }
        }

        // A null range map gives a null range. When a range is present, any resume position is
        // dropped so the range decides where playback starts.
        LimitedSeekRange seekRange = generateRange(src.hasKey(PROP_SRC_LIMIT_RANGE) ? src.getMap(PROP_SRC_LIMIT_RANGE) : null);

        if (seekRange != null) {
            resumePosition = -1L;
        }

        // Zero is sent when the interval key is absent.
        int progressUpdateInterval = src.hasKey(PROP_SRC_PROGRESS_UPDATE_INTERVAL) ? src.getInt(PROP_SRC_PROGRESS_UPDATE_INTERVAL) : 0;

        // Sources whose URI has an unsupported scheme are ignored without logging, but their URI
        // stays recorded from the step above.
        if (startsWithValidScheme(uriString)) {
            Map<String, String> drmHeaders = toStringMap(drm);
            Map<String, Object> beaconMap = beacon != null ? beacon.toHashMap() : null;
            // The DRM map is flattened to a string map and the beacon map, with its nested headers,
            // kept as is; both are round-tripped through JSON into their entity types. An empty
            // map yields null, so no token or config is created.
            ActionToken actionToken = (drmHeaders != null) ? ActionToken.fromJson(new Gson().toJson(drmHeaders)) : null;
            BeaconConfig beaconConfig = (beaconMap != null && !beaconMap.isEmpty()) ? BeaconConfig.fromMap(beaconMap) : null;

            Log.d("====DEBUG====", String.format(
                    "setSrc - title %s, resumePosition %d, isAudioOnly %b, isImaDai %b, adTag %s, license %s, token %s, url %s",
                    title, resumePosition, isAudioOnly, ima != null, adTagUrl == null ? "-" : adTagUrl,
                    actionToken == null ? "-" : actionToken.getLicensingServerUrl(), actionToken != null ? "***" : "-",
                    uriString
            ));

            // The TVX source id is only updated for sources that reach the player.
            DiceTvxManager.getInstance().updateSourceId(id);

            // A delay of zero is replaced by the 3000 ms default here as well.
            videoView.setSrc(
                    uriString,
                    id,
                    extension,
                    title,
                    type,
                    isAudioOnly,
                    titleInfo != null ? titleInfo.toHashMap() : null,
                    (delayMillis == 0) ? DEFAULT_RESUME_DELAY : delayMillis,
                    resumePosition,
                    playOffline,
                    subtitleTracks,
                    thumbnailsPreview,
                    actionToken,
                    headers,
                    muxData != null ? muxData.toHashMap() : null,
                    beaconConfig,
                    imageUri,
                    selectedAudioTrack,
                    ima != null ? ima.toHashMap() : null,
                    adTagUrl,
                    Watermark.fromMap(metadata),
                    seekRange,
                    showStatIcon,
                    progressUpdateInterval
            );
        }
    }

    private boolean startsWithValidScheme(String uriString) {
        return uriString.startsWith("http://")
                || uriString.startsWith("https://")
                || uriString.startsWith("content://")
                || uriString.startsWith("file://")
                || uriString.startsWith("asset://");
    }

    @ReactProp(name = PROP_PLAY_NEXT_SRC)
    @Deprecated
    public void setPlayNextSrc(final RNDicePlayerView videoView, @Nullable ReadableMap src) {
        // The source goes through the same setSource path, including the repeated-URI skip.
        if (src != null && videoView.isLoadingNext()) {
            setSource(videoView, src);
        }
    }

    /**
     * React Native supplies 30000 ms when the prop is absent or removed.
     */
    @ReactProp(name = PROP_PLAY_NEXT_SRC_TIMEOUT, defaultInt = 30000)
    public void setPlayNextSrcTimeout(final RNDicePlayerView videoView, int timeoutMillis) {
        videoView.setLoadingNextTimeout(timeoutMillis);
    }

    @Nullable
    public static Map<String, String> toStringMap(@Nullable ReadableMap readableMap) {
        if (readableMap == null) return null;
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        if (!iterator.hasNextKey()) return null;
        Map<String, String> result = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            result.put(key, readableMap.getString(key));
        }
        return result;
    }

    /**
     * Theme customization example:
     * <p>
     * <Player
     * theme={{
     * colors: {
     * accentColor: '#FF07D8',
     * },
     * fonts: {
     * primaryFontName: 'Poppins-Regular',
     * primaryFontPath: 'assets/font/poppins_regular.ttf',
     * },
     * }}
     * /)>
     */
    private void setPlayerTheme(final RNDicePlayerView videoView, ReadableMap theme) {
        // DiceTheme is a process-wide singleton, so a theme set on one player affects all of them.
        // A null theme changes nothing and does not restore the defaults.
        DiceTheme diceTheme = DiceTheme.getInstance();
        if (theme != null) {
            ReadableMap colorsMap = theme.getMap("colors");
            ReadableMap fontsMap = theme.getMap("fonts");
            if (colorsMap != null && colorsMap.hasKey("accentColor")) {
                String accentColor = colorsMap.getString("accentColor");
                // The colour string is converted by DiceTheme.getColor, and the time bar of this
                // view is then re-themed to pick up the new accent.
                diceTheme.colors.setAccentColor(DiceTheme.getColor(accentColor));
                DceTimeBar.setTheme(videoView);
            }
            // Fonts are only changed when a path is given. The font to revert from is the
            // previously stored path, or the default name from resources on the first override.
            if (fontsMap != null && fontsMap.hasKey("primaryFontPath")) {
                String primaryFontName = fontsMap.getString("primaryFontName");
                String primaryFontPath = fontsMap.getString("primaryFontPath");
                String defaultPrimaryFontName = reactApplicationContext.getResources().getString(R.string.dce_player_font_name);
                String primaryFontToRevert = Fonts.getPrimaryFontPath();
                if (primaryFontToRevert == null) primaryFontToRevert = defaultPrimaryFontName;
                Fonts.overrideFont(themedReactContext, primaryFontPath, primaryFontName, primaryFontToRevert);
                // Storing the new path and name lets the next override revert from this font.
                Fonts.setPrimaryFontPath(primaryFontPath);
                Fonts.setPrimaryFontName(primaryFontName);
            }
        }
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // The names JS dispatches, mapped to the ids that receiveCommand switches on.
        return MapBuilder.of(
                "seekToNow", COMMAND_SEEK_TO_NOW,
                "seekToTimestamp", COMMAND_SEEK_TO_TIMESTAMP,
                "seekToPosition", COMMAND_SEEK_TO_POSITION,
                "replaceAdTagParameters", COMMAND_REPLACE_AD_TAG_PARAMETERS,
                "limitSeekableRange", COMMAND_LIMIT_SEEKABLE_RANGE
        );
    }

    @Override
    public void receiveCommand(final RNDicePlayerView root, int commandId, @Nullable ReadableArray args) {
        // Only seekToNow ignores args. The other commands read their first argument, so they need
        // a non-null args array. An unknown id falls through the switch without any effect.
        switch (commandId) {
            case COMMAND_SEEK_TO_NOW:
                // C.TIME_UNSET is the seek target sent for "now".
                root.playerSeekTo(C.TIME_UNSET);
                break;
            case COMMAND_SEEK_TO_TIMESTAMP:
                root.playerSeekTo(args.getString(0));
                break;
            case COMMAND_SEEK_TO_POSITION:
                root.playerSeekTo(args.getInt(0));
                break;
            case COMMAND_REPLACE_AD_TAG_PARAMETERS:
                // A null first map sends null parameters to the view.
                HashMap<String, Object> parameters = (args.getMap(0) != null) ? args.getMap(0).toHashMap() : null;
                root.replaceAdTagParameters(parameters);
                break;
            case COMMAND_LIMIT_SEEKABLE_RANGE:
                // A null map gives a null range, which is passed to the view unchanged.
                LimitedSeekRange seekRange = generateRange(args.getMap(0));
                root.setLimitedSeekRange(seekRange);
                break;
        }
    }

    /**
     * Builds a seek range from optional keys. Start and end are rounded, and a missing key becomes
     * C.TIME_UNSET. For example, {start: 10.4, end: 99.6} gives 10, 100 and seekToStart false.
     */
    private LimitedSeekRange generateRange(ReadableMap rangeDef) {
        if (rangeDef == null) return null;
        long start = rangeDef.hasKey("start") ? Math.round(rangeDef.getDouble("start")) : C.TIME_UNSET;
        long end = rangeDef.hasKey("end") ? Math.round(rangeDef.getDouble("end")) : C.TIME_UNSET;
        boolean seekToStart = rangeDef.hasKey("seekToStart") && rangeDef.getBoolean("seekToStart");
        return LimitedSeekRange.from(start, end, seekToStart);
    }
}
