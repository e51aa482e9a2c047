/*
 * Immutable player in its cloud form. Every string field is trimmed, and null becomes "". For
 * example, " x " is stored as "x" and null as "", which keeps comparisons against local Player
 * fields consistent.
 */
package com.cyrato.app.data;

public final class RemotePlayer { public final String cloudId; public final String sourceKey; public final String name; public final String nickname; public final boolean active; public final int eightBallSkillLevel; public final int nineBallSkillLevel; public RemotePlayer(String cloudId, String sourceKey, String name, String nickname, boolean active, int eightBallSkillLevel, int nineBallSkillLevel) { this.cloudId = cloudId == null ? "" : cloudId.trim(); this.sourceKey = sourceKey == null ? "" : sourceKey.trim(); this.name = name == null ? "" : name.trim(); this.nickname = nickname == null ? "" : nickname.trim(); this.active=active; this.eightBallSkillLevel=eightBallSkillLevel; this.nineBallSkillLevel=nineBallSkillLevel; } }
