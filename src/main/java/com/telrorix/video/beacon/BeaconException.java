/*
 * An IOException that getToken emits when stored tokens are missing.
 */
package com.telrorix.video.beacon;

import java.io.IOException;

public class BeaconException extends IOException {
    public BeaconException(String message) {
        super(message);
    }
}
