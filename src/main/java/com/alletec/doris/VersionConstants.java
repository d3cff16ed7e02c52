package com.alletec.doris;

/**
 * The release version data of the constants.json asset.
 */
final class VersionConstants {

    /**
     * Only read here; nothing in this class writes these fields.
     */
    private String releaseVersion;
    private int releaseVersionCode;

    String getReleaseVersion() {
        return releaseVersion;
    }

    int getReleaseVersionCode() {
        return releaseVersionCode;
    }
}
