/*
 * Works out each player's race length in 8-ball from a fixed table, using both players' skill
 * levels after clamping each into the range the table covers.
 */
package com.cyrato.app.domain;

public final class EightBallRace {
    /**
     * Row is the player's own clamped skill minus 2 and column is the opponent's clamped skill
     * minus 2; the cell is how many racks that player needs.
     */
    private static final int[][] PLAYER_TARGETS = new int[][]{
            {2, 2, 2, 2, 2, 2},
            {3, 2, 2, 2, 2, 2},
            {4, 3, 3, 3, 3, 2},
            {5, 4, 4, 4, 4, 3},
            {6, 5, 5, 5, 5, 4},
            {7, 6, 5, 5, 5, 5}
    };

    private EightBallRace() {
    }

    /**
     * Validates an APA skill level of 1-9 and clamps it onto the 2-7 range
     * covered by the target table.
     */
    public static int effectiveSkill(int apaSkillLevel) {
        if (apaSkillLevel < 1 || apaSkillLevel > 9) {
            throw new IllegalArgumentException("APA skill must be 1 through 9");
        }
        return Math.max(2, Math.min(7, apaSkillLevel));
    }

    public static int[] targets(int playerASkill, int playerBSkill) {
        int first = effectiveSkill(playerASkill);
        int second = effectiveSkill(playerBSkill);
        // Returns {A's target, B's target}; for example, skills 5 and 3 give
        // {PLAYER_TARGETS[3][1], PLAYER_TARGETS[1][3]} = {4, 2}, and skills 1 or 9 are read as 2
        // or 7.
        return new int[]{PLAYER_TARGETS[first - 2][second - 2], PLAYER_TARGETS[second - 2][first - 2]};
    }
}
