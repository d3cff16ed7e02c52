package com.telrorix.shield.downloads.entity;

/**
 * The state of a download; the names are what the records and JavaScript use.
 */
public enum DownloadState {
    /**
     * Renaming a constant stops it from matching records and JavaScript that use the old name.
     */
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    PAUSED,
    ERROR
}
