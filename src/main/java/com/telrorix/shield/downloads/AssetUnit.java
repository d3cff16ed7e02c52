package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * An action on a download's record.
 */
@FunctionalInterface
public interface AssetUnit {
    /**
     * Throws DiceShieldError when the action cannot be done on the record.
     */
    void action(AssetData assetData) throws DiceShieldError;
}
