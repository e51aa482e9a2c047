/*
 * Checks ScoringEngine's rules for eight-ball and nine-ball, plus the race tables in EightBallRace
 * and NineBallRace, using plain JUnit without Android. Each test builds its own engine and drives
 * it only through public calls. Nine-ball balls are either scored directly with scoreNineBallBall
 * or tapped with cycleNineBallSelection, which marks them and commits the marks to the shooter
 * when the turn ends. The constructor takes the game, each player's id and name, each player's
 * target and the breaker's index.
 */
package com.cyrato.app.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoringRulesTest {
    /**
     * Sets races of 14 for Ann and 31 for Bo. A rack is worth at most 10 points (one each for
     * balls 1 to 8 and two for the 9), so one rack never ends the match on points.
     */
    private static ScoringEngine nineBall(int breaker) {
        return new ScoringEngine(GameType.NINE_BALL, 1, "Ann", 2, "Bo", 14, 31, breaker);
    }

    private static String lastEvent(ScoringEngine engine) {
        return engine.getEvents().get(engine.getEvents().size() - 1).type;
    }

    @Test
    public void nineOnTheSnapIsTheBreakersFirstBall() {
        ScoringEngine engine = nineBall(0);
        // A nine on the snap scores the 9's two points, counts the other eight balls dead and
        // finishes the rack.
        engine.scoreNineOnSnap();
        assertEquals(2, engine.getScore(0));
        assertEquals(1, engine.getNineOnSnap(0));
        assertEquals(8, engine.getTotalDeadBalls());
        assertTrue(engine.isNineBallRackComplete());

        ScoringEngine afterABall = nineBall(0);
        afterABall.scoreNineBallBall(1);
        // Only the breaker's opening visit qualifies: once a ball is scored, or once the turn has
        // passed, the call throws.
        assertThrows(IllegalStateException.class, afterABall::scoreNineOnSnap);
        ScoringEngine opponent = nineBall(0);
        opponent.endTurn(false);
        assertThrows(IllegalStateException.class, opponent::scoreNineOnSnap);

        ScoringEngine tapped = nineBall(1);
        // Tapping 3 and then 9 on the breaker's first visit still counts as a nine on the snap.
        // That gives 1 + 2 = 3 points, and the seven untouched balls are dead. The turn does not
        // pass, so Bo at index 1 stays current.
        tapped.cycleNineBallSelection(3);
        tapped.cycleNineBallSelection(9);
        assertEquals(3, tapped.getScore(1));
        assertEquals(1, tapped.getNineOnSnap(1));
        assertEquals(7, tapped.getTotalDeadBalls());
        assertEquals(1, tapped.getCurrentIndex());

        ScoringEngine tappedByOpponent = nineBall(0);
        tappedByOpponent.endTurn(false);
        tappedByOpponent.cycleNineBallSelection(9);
        // After the turn has passed, Bo's tapped 9 is not counted as a nine on the snap.
        assertEquals(0, tappedByOpponent.getNineOnSnap(1));
    }

    @Test
    public void aRackRunFromTheBreakIsABreakAndRunAndTheNineDecidesTheNextBreaker() {
        ScoringEngine engine = nineBall(1);
        // Bo breaks and pockets 1 to 9 in one visit, which counts as a break and run. Pocketing
        // the 9 keeps him as breaker for rack 2.
        for (int ball = 1; ball <= 9; ball++) engine.scoreNineBallBall(ball);
        engine.newNineBallRack();
        assertEquals(1, engine.getBreakAndRuns(1));
        assertEquals(1, engine.getBreakerIndex());
        assertEquals(2, engine.getRackNumber());

        // In rack 2, ball 1 is dead and Ann clears 2 to 9 after Bo's turn ends. No break and run
        // is added, and the 9 gives Ann, at index 0, the next break.
        engine.markDeadBall(1);
        engine.endTurn(false);
        for (int ball = 2; ball <= 9; ball++) engine.scoreNineBallBall(ball);
        engine.newNineBallRack();
        assertEquals(1, engine.getBreakAndRuns(1));
        assertEquals(0, engine.getBreakerIndex());
        // No ball has been played in rack 3, so starting another rack throws.
        assertThrows(IllegalStateException.class, engine::newNineBallRack);
    }

    @Test
    public void selectionsCycleAndCommitToTheShooterWhenTheTurnEnds() {
        ScoringEngine engine = nineBall(0);
        // Each tap moves a ball's mark from 0 to 1, then 2, then back to 0. One tap marks ball 4
        // as 1, two taps mark ball 5 as 2, and three taps return ball 6 to 0.
        engine.cycleNineBallSelection(4);
        assertEquals(1, engine.getPendingNineBallMark(4));
        engine.cycleNineBallSelection(5);
        engine.cycleNineBallSelection(5);
        assertEquals(2, engine.getPendingNineBallMark(5));
        engine.cycleNineBallSelection(6);
        engine.cycleNineBallSelection(6);
        engine.cycleNineBallSelection(6);
        assertEquals(0, engine.getPendingNineBallMark(6));
        // Direct scoring is refused while selections are pending.
        assertThrows(IllegalStateException.class, () -> engine.scoreNineBallBall(1));
        // Ending the turn commits the marks. Mark 1 gives ball 4 to the shooter (owner 0) for 1
        // point, and mark 2 makes ball 5 dead (owner 2, one dead ball). Ball 6 stays unowned at
        // -1, and the turn passes to Bo.
        engine.endTurn(false);
        assertEquals(1, engine.getScore(0));
        assertEquals(0, engine.getNineBallOwner(4));
        assertEquals(2, engine.getNineBallOwner(5));
        assertEquals(-1, engine.getNineBallOwner(6));
        assertEquals(1, engine.getTotalDeadBalls());
        assertEquals(1, engine.getCurrentIndex());
        assertFalse(engine.hasPendingNineBallSelections());
        // Ball 4 is already owned, so it can no longer be selected.
        assertThrows(IllegalStateException.class, () -> engine.cycleNineBallSelection(4));
    }

    @Test
    public void aTappedWinningNineCountsTheLastHalfInningAsTheExplicitCallDoes() {
        // Both engines give Ann a race of 2, so the 9 alone wins. Two endTurn calls return the
        // table to Ann after two half-innings, and her winning visit makes three for both engines.
        ScoringEngine explicit = new ScoringEngine(GameType.NINE_BALL, 1, "Ann", 2, "Bo", 2, 31, 0);
        ScoringEngine tapped = new ScoringEngine(GameType.NINE_BALL, 1, "Ann", 2, "Bo", 2, 31, 0);
        for (ScoringEngine engine : new ScoringEngine[]{explicit, tapped}) { engine.endTurn(false); engine.endTurn(false); }
        explicit.scoreNineBall();
        tapped.cycleNineBallSelection(9);
        // Tapping the winning 9 completes the match at once, without an endTurn call.
        assertTrue(tapped.isComplete());
        assertEquals(0, tapped.getWinnerIndex());
        assertEquals(3, explicit.getHalfInnings());
        assertEquals(explicit.getHalfInnings(), tapped.getHalfInnings());
    }

    @Test
    public void defensiveEndsTheRunOnlyWhenAskedAndCanWin() {
        // Ann needs 1 point. A defense with false keeps her at the table. The second, with true,
        // ends her turn, which commits the tapped ball 1 and reaches her target.
        ScoringEngine engine = new ScoringEngine(GameType.NINE_BALL, 1, "Ann", 2, "Bo", 1, 31, 0);
        engine.recordDefense(false);
        assertEquals(0, engine.getCurrentIndex());
        engine.cycleNineBallSelection(1);
        engine.recordDefense(true);
        assertEquals(2, engine.getDefenses(0));
        assertTrue(engine.isComplete());
        assertEquals(0, engine.getWinnerIndex());
    }

    @Test
    public void undoReopensAWonMatchAndDropsItsEvents() {
        ScoringEngine engine = new ScoringEngine(GameType.EIGHT_BALL, 1, "Ann", 2, "Bo", 1, 2, 0);
        // Nothing has happened yet, so undo returns false.
        assertFalse(engine.undo());
        // Ann's race is 1, so one rack wins. Undo then clears the win, resets the winner index to
        // -1, and removes the point and the only event.
        engine.winEightBallRack(false);
        assertTrue(engine.isComplete());
        assertTrue(engine.undo());
        assertFalse(engine.isComplete());
        assertEquals(-1, engine.getWinnerIndex());
        assertEquals(0, engine.getScore(0));
        assertEquals(0, engine.getEvents().size());
    }

    @Test
    public void oneTimeOutPerRack() {
        ScoringEngine engine = new ScoringEngine(GameType.EIGHT_BALL, 1, "Ann", 2, "Bo", 3, 3, 0);
        // Each player gets one timeout per rack. After Ann's, none remain and a second throws
        // until the rack is won, after which her total reaches 2.
        engine.recordTimeout();
        assertEquals(0, engine.getRemainingRackTimeouts(0));
        assertThrows(IllegalStateException.class, engine::recordTimeout);
        engine.winEightBallRack(false);
        engine.recordTimeout();
        assertEquals(2, engine.getTimeouts(0));

        // The nine-ball allowance also resets with a new rack, back to 1.
        ScoringEngine nine = nineBall(0);
        nine.recordTimeout();
        for (int ball = 1; ball <= 9; ball++) nine.scoreNineBallBall(ball);
        nine.newNineBallRack();
        assertEquals(1, nine.getRemainingRackTimeouts(0));
    }

    @Test
    public void anIllegalEightGivesTheRackToTheOpponentWhoBreaksNext() {
        ScoringEngine engine = new ScoringEngine(GameType.EIGHT_BALL, 1, "Ann", 2, "Bo", 2, 2, 0);
        // Assigning stripes to Ann gives Bo solids.
        engine.assignGroupsToCurrent(ScoringEngine.Group.STRIPES);
        assertEquals(ScoringEngine.Group.SOLIDS, engine.getGroup(1));
        // An illegal 8 awards the rack to Bo, taking him from 0 to 1, while the event at index 1
        // carries Ann's id 1. Bo then breaks and shoots next, and both groups reset to OPEN.
        engine.winEightBallRack(true);
        assertEquals(0, engine.getScore(0));
        assertEquals(1, engine.getScore(1));
        assertEquals("ILLEGAL_EIGHT", lastEvent(engine));
        assertEquals(1L, engine.getEvents().get(1).playerId);
        assertEquals(1, engine.getBreakerIndex());
        assertEquals(1, engine.getCurrentIndex());
        assertEquals(ScoringEngine.Group.OPEN, engine.getGroup(0));
        // With the table open, OPEN cannot be assigned and object balls cannot be scored.
        assertThrows(IllegalStateException.class, () -> engine.assignGroupsToCurrent(ScoringEngine.Group.OPEN));
        assertThrows(IllegalStateException.class, engine::scoreObjectBall);
    }

    @Test
    public void aPlayerRaceSetupChecksItsRangeAndCanEndTheMatch() {
        ScoringEngine engine = nineBall(0);
        // The arguments are the player index, skill level and target. Targets of 0 and 1000 are
        // out of range.
        assertThrows(IllegalArgumentException.class, () -> engine.setNineBallPlayerSetup(1, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> engine.setNineBallPlayerSetup(1, 2, 1000));
        engine.setNineBallPlayerSetup(1, 2, 19);
        assertEquals(19, engine.getTarget(1));
        assertEquals(2, engine.getSkillLevel(1));
        engine.scoreNineBallBall(1);
        // Lowering Ann's target to 1 after she already has 1 point ends the match in her favour at
        // once.
        engine.setNineBallPlayerSetup(0, 0, 1);
        assertTrue(engine.isComplete());
        assertEquals(0, engine.getWinnerIndex());
    }

    @Test
    public void eightBallRacesFollowTheMatchupChart() {
        // targets takes the two skill levels and returns each player's race: 2 against 7 gives 2
        // and 7, 5 against 5 gives 4 each, and 9 against 1 gives 7 and 2. A level of 0 is
        // rejected.
        assertArrayEquals(new int[]{2, 7}, EightBallRace.targets(2, 7));
        assertArrayEquals(new int[]{3, 5}, EightBallRace.targets(5, 7));
        assertArrayEquals(new int[]{4, 4}, EightBallRace.targets(5, 5));
        assertArrayEquals(new int[]{7, 2}, EightBallRace.targets(9, 1));
        assertThrows(IllegalArgumentException.class, () -> EightBallRace.targets(0, 5));
    }

    @Test
    public void nineBallRacesLookUpPointsSkillsAndLabels() {
        // Points races are 14 for level 1, 75 for level 9 and 95 for level 10. Level 11 is
        // rejected.
        assertEquals(14, NineBallRace.pointsForSkill(1));
        assertEquals(75, NineBallRace.pointsForSkill(9));
        assertEquals(95, NineBallRace.pointsForSkill(10));
        assertThrows(IllegalArgumentException.class, () -> NineBallRace.pointsForSkill(11));
        // The reverse lookup returns 5 for 38 and 0 for 40, a value it does not match to any
        // level.
        assertEquals(5, NineBallRace.skillForPoints(38));
        assertEquals(0, NineBallRace.skillForPoints(40));
        // Labels are SL plus the level, except Pro for 10 and Custom for 0.
        assertEquals("SL3", NineBallRace.label(3));
        assertEquals("Pro", NineBallRace.label(10));
        assertEquals("Custom", NineBallRace.label(0));
    }
}
