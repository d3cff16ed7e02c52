package com.alletec.doris.ext.imadai;

/**
 * What the DAI player hands to the ads: its seeks, and the timed text of the stream.
 */
public interface ExoDorisImaDaiPlayerCallback {

    /**
     * The ads side decides the real seek target and then performs it.
     */
    void onSeek(int windowIndex, long positionMs);

    void onUserTextReceived(String userText);
}
