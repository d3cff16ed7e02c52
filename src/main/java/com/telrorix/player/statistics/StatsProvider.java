package com.telrorix.player.statistics;

import com.telrorix.player.entity.PlayerStats;

/**
 * Supplies a fresh PlayerStats snapshot each time it is asked.
 */
public interface StatsProvider {
    PlayerStats getPlayerStats();
}
