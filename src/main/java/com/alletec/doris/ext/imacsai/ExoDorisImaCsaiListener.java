/*
 * Turns IMA ad SDK events and errors into DorisAdEvent objects and passes them to an ImaAdHandler,
 * tagging each with the IMA_CSAI ad type. onAdEvent sends some IMA event types straight through as
 * a matching Doris event and routes the others into handleAdEvent. handleAdEvent keeps two pieces
 * of state, whether an ad break is open and which ad id is playing, and emits break-start,
 * ad-start/end and break-end events when they change. That state lasts across calls until reset(),
 * and events are dropped while no handler is set.
 */
package com.alletec.doris.ext.imacsai;

import androidx.annotation.NonNull;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisAdEvent.AdType;
import com.alletec.doris.entity.DorisAdEvent.Event;
import com.alletec.doris.internal.ImaAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

/**
 * {@link AdEvent.AdEventListener} and {@link AdErrorEvent.AdErrorListener} implementation to dispatch events to
 * an {@link ImaAdHandler}.
 */
public class ExoDorisImaCsaiListener implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * Target for dispatched events; while null, dispatchAdEvent silently discards every event.
     */
    private ImaAdHandler adHandler;
    /**
     * State left by the last handleAdEvent call; the next call compares against it to detect
     * transitions.
     */
    private boolean isInAdBreak;
    private String adId;

    /**
     * Sets the {@link ImaAdHandler} to dispatch {@link DorisAdEvent}s to.
     *
     * @param adHandler The {@link ImaAdHandler} to dispatch {@link DorisAdEvent}s to.
     */
    public void setAdHandler(final ImaAdHandler adHandler) {
        this.adHandler = adHandler;
    }

    /**
     * Reset event dispatch state.
     */
    public void reset() {
        // Clearing state makes the next break and ad be reported as new; otherwise an ad with the
        // same id as the last one would produce no AD_STARTED.
        isInAdBreak = false;
        adId = null;
    }

    @Override
    public void onAdEvent(final AdEvent adEvent) {
        switch (adEvent.getType()) {
            case AD_BREAK_FETCH_ERROR:
                // checkNotNull throws if the ad data has no adBreakTime entry; a value of "30"
                // yields the message "Fetch error for ad at 30 seconds".
                String adBreakTime = Assertions.checkNotNull(adEvent.getAdData().get("adBreakTime"));
                final DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
                event.details.error = new Exception("Fetch error for ad at " + adBreakTime + " seconds");
                dispatchAdEvent(event);
                break;
            case AD_PROGRESS:
                break;
            case AD_BREAK_STARTED:
            // These mean inside a break with no ad playing, so a running ad gets AD_ENDED while
            // the break stays open.
            case CONTENT_PAUSE_REQUESTED:
            case COMPLETED:
                handleAdEvent(true, false, adEvent);
                break;
            case STARTED:
            // Ad-playing events; repeats for the same ad id change nothing, so only the first one
            // dispatches AD_STARTED.
            case FIRST_QUARTILE:
            case MIDPOINT:
            case THIRD_QUARTILE:
                handleAdEvent(true, true, adEvent);
                break;
            case AD_BREAK_ENDED:
            // Leaving the break also clears the ad id, so a still-running ad gets AD_ENDED before
            // AD_BREAK_ENDED.
            case CONTENT_RESUME_REQUESTED:
                handleAdEvent(false, false, adEvent);
                break;
            case LOADED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_LOADED, adEvent));
                break;
            case PAUSED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_PAUSED, adEvent));
                break;
            case RESUMED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_RESUMED, adEvent));
                break;
            case SKIPPED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_SKIPPED, adEvent));
                break;
            case CLICKED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_CLICKED, adEvent));
                break;
            case TAPPED:
                dispatchAdEvent(toDorisAdEvent(Event.AD_TAPPED, adEvent));
                break;
            default:
                // Unmapped types still carry the ad's details, including the IMA type name in
                // eventType.
                dispatchAdEvent(toDorisAdEvent(Event.UNKNOWN, adEvent));
                break;
        }
    }

    @Override
    public void onAdError(final AdErrorEvent adErrorEvent) {
        AdError error = adErrorEvent.getError();
        // The IMA AdError object itself is stored as the event's error.
        final DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
        event.details.error = error;
        dispatchAdEvent(event);
    }

    /**
     * Trace from a reset state: STARTED for ad "a" dispatches AD_BREAK_STARTED then AD_STARTED,
     * COMPLETED dispatches AD_ENDED, and AD_BREAK_ENDED then dispatches only AD_BREAK_ENDED. Going
     * from "a" directly to STARTED for "b" dispatches AD_STARTED only.
     */
    private void handleAdEvent(boolean curInAdBreak, boolean curPlayingAd, final AdEvent adEvent) {
        // A null id stands for "no ad playing", so only the ad-playing events can record an id.
        String adId = (curPlayingAd && adEvent != null && adEvent.getAd() != null) ? adEvent.getAd().getAdId() : null;
        boolean adBreakChanged = isInAdBreak != curInAdBreak;
        boolean adChanged = !Util.areEqual(this.adId, adId);
        // The checks run in this order so break start precedes ad start and ad end precedes break
        // end.
        if (adBreakChanged && curInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(Event.AD_BREAK_STARTED, adEvent));
        }
        if (adChanged) {
            dispatchAdEvent(toDorisAdEvent(adId == null ? Event.AD_ENDED : Event.AD_STARTED, adEvent));
        }
        if (adBreakChanged && !curInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(Event.AD_BREAK_ENDED, adEvent));
        }
        isInAdBreak = curInAdBreak;
        this.adId = adId;
    }

    /**
     * Detail fields stay at their defaults when the event has no ad, and each numeric field is set
     * only if it is positive.
     */
    private DorisAdEvent toDorisAdEvent(@NonNull final DorisAdEvent.Event event, final AdEvent adEvent) {
        final DorisAdEvent.Details details = new DorisAdEvent.Details();
        Ad ad = adEvent == null ? null : adEvent.getAd();
        if (ad != null) {
            details.adId = ad.getAdId();
            details.eventType = adEvent.getType().name();
            details.contentType = ad.getContentType();
            if (ad.getDuration() > 0) {
                // IMA gives seconds; for example 12.5 s becomes 12500 ms.
                details.durationMs = Math.round(ad.getDuration() * 1000);
            }
            if (ad.getVastMediaWidth() > 0) {
                details.width = ad.getVastMediaWidth();
            }
            if (ad.getVastMediaHeight() > 0) {
                details.height = ad.getVastMediaHeight();
            }
            AdPodInfo adPodInfo = ad.getAdPodInfo();
            if (adPodInfo != null) {
                // Position within the pod, for example ad 2 of totalAds 3.
                details.adIndex = adPodInfo.getAdPosition();
                details.totalAds = adPodInfo.getTotalAds();
            }
        }

        DorisAdEvent adEventObj = DorisAdEvent.of(event);
        adEventObj.details = details;
        return adEventObj;
    }

    private void dispatchAdEvent(@NonNull final DorisAdEvent adEvent) {
        if (adHandler != null) {
            // The ad type is set here so every dispatched event carries it, including the error
            // events built directly.
            adEvent.details.adType = AdType.IMA_CSAI.name();
            adHandler.handleAdEvent(adEvent);
        }
    }

    private String getAdEventString(AdEvent adEvent) {
        StringBuilder sb = new StringBuilder();
        sb.append("AdEvent{");
        Ad ad = adEvent == null ? null : adEvent.getAd();
        if (ad != null) {
            AdPodInfo adPodInfo = ad.getAdPodInfo();
            sb.append("adId=").append(ad.getAdId());
            sb.append(", eventType=").append(adEvent.getType());
            sb.append(", contentType=").append(ad.getContentType());
            sb.append(", durationMs=").append(ad.getDuration());
            sb.append(", width=").append(ad.getWidth());
            sb.append(", height=").append(ad.getHeight());
            // Pod fields print as -1 when the ad has no pod info.
            sb.append(", adIndex=").append(adPodInfo == null ? -1 : adPodInfo.getAdPosition());
            sb.append(", totalAds=").append(adPodInfo == null ? -1 : adPodInfo.getTotalAds());
        }
        sb.append("}");
        return sb.toString();
    }
}
