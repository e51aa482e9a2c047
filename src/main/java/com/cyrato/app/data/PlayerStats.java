/*
 * Immutable aggregate of one player's results. Match, win and loss counts are longs. Points,
 * defenses and innings per match are doubles. Every value is stored exactly as passed in.
 */
package com.cyrato.app.data;

public final class PlayerStats {
    public final long totalMatches; public final long wins; public final long losses; public final double averagePoints; public final double defensesPerMatch; public final double averageInnings;
    public PlayerStats(long totalMatches, long wins, long losses, double averagePoints, double defensesPerMatch, double averageInnings) { this.totalMatches=totalMatches; this.wins=wins; this.losses=losses; this.averagePoints=averagePoints; this.defensesPerMatch=defensesPerMatch; this.averageInnings=averageInnings; }
}
