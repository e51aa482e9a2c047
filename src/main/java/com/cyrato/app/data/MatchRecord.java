/*
 * Immutable snapshot of a finished match as stored locally. It holds both players' ids and names,
 * per-player targets, points and defenses, the winner's id, innings, and start and end times. The
 * constructor copies each argument as given, with no checks or null defaults.
 */
package com.cyrato.app.data;

import com.cyrato.app.domain.GameType;

public final class MatchRecord {
    /**
     * Fields come in A/B pairs, one per player. innings is a double, so it can hold fractional
     * counts.
     */
    public final long id; public final GameType gameType; public final long playerAId; public final long playerBId; public final String playerAName; public final String playerBName; public final int targetA; public final int targetB; public final long winnerId; public final int pointsA; public final int pointsB; public final int defensesA; public final int defensesB; public final double innings; public final long startedAt; public final long endedAt;
    public MatchRecord(long id, GameType gameType, long playerAId, long playerBId, String playerAName, String playerBName, int targetA, int targetB, long winnerId, int pointsA, int pointsB, int defensesA, int defensesB, double innings, long startedAt, long endedAt) { this.id=id; this.gameType=gameType; this.playerAId=playerAId; this.playerBId=playerBId; this.playerAName=playerAName; this.playerBName=playerBName; this.targetA=targetA; this.targetB=targetB; this.winnerId=winnerId; this.pointsA=pointsA; this.pointsB=pointsB; this.defensesA=defensesA; this.defensesB=defensesB; this.innings=innings; this.startedAt=startedAt; this.endedAt=endedAt; }
}
