/*
 * Tests each MainActivity screen by signing in through ScorerTestBase, then tapping and selecting
 * views as a scorer would. Most assertions compare runs of lines from screenText, which joins the
 * visible texts with "\n", so both the content and the order of texts in a panel are checked.
 * Dialogs are reached through dialog(), chooseItem and pressDialogButton, and time is advanced
 * with the main looper's idleFor. Some tests seed state directly through PoolDatabaseHelper or
 * ActiveMatchStore and relaunch, so that what appears on home and on resume comes from the stored
 * data.
 */
package com.cyrato.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrato.app.data.ActiveMatchStore;
import com.cyrato.app.data.Player;
import com.cyrato.app.data.PoolDatabaseHelper;
import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.ScoringEngine;

import org.junit.Test;

import java.time.Duration;

/** The screens of MainActivity, run from sign-in by taps as a scorer would. */
public class ScreensTest extends ScorerTestBase {
    /**
     * Content description of the panel that ends the current turn; described() finds it by this
     * text.
     */
    private static final String TAP_BO = "End the active turn and switch to Bo Carter";

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(View view) {
        // getCreatedFromResId gives the drawable resource behind the background, which is how
        // bg_input is told apart from bg_input_error.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeShowsCountsWithoutARecoveryCard() {
        signedInHome();
        assertEquals("5", text(R.id.home_player_count));
        assertEquals("0", text(R.id.home_match_count));
        // No match has been saved in progress, so the recovery card stays hidden.
        assertFalse(activity.findViewById(R.id.home_recovery_card).isShown());
    }

    @Test
    public void playersListsArchivedPlayersAndOpensAProfile() {
        signedInHome();
        PoolDatabaseHelper database = database();
        // One saved match is enough to produce the "1 matches • 1–0" line and the "1 of 5"
        // progress on the profile.
        database.saveCompletedMatch(wonEightBallMatch(database.getPlayers(true).get(0), database.getPlayers(true).get(1)));
        tap("Players");
        String players = screenText();
        assertTrue(players.contains("Active\nAnn Baker (Ace)\n1 matches • 1–0\n8-ball SL5 • 9-ball SL6\n"));
        assertTrue(players.contains("Archived\nFlo Grant\n0 matches • 0–0 • archived\n"));
        tap("Ann Baker (Ace)");
        String profile = screenText();
        // The rating stays at the dashboard seed until the fifth 8-ball match is saved; with one
        // match saved it still reads SL5.
        assertTrue(profile.contains("8-ball dashboard rating\nSL5\n1 of 5 8-ball matches completed • SL5 remains at its dashboard seed until match 5 is saved."));
        // One match worth 2 points gives an average of 2.00.
        assertTrue(profile.contains("8-ball statistics\n1\nWins\n0\nLosses\n1\nMatches\n2.00\nAvg points\n"));
        assertTrue(profile.contains("9-ball statistics\n0\nWins\n0\nLosses\n0\nMatches\n"));
        assertTrue(profile.contains("Recent matches\n8-ball • Ann Baker 2–0 Bo Carter\nWinner: Ann Baker\n"));
    }

    @Test
    public void newMatchLeavesPlayerAOutOfBAndShowsTheRaces() {
        signedInHome();
        tap("New match");
        select(R.id.new_match_player_a, 4);
        Adapter choicesForB = ((Spinner) activity.findViewById(R.id.new_match_player_b)).getAdapter();
        // B's spinner has five entries; the loop skips position 0 and checks that none of
        // positions 1 to 4 is the player chosen as A.
        assertEquals(5, choicesForB.getCount());
        for (int position = 1; position < 5; position++) assertFalse("Dee Evans".equals(choicesForB.getItem(position).toString()));
        select(R.id.new_match_player_b, 2);
        // Position 1 selects 9-ball, so the readouts show the skill level with a race in points.
        select(R.id.new_match_game, 1);
        assertEquals("Stored 9-ball skill SL1 (level 1 of 9)", text(R.id.new_match_player_a_detail));
        assertEquals("Stored SL4 • race to 31 points", text(R.id.new_match_skill_b_readout));
        // Position 2 selects 8-ball; the race is given in racks and the skill block is hidden.
        select(R.id.new_match_game, 2);
        assertEquals("8-ball SL2 • race to 2 racks", text(R.id.new_match_player_a_detail));
        assertEquals("Bo Carter (SL3) must win 3 racks", text(R.id.new_match_eight_race_b));
        assertFalse(activity.findViewById(R.id.new_match_skill_block).isShown());
    }

