/*
 * Turns IMA DAI ad events, ad errors and ad-tag-parameter requests into DorisAdEvent objects and
 * passes each one to the ImaAdHandler, stamping the ad type and stream id on the way out.
 * onAdEvent sorts IMA events by type. Break and playback events go through handleAdEvent, which
 * compares them with the stored break flag and ad id so that break and ad start or end events fire
 * only on a change; the remaining types map one to one. The stream id is read lazily from the
 * StreamManager and cached until CUEPOINTS_CHANGED refreshes it or release clears it.
 */
package com.alletec.doris.ext.imadai;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.internal.ImaAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.android.exoplayer2.util.Util;

/**
 * Translates IMA DAI ad events into Doris ad events.
 */
public class ExoDorisImaDaiListener {

    /**
     * May be null, in which case every dispatch is dropped and no ad group markers are set.
     */
    private final ImaAdHandler adHandler;

    private StreamManager streamManager;
    /**
     * Break state left by the last handled event; together with adId it is what handleAdEvent
     * compares against.
     */
    private boolean isInAdBreak;
    private String adId;
    /**
     * Cached stream id; null means it has not been read yet, so getStreamId asks the stream
     * manager again.
     */
    private String streamId;

    public ExoDorisImaDaiListener(ImaAdHandler adHandler) {
        this.adHandler = adHandler;
    }

    /**
     * Sets the stream manager used to look up the stream id.
     */
    public void setStreamManager(StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    /**
     * Resets all session state, so the next session starts outside a break with no current ad and
     * rereads the stream id.
     */
    public void release() {
        this.streamManager = null;
        this.isInAdBreak = false;
        this.adId = null;
        this.streamId = null;
    }

    public void onRequireAdTagParameters(long streamPositionMs) {
        DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS);
        event.details.positionMs = streamPositionMs;
        dispatchAdEvent(event);
    }

