/*
 * Turns player callbacks into React Native view events. Each notifier method builds a WritableMap
 * payload, or passes null, and hands it with its event name to receiveEvent. receiveEvent finds
 * the running React context through the application's ReactNativeHost and dispatches the event to
 * RCTEventEmitter under the stored viewId. setViewId should be called before events fire; until
 * then events go out with View.NO_ID. Events and VideoEvents list the same 23 event names, so a
 * new event needs its name added to both.
 */
package com.telrorix.video;

import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.telrorix.player.entity.VideoType;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class RNDiceVideoEventEmitter {
    /**
     * Keys read by the JavaScript side from each event payload; some, such as EVENT_PROP_LANGUAGE,
     * are shared by more than one event.
     */
    private final static String EVENT_PROP_CURRENT_TIME = "currentTime";
    private final static String EVENT_PROP_CURRENT_DATE = "currentDate";
    private final static String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    private final static String EVENT_PROP_SEEKABLE_DURATION = "seekableDuration";
    private final static String EVENT_PROP_ERROR = "error";
    private final static String EVENT_PROP_ERROR_EXCEPTION = "errorException";
    private final static String EVENT_PROP_ERROR_STRING = "errorString";
    private final static String EVENT_PROP_PLAY_NEXT_TYPE = "type";
    private final static String EVENT_PROP_PLAY_NEXT_ID = "id";
    private final static String EVENT_PROP_IS_FULL_SCREEN = "isFullScreen";
    private final static String EVENT_PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";
    private final static String EVENT_PROP_IS_PAUSED = "isPaused";
    private final static String EVENT_PROP_IS_ABOUT_TO_END = "isAboutToEnd";
    private final static String EVENT_PROP_DATE = "date";
    private final static String EVENT_PROP_IS_BLOCKING = "isBlocking";
    private final static String EVENT_PROP_LANGUAGE = "language";

    /**
     * Event names sent as the type argument of receiveEvent; each one also appears in Events and
     * VideoEvents.
     */
    private final static String EVENT_PROGRESS = "onVideoProgress";
    private final static String EVENT_ERROR = "onVideoError";
    private final static String EVENT_BACK_BUTTON = "onBackButton";
    private final static String EVENT_REQUEST_PLAY_NEXT_SOURCE = "onRequestPlayNextSource";
    private final static String EVENT_REQUEST_PLAYLIST_NEXT_PAGE = "onRequestPlaylistNextPage";
    private final static String EVENT_VIDEO_START = "onVideoStart";
    private final static String EVENT_VIDEO_ENDED = "onVideoEnded";
    private final static String EVENT_VIDEO_PAUSED = "onVideoPaused";
    private final static String EVENT_FULL_SCREEN_BUTTON = "onFullScreenButton";
    private final static String EVENT_ANNOTATIONS_SWITCH_TOGGLED = "onAnnotationsSwitchToggled";
    private final static String EVENT_INFO_BUTTON = "onInfoButton";
    private final static String EVENT_FAV_BUTTON = "onFavouriteButton";
    private final static String EVENT_STATS_BUTTON = "onStatsButton";
    private final static String EVENT_TVX_BUTTON = "onTvxButton";
    private final static String EVENT_VIDEO_ABOUT_TO_END = "onVideoAboutToEnd";
    private final static String EVENT_REQUIRE_AD_PARAMETERS = "onRequireAdParameters";
    private final static String EVENT_AD_STARTED = "onAdStarted";
    private final static String EVENT_AD_ENDED = "onAdEnded";
    private final static String EVENT_AD_PAUSE = "onAdPause";
    private final static String EVENT_AD_RESUME = "onAdResume";
    private final static String EVENT_BEHIND_LIVE_WINDOW_ERROR = "onBehindLiveWindowError";
    private final static String EVENT_AUDIO_TRACK_CHANGED = "onAudioTrackChanged";
    private final static String EVENT_SUBTITLE_TRACK_CHANGED = "onSubtitleTrackChanged";

    /**
     * Holds every event name this class dispatches, so it must stay in step with the EVENT_
     * constants and VideoEvents.
     */
    static final String[] Events = {
        EVENT_PROGRESS,
        EVENT_ERROR,
        EVENT_BACK_BUTTON,
        EVENT_REQUEST_PLAY_NEXT_SOURCE,
        EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
        EVENT_VIDEO_START,
        EVENT_VIDEO_ENDED,
        EVENT_VIDEO_PAUSED,
        EVENT_FULL_SCREEN_BUTTON,
        EVENT_ANNOTATIONS_SWITCH_TOGGLED,
        EVENT_INFO_BUTTON,
        EVENT_FAV_BUTTON,
        EVENT_STATS_BUTTON,
        EVENT_TVX_BUTTON,
        EVENT_VIDEO_ABOUT_TO_END,
        EVENT_REQUIRE_AD_PARAMETERS,
        EVENT_AD_STARTED,
        EVENT_AD_ENDED,
        EVENT_AD_PAUSE,
        EVENT_AD_RESUME,
        EVENT_BEHIND_LIVE_WINDOW_ERROR,
        EVENT_AUDIO_TRACK_CHANGED,
        EVENT_SUBTITLE_TRACK_CHANGED
    };

    /**
     * Lets lint check that receiveEvent is only called with one of these names; with SOURCE
     * retention the annotation is gone after compiling and does no check at runtime.
     */
    @StringDef({
        EVENT_PROGRESS,
        EVENT_ERROR,
        EVENT_BACK_BUTTON,
        EVENT_REQUEST_PLAY_NEXT_SOURCE,
        EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
        EVENT_VIDEO_START,
        EVENT_VIDEO_ENDED,
        EVENT_VIDEO_PAUSED,
        EVENT_FULL_SCREEN_BUTTON,
        EVENT_ANNOTATIONS_SWITCH_TOGGLED,
        EVENT_INFO_BUTTON,
        EVENT_FAV_BUTTON,
        EVENT_STATS_BUTTON,
        EVENT_TVX_BUTTON,
        EVENT_VIDEO_ABOUT_TO_END,
        EVENT_REQUIRE_AD_PARAMETERS,
        EVENT_AD_STARTED,
        EVENT_AD_ENDED,
        EVENT_AD_PAUSE,
        EVENT_AD_RESUME,
        EVENT_BEHIND_LIVE_WINDOW_ERROR,
        EVENT_AUDIO_TRACK_CHANGED,
        EVENT_SUBTITLE_TRACK_CHANGED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEvents {}

    /**
     * Used only to reach the Application in receiveEvent; dispatch goes through the host's current
     * React context rather than this one.
     */
    private final ReactContext context;
    /**
     * Stays View.NO_ID until setViewId is called, and each event is sent with whatever value is
     * stored at dispatch time.
     */
    private int viewId = View.NO_ID;

    RNDiceVideoEventEmitter(ReactContext reactContext) {
        context = reactContext;
    }

    void setViewId(int id) {
        viewId = id;
    }

    // Events
    void progressChanged(double currentDateInMilliseconds, double currentTimeInMilliseconds, double playableDurationInMilliseconds, double seekableDurationInMilliseconds)
    {
        WritableMap event = Arguments.createMap();
        // All four values arrive in milliseconds and leave in seconds; double division keeps
        // fractions, so 12500 ms becomes 12.5.
        event.putDouble(EVENT_PROP_CURRENT_DATE, currentDateInMilliseconds / 1000);
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTimeInMilliseconds / 1000);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDurationInMilliseconds / 1000); //mls to sec
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDurationInMilliseconds / 1000); //mls to sec
        receiveEvent(EVENT_PROGRESS, event);
    }

    void error(String errorString, Exception exception) {
        // The payload nests a map under "error" holding the message and the exception's stack
        // trace rendered as one string.
        WritableMap error = Arguments.createMap();
        error.putString(EVENT_PROP_ERROR_STRING, errorString);
        error.putString(EVENT_PROP_ERROR_EXCEPTION, Log.getStackTraceString(exception));
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        receiveEvent(EVENT_ERROR, event);
    }

    public void backPressed() {
        // Back, start and end events send a null payload, while the button and ad events send an
        // empty map.
        receiveEvent(EVENT_BACK_BUTTON, null);
    }

    public void requestPlayNextSource(String id, VideoType type) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_PLAY_NEXT_ID, id);
        // The type goes out as its enum constant name, so type must not be null.
        event.putString(EVENT_PROP_PLAY_NEXT_TYPE, type.name());
        receiveEvent(EVENT_REQUEST_PLAY_NEXT_SOURCE, event);
    }

    public void videoStart() {
        receiveEvent(EVENT_VIDEO_START, null);
    }

    public void videoEnded() {
        receiveEvent(EVENT_VIDEO_ENDED, null);
    }

    public void videoPaused(boolean isPaused) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_PAUSED, isPaused);
        receiveEvent(EVENT_VIDEO_PAUSED, event);
    }

    public void requestPlayListNextPage() {
        WritableMap event = Arguments.createMap();
        // Sent as an empty map rather than null, which keeps a payload object present for
        // listeners.
        receiveEvent(EVENT_REQUEST_PLAYLIST_NEXT_PAGE, event);
    }

    public void fullScreenPressed(boolean isFullScreen) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_FULL_SCREEN, isFullScreen);
        receiveEvent(EVENT_FULL_SCREEN_BUTTON, event);
    }

    public void annotationsSwitchToggled(boolean areAnnotationsEnabled) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ANNOTATIONS_ON, areAnnotationsEnabled);
        receiveEvent(EVENT_ANNOTATIONS_SWITCH_TOGGLED, event);
    }

    public void infoPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_INFO_BUTTON, event);
    }

    public void favouritePressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_FAV_BUTTON, event);
    }

    public void statsPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_STATS_BUTTON, event);
    }

    public void tvxPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_TVX_BUTTON, event);
    }

    void videoAboutToEnd(boolean isAboutToEnd) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ABOUT_TO_END, isAboutToEnd);
        receiveEvent(EVENT_VIDEO_ABOUT_TO_END, event);
    }

    void requireAdParameters(double date, boolean isBlocking) {
        WritableMap event = Arguments.createMap();
        // Unlike progressChanged, the date is forwarded unchanged, with no millisecond-to-second
        // conversion.
        event.putDouble(EVENT_PROP_DATE, date);
        event.putBoolean(EVENT_PROP_IS_BLOCKING, isBlocking);
        receiveEvent(EVENT_REQUIRE_AD_PARAMETERS, event);
    }

    void adBreakStarted() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_STARTED, event);
    }

    void adBreakEnded() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_ENDED, event);
    }

    void adPaused() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_PAUSE, event);
    }

    void adResumed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_RESUME, event);
    }

    void behindLiveWindowError() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_BEHIND_LIVE_WINDOW_ERROR, event);
    }

    void audioTrackChanged(String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_AUDIO_TRACK_CHANGED, event);
    }

    void subtitleTrackChanged(String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_SUBTITLE_TRACK_CHANGED, event);
    }

    /**
     * Looks up the React context again on every call, so events follow the instance that is
     * current at dispatch. This needs the Application to implement ReactApplication, or the cast
     * throws ClassCastException, and needs a React context to be running when an event fires.
     */
    private void receiveEvent(@VideoEvents String type, @Nullable WritableMap event) {
        ReactNativeHost host = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = host.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        // Delivers the event to JavaScript under viewId, so listeners attached to that native view
        // receive it.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, type, event);
    }
}