    @Test
    public void beginMarksEveryMissingChoiceAndRefuses() {
        signedInHome();
        tap("New match");
        select(R.id.new_match_player_a, 1);
        // Only A is chosen, so Begin is refused.
        tap("Begin scoring");
        assertEquals("Select every required match option", toast());
        // A keeps its normal background while the three unchosen spinners switch to the error
        // background, and the page stays on New match.
        assertEquals(R.drawable.bg_input, background(activity.findViewById(R.id.new_match_player_a)));
        for (int id : new int[]{R.id.new_match_player_b, R.id.new_match_game, R.id.new_match_breaker}) {
            assertEquals(R.drawable.bg_input_error, background(activity.findViewById(id)));
        }
        assertTrue(activity.findViewById(R.id.new_match_begin).isShown());
    }

    @Test
    public void fewerThanTwoActivePlayersOpensTheTwoPlayersDialog() {
        signedInHome();
        PoolDatabaseHelper database = database();
        // Archiving four of the five active players leaves one, which is not enough to start a
        // match.
        for (Player player : database.getPlayers(true).subList(1, 5)) database.archivePlayer(player.id);
        tap("New match");
        assertEquals("Two players required", shadowOf(dialog()).getTitle().toString());
        pressDialogButton(BUTTON_POSITIVE);
        // The positive button opens the players page, whose first texts are "Back" and "Players".
        assertTrue(screenText().startsWith("Back\nPlayers\n"));
    }

    @Test
    public void nineBallIsScoredThroughTwoRacksToAWinnerAndSaved() {
        signedInHome();
        beginMatch(GameType.NINE_BALL);
        tapBall(1);
        tapBall(2);
        // Ball 2 is tapped a second time; after that only 1 point counts for A and a "Dead balls"
        // section appears.
        tapBall(2);
        described(TAP_BO).performClick();
        settle();
        // 1 of 14 rounds to 7%, with 14 − 1 = 13 still to go.
        assertTrue(screenText().contains("Dee Evans\n1/14 (SL1)\n7% • 13 to go\n"));
        assertTrue(screenText().contains("Dead balls\nAvailable balls"));
        tap("Defensive");
        // The defensive is counted on B's panel, which still shows 0 of 31.
        assertTrue(screenText().contains("Bo Carter\n0/31 (SL4)\n0% • 31 to go\nTime-Outs: 0 • Defensives: 1\n"));
        for (int ball = 3; ball <= 9; ball++) tapBall(ball);
        // The taps after the defensive raise A's score from 1 to 9 of 14.
        assertTrue(screenText().contains("Dee Evans\n9/14 (SL1)\n"));
        tap("New rack");
        assertTrue(screenText().contains("Breaker: Dee Evans"));
        for (int ball = 1; ball <= 5; ball++) tapBall(ball);
        described(TAP_BO).performClick();
        settle();
        // A reaches the race of 14 in the second rack and the winner line appears, which leads to
        // the 14–0 history line.
        assertTrue(screenText().contains("Winner: Dee Evans\n"));
        tap("Save completed match");
        assertEquals("1", text(R.id.home_match_count));
        tap("Match history");
        assertTrue(screenText().contains("9-ball • Dee Evans 14–0 Bo Carter\nWinner: Dee Evans\n"));
    }

    @Test
    public void longPressOnAPlayerPanelSetsThatPlayersRace() {
        signedInHome();
        beginMatch(GameType.NINE_BALL);
        // A long press opens the race dialog instead of ending the turn.
        described(TAP_BO).performLongClick();
        settle();
        assertEquals("Player race", shadowOf(dialog()).getTitle().toString());
        TextView points = (TextView) views(view -> view instanceof android.widget.EditText).get(0);
        points.setText("1000");
        pressDialogButton(BUTTON_POSITIVE);
        // 1000 is outside the accepted range of 1 to 999, so the dialog stays open and the field
        // shows the error.
        assertEquals("Enter 1 to 999 points", points.getError().toString());
        tap("SL2");
        // Tapping a skill-level button fills in that level's race, which is 19 for SL2.
        assertEquals("19", points.getText().toString());
        pressDialogButton(BUTTON_POSITIVE);
        assertNull(dialog());
        // The new race and skill level replace the defaults on B's panel.
        assertTrue(screenText().contains("Bo Carter\n0/19 (SL2)\n"));
    }

