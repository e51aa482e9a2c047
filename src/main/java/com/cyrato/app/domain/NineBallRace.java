/*
 * Converts 9-ball skill levels to points targets and back, and labels them, with level 10 standing
 * for Pro.
 */
package com.cyrato.app.domain;

public final class NineBallRace {
    /**
     * Indexed directly by skill level, so index 0 is a placeholder and level 10 (Pro) maps to 95.
     */
    private static final int[] POINTS = new int[]{0, 14, 19, 25, 31, 38, 46, 55, 65, 75, 95};

    private NineBallRace() {
    }

    public static int pointsForSkill(int skillLevel) {
        if (skillLevel < 1 || skillLevel > 10) {
            throw new IllegalArgumentException("Skill must be 1-9 or Pro");
        }
        return POINTS[skillLevel];
    }

    /**
     * Reverse lookup that returns the skill whose target equals points exactly, e.g. 38 gives 5;
     * any other value such as 40 gives 0, which label() shows as "Custom".
     */
    public static int skillForPoints(int points) {
        for (int skill = 1; skill < POINTS.length; skill++) {
            if (POINTS[skill] == points) {
                return skill;
            }
        }
        return 0;
    }

    public static String label(int skillLevel) {
        if (skillLevel == 10) {
            return "Pro";
        }
        if (skillLevel >= 1 && skillLevel <= 9) {
            return "SL" + skillLevel;
        }
        return "Custom";
    }
}
