package com.telrorix.shield.downloads;

/**
 * The highest quality a download may have; the names are what JavaScript sends and what the
 * download URL path carries.
 */
public enum VideoQuality {
    /**
     * Renaming a constant changes the value JavaScript must send and the URL path.
     */
    LOW,
    MEDIUM,
    HIGH,
    MAX
}
