/*
 * Holds process-wide playback tuning values in one lazily created singleton: limits on repeated
 * manifest 404 responses for HLS and for DASH, and a flag about hiding CEA-608 tracks.
 */
package com.alletec.doris;

public final class ExoDorisConfig {

    private int maxHlsManifest404Count = 5;
    private int maxDashManifest404Count = 5;
    private boolean hideCea608TrackWhenNoDeclarations = true;

    private ExoDorisConfig() {

    }

    /**
     * The holder class is initialized on the first call, so exactly one instance is created.
     */
    public static ExoDorisConfig getInstance() {
        return SingletonHolder.instance;
    }

    public int getMaxHlsManifest404Count() {
        return maxHlsManifest404Count;
    }

    public void setMaxHlsManifest404Count(int maxHlsManifest404Count) {
        // Clamped to at least 2, so passing 0 stores 2; the DASH setter below stores its value
        // unchanged.
        this.maxHlsManifest404Count = Math.max(2, maxHlsManifest404Count);
    }

    public int getMaxDashManifest404Count() {
        return maxDashManifest404Count;
    }

    public void setMaxDashManifest404Count(int maxDashManifest404Count) {
        this.maxDashManifest404Count = maxDashManifest404Count;
    }

    public boolean isHideCea608TrackWhenNoDeclarations() {
        return hideCea608TrackWhenNoDeclarations;
    }

    public void setHideCea608TrackWhenNoDeclarations(boolean hideCea608TrackWhenNoDeclarations) {
        this.hideCea608TrackWhenNoDeclarations = hideCea608TrackWhenNoDeclarations;
    }

    private static class SingletonHolder {
        private static final ExoDorisConfig instance = new ExoDorisConfig();
    }
}
