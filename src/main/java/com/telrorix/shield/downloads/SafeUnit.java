package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * An action whose DiceShieldError answers the caller.
 */
@FunctionalInterface
public interface SafeUnit {
    /**
     * Throws DiceShieldError for the caller to handle, and no other checked exception.
     */
    void action() throws DiceShieldError;
}
