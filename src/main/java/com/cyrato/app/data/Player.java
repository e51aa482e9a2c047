/*
 * Immutable local player with one skill level for eight-ball and another used for all other game
 * types, plus cloud identifiers. A null nickname, cloudId or cloudSourceKey becomes "", so callers
 * test them with isEmpty.
 */
package com.cyrato.app.data;

import com.cyrato.app.domain.GameType;

public final class Player {
    public final long id;
    public final String name;
    public final String nickname;
    public final boolean active;
    public final int eightBallSkillLevel;
    public final int nineBallSkillLevel;
    public final String cloudId;
    public final String cloudSourceKey;

    public Player(long id, String name, String nickname, boolean active, int eightBallSkillLevel, int nineBallSkillLevel, String cloudId, String cloudSourceKey) {
        this.id = id;
        this.name = name;
        this.nickname = nickname == null ? "" : nickname;
        this.active = active;
        this.eightBallSkillLevel = eightBallSkillLevel;
        this.nineBallSkillLevel = nineBallSkillLevel;
        this.cloudId = cloudId == null ? "" : cloudId;
        this.cloudSourceKey = cloudSourceKey == null ? "" : cloudSourceKey;
    }

    /**
     * A name N with nickname K gives "N (K)". An empty nickname gives just N.
     */
    public String displayName() { return nickname.isEmpty() ? name : name + " (" + nickname + ")"; }
    /**
     * Any value other than EIGHT_BALL, including null, returns the nine-ball level.
     */
    public int skillLevelFor(GameType gameType) { return gameType == GameType.EIGHT_BALL ? eightBallSkillLevel : nineBallSkillLevel; }
    @Override public String toString() { return displayName(); }
}
