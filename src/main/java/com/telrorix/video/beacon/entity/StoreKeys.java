package com.telrorix.video.beacon.entity;

/**
 * The keys JavaScript keeps the beacon's settings and tokens under in AsyncStorage.
 */
public enum StoreKeys {
    /**
     * Renaming a constant misses values JavaScript stored under the old name.
     */
    realm,
    apiKey,
    authToken,
    refresh
}
