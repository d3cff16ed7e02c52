// Stand-in for the Mux SDK's CustomerPlayerData (the SDK is not served): keeps the player data it is given.
package com.mux.stats.sdk.core.model;

/**
 * Each setter stores its value in a private field that nothing in this stub reads.
 */
public class CustomerPlayerData {
    private String environmentKey;
    private String viewerUserId;
    private String playerName;
    private String playerVersion;
    private String subPropertyId;
    private String experimentName;

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public void setViewerUserId(String viewerUserId) {
        this.viewerUserId = viewerUserId;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setSubPropertyId(String subPropertyId) {
        this.subPropertyId = subPropertyId;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }
}