    @Test
    public void eightBallIsScoredToAWinner() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        tap("Win rack");
        tap("Assign groups");
        // Item 0 gives A solids and B stripes, as the two panel assertions below show.
        chooseItem(0);
        assertTrue(screenText().contains("Dee Evans\nTarget: 2 wins • 8-ball SL2\n1\nTime-Outs: 0 • Defensives: 0\nSolids\n"));
        assertTrue(screenText().contains("Bo Carter\nTarget: 3 wins • 8-ball SL3\n0\nTime-Outs: 0 • Defensives: 0\nStripes\n"));
        described(TAP_BO).performClick();
        settle();
        tap("Defensive");
        tap("Defensive");
        assertTrue(screenText().contains("Dee Evans\nTarget: 2 wins • 8-ball SL2\n1\nTime-Outs: 0 • Defensives: 1\n"));
        // Confirming Illegal 8 completes A's race of 2 and shows the winner with the save button.
        tap("Illegal 8");
        pressDialogButton(BUTTON_POSITIVE);
        assertTrue(screenText().contains("Winner: Dee Evans\nSave completed match\n"));
    }

    @Test
    public void timeOutIsOnePerRackWithATimerThatTurnsRedAtOneMinute() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        tap("Time-Out (1 remaining)");
        assertEquals("Dee Evans Time-Out", shadowOf(dialog()).getTitle().toString());
        // idleFor advances the looper clock by 61 seconds, so the time-out dialog reads 01:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screenText().contains("01:01\nOne minute reached\n"));
        // From one minute on, the time-out clock is drawn in the opaque red 0xFFE94F4F.
        assertEquals(0xFFE94F4F, ((TextView) withText("01:01")).getCurrentTextColor());
        pressDialogButton(BUTTON_POSITIVE);
        assertNull(dialog());
        tap("Time-Out (0 remaining)");
        // Only one time-out is allowed per rack, so a second request is refused with this message.
        assertEquals("No more Time-Outs", shadowOf(dialog()).getMessage().toString());
        pressDialogButton(BUTTON_POSITIVE);
        tap("Win rack");
        // Winning the rack restores the time-out allowance to 1.
        assertTrue(screenText().contains("Time-Out (1 remaining)"));
    }

    @Test
    public void theInningTimerUnderTheActivePlayerTurnsRedAfterAMinute() throws Exception {
        signedInHome();
        PoolDatabaseHelper database = database();
        Player dee = database.getPlayers(true).get(3), bo = database.getPlayers(true).get(1);
        ScoringEngine engine = new ScoringEngine(GameType.NINE_BALL, dee.id, dee.name, bo.id, bo.name, 14, 31, 1);
        java.lang.reflect.Field inningStart = ScoringEngine.class.getDeclaredField("inningStartedAt");
        inningStart.setAccessible(true);
        // Reflection sets the private inningStartedAt field to 65 seconds in the past, so the
        // restored shot clock has already passed a minute; it depends on that field keeping its
        // name.
        inningStart.setLong(engine, System.currentTimeMillis() - 65_000);
        new ActiveMatchStore(activity).save(engine);
        controller.pause().stop().destroy();
        launch();
        activity.findViewById(R.id.home_resume).performClick();
        settle();
        TextView timer = (TextView) views(view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith("Shot Clock")).get(0);
        // Any value from 01:00 to 01:59 is accepted, to allow for time passing while the test
        // runs.
        assertTrue(timer.getText().toString().matches("Shot Clock 01:[0-5][0-9]"));
        assertEquals(0xFFE94F4F, timer.getCurrentTextColor());
        View row = (View) timer.getParent();
        // The shot clock is laid out in the right half of its row.
        assertTrue(timer.getLeft() > row.getWidth() / 2);
    }

    @Test
    public void undoReopensAWonMatchAndSaysWhenNothingIsLeft() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        tap("Undo");
        // With no action recorded, Undo only shows a toast.
        assertEquals("Nothing to undo", toast());
        tap("Win rack");
        tap("Win rack");
        // The two rack wins finish A's race of 2, and undoing from the winner screen reopens the
        // match at 1.
        tap("Undo last action");
        assertTrue(screenText().contains("Dee Evans\nTarget: 2 wins • 8-ball SL2\n1\n"));
        assertTrue(screenText().contains("Win rack"));
    }

    @Test
    public void moreMenuShowsRackHistoryOptionsAndAbandons() {
        signedInHome();
        beginMatch(GameType.NINE_BALL);
        for (int ball = 1; ball <= 9; ball++) tapBall(ball);
        tap("New rack");
        // Rack 1 scores 10 points for A, and one more ball in rack 2 brings the total to 11.
        tapBall(1);
        described(TAP_BO).performClick();
        settle();
        tap("More •••");
        // In the More menu, item 0 is rack history, item 1 is options and item 2 is abandon.
        chooseItem(0);
        assertTrue(screenText().contains("Rack 2 of 2\n"));
        assertTrue(screenText().contains("Dee Evans\nRack points: 1\nTotal points: 11\n"));
        // The "‹" control steps back one rack, from 2 of 2 to 1 of 2.
        tap("‹");
        assertTrue(screenText().contains("Rack 1 of 2\n"));
        assertTrue(screenText().contains("Dee Evans\nRack points: 10\nTotal points: 10\n"));
        tap("Close");
        tap("More •••");
        chooseItem(1);
        // Clicking every checkbox toggles each option, which hides the innings line.
        views(view -> view instanceof android.widget.CheckBox).forEach(View::performClick);
        pressDialogButton(BUTTON_POSITIVE);
        assertFalse(screenText().contains("Recorded innings so far"));
        tap("Defensive");
        assertTrue(screenText().contains("Tap this box to end the active player's turn\nBo Carter\n"));
        assertTrue(screenText().contains("Time-Outs: 0 • Defensives: 1\nShot Clock"));
        tap("More •••");
        chooseItem(2);
        // Confirming abandon returns to home, where no match is left to recover.
        pressDialogButton(BUTTON_POSITIVE);
        assertFalse(activity.findViewById(R.id.home_recovery_card).isShown());
    }

    @Test
    public void eightBallRackHistoryListsRacksAndTheRackInProgress() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        tap("Win rack");
        tap("Illegal 8");
        pressDialogButton(BUTTON_POSITIVE);
        tap("More •••");
        chooseItem(0);
        // Finished racks list how each was won and its winner; the current rack lists the score
        // and the player at the table.
        assertTrue(screenText().contains("Rack 1\nLegal win • Winner: Dee Evans\nRack 2\nIllegal 8 • Winner: Bo Carter\n"
                + "Rack 3 • In progress\nDee Evans 1–1 Bo Carter\nAt table: Bo Carter\n"));
    }

    @Test
    public void uncheckingTheInningsOptionHidesTheEightBallInningsLine() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        assertTrue(screenText().contains("Recorded innings so far"));
        tap("More •••");
        chooseItem(1);
        // The first checkbox in the options dialog is the innings option.
        views(view -> view instanceof android.widget.CheckBox).get(0).performClick();
        pressDialogButton(BUTTON_POSITIVE);
        assertFalse(screenText().contains("Recorded innings so far"));
    }

    @Test
    public void backLeadsFromEachScreen() {
        signedInHome();
        beginMatch(GameType.NINE_BALL);
        tap("More •••");
        chooseItem(0);
        // Back from rack history returns to scoring, and back from scoring asks whether to abandon
        // the match.
        activity.onBackPressed();
        settle();
        assertTrue(screenText().contains("Available balls"));
        activity.onBackPressed();
        settle();
        assertEquals("Abandon this match?", shadowOf(dialog()).getTitle().toString());
        pressDialogButton(BUTTON_POSITIVE);
        tap("Players");
        activity.onBackPressed();
        settle();
        assertTrue(activity.findViewById(R.id.home_new_match).isShown());
        activity.onBackPressed();
        // Back on home finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void matchHistoryListsNewestFirst() throws Exception {
        signedInHome();
        PoolDatabaseHelper database = database();
        database.saveCompletedMatch(wonEightBallMatch(database.getPlayers(true).get(0), database.getPlayers(true).get(1)));
        // Keeps the two saves apart in time, so newest-first order does not depend on a tie.
        Thread.sleep(5);
        database.saveCompletedMatch(wonEightBallMatch(database.getPlayers(true).get(2), database.getPlayers(true).get(3)));
        tap("Match history");
        String history = screenText();
        // The second save is listed above the first.
        assertTrue(history.indexOf("Cal Dunn 2–0 Dee Evans") < history.indexOf("Ann Baker 2–0 Bo Carter"));
    }

    @Test
    public void formulaAndRulesPageShowsTheRatingFormula() {
        signedInHome();
        tap("Formula & rules");
        assertTrue(screenText().startsWith("Back\nFormula & rules\nOpponent-adjusted rating\nNew rating = old rating + K × (performance − expected)\n"));
    }

    @Test
    public void aMatchInProgressSurvivesTheActivityAndCanBeReplaced() {
        signedInHome();
        beginMatch(GameType.EIGHT_BALL);
        tap("Win rack");
        controller.pause().stop().destroy();
        launch();
        assertEquals("8-ball: Dee Evans 1–0 Bo Carter", text(R.id.home_recovery_summary));
        activity.findViewById(R.id.home_resume).performClick();
        settle();
        assertTrue(screenText().contains("Dee Evans\nTarget: 2 wins • 8-ball SL2\n1\n"));
        activity.onBackPressed();
        // The positive answer abandons the resumed match.
        pressDialogButton(BUTTON_POSITIVE);
        beginMatch(GameType.NINE_BALL);
        activity.onBackPressed();
        // The negative answer keeps the new 9-ball match, so it is stored in progress when the
        // activity is destroyed.
        pressDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();
        launch();
        tap("New match");
        assertEquals("Replace the in-progress match?", shadowOf(dialog()).getTitle().toString());
        pressDialogButton(BUTTON_POSITIVE);
        assertTrue(activity.findViewById(R.id.new_match_begin).isShown());
        // Agreeing to replace clears the stored match before the new-match page opens.
        assertNull(new ActiveMatchStore(activity).restore());
    }
}
