package com.telrorix.shield.downloads;

import java.io.IOException;

/**
 * An IOException, so it flows through I/O error handling paths, that marks an unauthorized API
 * response.
 */
public class DiceUnauthorizedException extends IOException{
    /**
     * Constructs a {@code DiceUnauthorizedException} with the given
     * error detail message.
     */
    public DiceUnauthorizedException(String msg) {
        super(msg);
    }
}
