// Stand-in for the vendor-modified ExoPlayer's ExoConfig (in no served ExoPlayer): the process-wide
// player settings the app sets.
package com.google.android.exoplayer2.endeavor;

public final class ExoConfig {
    private static final ExoConfig INSTANCE = new ExoConfig();

    /** 0 or less keeps the HTTP client's own timeouts. */
    private long httpTimeoutMs;
    private boolean obtainKeyIdsFromManifest;
    private String widevineSecurityLevel;

    public static ExoConfig getInstance() {
        return INSTANCE;
    }

    public long getHttpTimeoutMs() {
        return httpTimeoutMs;
    }

    public void setHttpTimeoutMs(long httpTimeoutMs) {
        this.httpTimeoutMs = httpTimeoutMs;
    }

    public boolean isObtainKeyIdsFromManifest() {
        return obtainKeyIdsFromManifest;
    }

    public void setObtainKeyIdsFromManifest(boolean obtainKeyIdsFromManifest) {
        this.obtainKeyIdsFromManifest = obtainKeyIdsFromManifest;
    }

    public void setWidevineSecurityLevel(String widevineSecurityLevel) {
        this.widevineSecurityLevel = widevineSecurityLevel;
    }
}
