/*
 * Lists the two games the app scores, each with a display name, the unit its score counts in, and
 * a default race target.
 */
package com.cyrato.app.domain;

public enum GameType {
    NINE_BALL("9-ball", "points", 38),
    EIGHT_BALL("8-ball", "racks", 5);

    public final String displayName;
    public final String scoreUnit;
    public final int defaultTarget;

    GameType(String displayName, String scoreUnit, int defaultTarget) {
        this.displayName = displayName;
        this.scoreUnit = scoreUnit;
        this.defaultTarget = defaultTarget;
    }

    @Override
    public String toString() {
        // Because this returns the display name, string concatenation shows "9-ball" rather than
        // "NINE_BALL".
        return displayName;
    }
}
