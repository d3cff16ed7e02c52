/*
 * Kinds of playlist entry: live, on demand, and the loading placeholder that PlayListData appends.
 */
package com.telrorix.player.entity;

public enum VideoType {
    LIVE, VOD, LOADING_INDICATOR
}
