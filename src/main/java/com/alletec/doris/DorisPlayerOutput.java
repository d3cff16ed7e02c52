package com.alletec.doris;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;

/**
 * Receives the player's and the ads' events; both callbacks do nothing unless overridden.
 */
public interface DorisPlayerOutput {

    default void onPlayerEvent(DorisPlayerEvent playerEvent) {
    }

    /**
     * Ad events arrive apart from player events, so either can be overridden alone.
     */
    default void onAdEvent(DorisAdEvent adEvent) {
    }
}