    /**
     * adInfo is read only for CUEPOINTS_CHANGED and only when a handler is set.
     */
    public void onAdEvent(AdEvent event, AdInfo adInfo) {
        switch(event.getType()) {
            case AD_BREAK_STARTED:
            case CONTENT_PAUSE_REQUESTED:
            case COMPLETED:
                // COMPLETED counts as inside the break but with no ad playing, so it ends the
                // current ad without ending the break.
                handleAdEvent(true, false, event);
                break;
            case AD_BREAK_ENDED:
            case CONTENT_RESUME_REQUESTED:
                handleAdEvent(false, false, event);
                break;
            case STARTED:
            case FIRST_QUARTILE:
            case MIDPOINT:
            case THIRD_QUARTILE:
                // Quartiles repeat the state set by STARTED; with an unchanged ad id they dispatch
                // nothing.
                handleAdEvent(true, true, event);
                break;
            case CUEPOINTS_CHANGED:

                // Refreshed first so the markers below carry the current stream's id.
                initStreamId();

                if(adHandler != null) {
                    adHandler.setExtraAdGroupMarkers(getStreamId(), adInfo.getAdGroupTimesMs(), adInfo.getPlayedAdGroups());
                }
                break;

            case AD_PROGRESS:
                // Progress events are not dispatched.
                return;

            case LOADED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_LOADED, event));
                break;
            case PAUSED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_PAUSED, event));
                break;
            case RESUMED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_RESUMED, event));
                break;
            case SKIPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_SKIPPED, event));
                break;
            case CLICKED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_CLICKED, event));
                break;
            case TAPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_TAPPED, event));
                break;
            default:
                // Unmapped types still reach the handler, with the IMA type name kept in
                // details.eventType.
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.UNKNOWN, event));
                break;
        }
    }

    public void onAdError(AdErrorEvent event) {
        AdError error = event.getError();

        DorisAdEvent dorisEvent = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
        dorisEvent.details.error = error;
        dispatchAdEvent(dorisEvent);
    }

    /**
     * Dispatch order is break start, then ad change, then break end. From outside a break, STARTED
     * with ad "b" gives AD_BREAK_STARTED then AD_STARTED; inside a break with ad "a",
     * AD_BREAK_ENDED gives AD_ENDED then AD_BREAK_ENDED. Going straight from "a" to "b" sends only
     * AD_STARTED.
     */
    private void handleAdEvent(boolean isInAdBreak, boolean isPlayingAd, AdEvent adEvent) {
        String prevAdId = this.adId;
        String adId = isPlayingAd && adEvent!= null && adEvent.getAd() != null
                ? adEvent.getAd().getAdId() : null;

        boolean breakChanged = this.isInAdBreak != isInAdBreak;
        boolean adChanged = !Util.areEqual(prevAdId, adId);

        if(breakChanged && isInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, adEvent));
        }
        if(adChanged) {
            dispatchAdEvent(toDorisAdEvent(adId == null ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED, adEvent));
        }
        if(breakChanged && !isInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, adEvent));
        }

        // Stored after dispatching, so the next event is compared against this one.
        this.isInAdBreak = isInAdBreak;
        this.adId = adId;
    }

    private DorisAdEvent toDorisAdEvent(DorisAdEvent.Event eventName, AdEvent event) {
        DorisAdEvent dorisEvent = DorisAdEvent.of(eventName);
        // Fresh details each time; fields for missing ad data keep their defaults.
        dorisEvent.details = new DorisAdEvent.Details();

        Ad ad = null;
        if(event != null) {
            ad = event.getAd();
            dorisEvent.details.eventType = event.getType().name();
        }

        if(ad != null) {
            dorisEvent.details.adId = ad.getAdId();
            dorisEvent.details.contentType = ad.getContentType();

            if(ad.getDuration() > 0) {
                // IMA reports the duration in seconds as a double, so 15.2 becomes 15200 ms;
                // non-positive durations are left unset.
                dorisEvent.details.durationMs = Math.round(ad.getDuration() * 1000);
            }
            if(ad.getVastMediaWidth() > 0) {
                dorisEvent.details.width = ad.getVastMediaWidth();
            }
            if(ad.getVastMediaHeight() > 0) {
                dorisEvent.details.height = ad.getVastMediaHeight();
            }

            AdPodInfo pod = ad.getAdPodInfo();
            if(pod != null) {
                dorisEvent.details.adIndex = pod.getAdPosition();
                dorisEvent.details.totalAds = pod.getTotalAds();
            }
        }

        return dorisEvent;
    }

    private void dispatchAdEvent(DorisAdEvent event) {
        if(adHandler != null) {
            // Overwrites any adType and streamId already in the details.
            event.details.adType = DorisAdEvent.AdType.IMA_DAI.name();
            event.details.streamId = getStreamId();

            adHandler.handleAdEvent(event);
        }
    }

    private void initStreamId() {
        streamId = streamManager == null ? null : streamManager.getStreamId();
    }

    private String getStreamId() {
        if(streamId == null) {
            initStreamId();
        }
        return streamId;
    }

    /**
     * Builds a one-line debug description; with no ad it returns just "AdEvent{}", and -1 marks a
     * missing pod.
     */
    private String getAdEventString(AdEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append("AdEvent{");

        Ad ad = event == null ? null : event.getAd();
        if(ad != null) {
            AdPodInfo pod = ad.getAdPodInfo();

            sb.append("adId=").append(ad.getAdId());
            sb.append(", eventType=").append(event.getType());
            sb.append(", contentType=").append(ad.getContentType());
            sb.append(", durationMs=").append(ad.getDuration());
            sb.append(", width=").append(ad.getWidth());
            sb.append(", height=").append(ad.getHeight());
            sb.append(", adIndex=").append(pod == null ? -1 : pod.getAdPosition());
            sb.append(", totalAds=").append(pod == null ? -1 : pod.getTotalAds());
        }

        sb.append("}");
        return sb.toString();
    }
}
