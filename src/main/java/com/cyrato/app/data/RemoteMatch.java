/*
 * Immutable match in its cloud form. It identifies both players and the winner by cloud id strings
 * instead of local numeric ids and has no names. Otherwise it carries the same targets, points,
 * defenses, innings and times as MatchRecord.
 */
package com.cyrato.app.data;

import com.cyrato.app.domain.GameType;

public final class RemoteMatch {
    public final String cloudId; public final GameType gameType; public final String playerACloudId; public final String playerBCloudId; public final String winnerCloudId;
    public final int targetA; public final int targetB; public final int pointsA; public final int pointsB; public final int defensesA; public final int defensesB; public final double innings;
    public final long startedAt; public final long endedAt;
    /**
     * Unlike RemotePlayer, these strings are neither trimmed nor defaulted, so any cloud id or the
     * winner id may be null.
     */
    public RemoteMatch(String cloudId, GameType gameType, String playerACloudId, String playerBCloudId, String winnerCloudId, int targetA, int targetB, int pointsA, int pointsB, int defensesA, int defensesB, double innings, long startedAt, long endedAt) { this.cloudId=cloudId; this.gameType=gameType; this.playerACloudId=playerACloudId; this.playerBCloudId=playerBCloudId; this.winnerCloudId=winnerCloudId; this.targetA=targetA; this.targetB=targetB; this.pointsA=pointsA; this.pointsB=pointsB; this.defensesA=defensesA; this.defensesB=defensesB; this.innings=innings; this.startedAt=startedAt; this.endedAt=endedAt; }
}
