/*
 * Immutable display view of a finished match. It carries player and winner names instead of ids,
 * plus points, defenses, innings and end time. Unlike MatchRecord it has no targets or start time,
 * and each value is copied unchecked.
 */
package com.cyrato.app.data;

import com.cyrato.app.domain.GameType;

public final class MatchSummary {
    public final long id; public final GameType gameType; public final String playerAName; public final String playerBName; public final String winnerName; public final int pointsA; public final int pointsB; public final int defensesA; public final int defensesB; public final double innings; public final long endedAt;
    public MatchSummary(long id, GameType gameType, String playerAName, String playerBName, String winnerName, int pointsA, int pointsB, int defensesA, int defensesB, double innings, long endedAt) { this.id=id; this.gameType=gameType; this.playerAName=playerAName; this.playerBName=playerBName; this.winnerName=winnerName; this.pointsA=pointsA; this.pointsB=pointsB; this.defensesA=defensesA; this.defensesB=defensesB; this.innings=innings; this.endedAt=endedAt; }
}
