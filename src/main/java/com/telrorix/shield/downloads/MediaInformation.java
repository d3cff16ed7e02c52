/*
 * Holds the VOD id, playback URL, license server, croToken and subtitle map, all fixed at
 * construction. Only downloadId can change: it stays null until setDownloadId is called.
 */
package com.telrorix.shield.downloads;

import java.util.Map;

final class MediaInformation {
    final String vodId;
    final String playbackUrl;
    final String licenseServer;
    final String croToken;
    final Map<String, String> subtitles;
    private String downloadId;

    MediaInformation(String vodId, String playbackUrl, String licenseServer, String croToken, Map<String, String> subtitles) {

        this.vodId = vodId;
        this.playbackUrl = playbackUrl;
        this.licenseServer = licenseServer;
        this.croToken = croToken;
        this.subtitles = subtitles;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }
}
