/*
 * Shared harness that runs MainActivity under Robolectric and steps through it the way a scorer
 * would. @Before starts a DashboardServer, and launch builds the activity. Each helper finds a
 * view by its text, its content description or the dialog on top, acts on it, then calls settle,
 * so background online threads and main-looper messages are done before the next step. @After
 * first settles, then destroys an activity that is still alive, stops the server and closes the
 * lazily opened database, in that order.
 */
package com.cyrato.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrato.app.data.Player;
import com.cyrato.app.data.PoolDatabaseHelper;
import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.ScoringEngine;

import dashboard.DashboardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Runs MainActivity against the dashboard stand-in and taps through it as a scorer would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScorerTestBase {
    /**
     * These credentials must be accepted by the DashboardServer, since signedInHome asserts that
     * home appears after using them.
     */
    static final String SCORER = "scorer@example.com";
    static final String PASSWORD = "break-and-run";

    DashboardServer dashboard;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Created on first use by database(), because it needs the launched activity as its context.
     */
    private PoolDatabaseHelper database;

    @Before
    public void startDashboard() throws Exception {
        dashboard = DashboardServer.start();
    }

    @After
    public void stopDashboard() {
        // Settling first lets any online work started by the test's last tap finish before the
        // server is stopped and the database closed.
        settle();
        // Tests that destroyed the activity themselves leave the controller set; the isDestroyed
        // check keeps it from being destroyed twice.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        dashboard.stop();
        if (database != null) database.close();
    }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume, and settle then lets
        // start-up online calls finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.account_email)).setText(email);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        activity.findViewById(R.id.account_sign_in).performClick();
        settle();
    }

    /** Launches signed out, signs in with the stand-in's scorer account and waits for home. */
    MainActivity signedInHome() {
        launch();
        signIn(SCORER, PASSWORD);
        // The new match button exists only on home, so finding it confirms that sign-in succeeded.
        assertNotNull("home shown", activity.findViewById(R.id.home_new_match));
        return activity;
    }

    /** A completed 8-ball match that a wins 2-0 against b. */
    static ScoringEngine wonEightBallMatch(Player a, Player b) {
        ScoringEngine engine = new ScoringEngine(GameType.EIGHT_BALL, a.id, a.displayName(), b.id, b.displayName(), 2, 2, 0,
                a.eightBallSkillLevel, b.eightBallSkillLevel);
        // Two rack wins on the same engine finish the match; callers rely on it reading as a 2–0
        // win for a, as in the history line "2–0".
        engine.winEightBallRack(false);
        engine.winEightBallRack(false);
        return engine;
    }

    PoolDatabaseHelper database() {
        if (database == null) database = new PoolDatabaseHelper(activity);
        return database;
    }

    /** Runs the main looper until no online call is in flight and nothing is left to deliver. */
    static void settle() {
        // At most 800 rounds with a 25 ms sleep each, so roughly 20 seconds before the test fails.
        for (int round = 0; round < 800; round++) {
            // Running due main-looper tasks can start new online threads, so the check for threads
            // comes after this call.
            shadowOf(Looper.getMainLooper()).idle();
            // Background work is recognised only by the thread-name prefix, so a thread with any
            // other name is not waited for.
            boolean running = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.isAlive() && thread.getName().startsWith("hostgator-"));
            // Returns only when no such thread is alive and the looper is idle, since a finishing
            // thread posts its results back to the looper.
            if (!running && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("online work did not finish");
    }

    /** The views of the screen, or of the dialog on top when one is showing. */
    List<View> views(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // A showing dialog takes priority, so searches and taps land on it and not on the screen
        // underneath.
        collect(dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView(), match, found);
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // A hidden view and its whole subtree are skipped, so text on hidden screens never
        // matches.
        if (!view.isShown()) return;
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), match, found);
        }
    }

    View withText(String text) {
        List<View> found = views(view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
        if (found.isEmpty()) fail("no view shows \"" + text + "\" in:\n" + screenText());
        // Several matches can exist; the first one in depth-first order is used.
        return found.get(0);
    }

    View described(String description) {
        // String.valueOf turns a missing description into "null", which never equals a real
        // description.
        List<View> found = views(view -> description.equals(String.valueOf(view.getContentDescription())));
        if (found.isEmpty()) fail("no view described as \"" + description + "\"");
        return found.get(0);
    }

    /** Taps ball n in the available-balls box of the 9-ball screen. */
    void tapBall(int n) {
        // Matches "Ball n" or "Available ball n", optionally followed by a space and more text;
        // for n = 1 the required space keeps "Ball 10" from matching.
        List<View> found = views(view -> view.isClickable() && String.valueOf(view.getContentDescription()).matches("(Available b|B)all " + n + "( .*)?"));
        if (found.isEmpty()) fail("ball " + n + " is not available");
        found.get(0).performClick();
        settle();
    }

    /** Taps the view that shows the text, or the card around it that takes the tap. */
    void tap(String text) {
        View view = withText(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle();
    }

    /** From home: a new match of Dee Evans (9-ball SL1, 8-ball SL2) against Bo Carter (SL4, SL3), Dee breaking. */
    void beginMatch(GameType game) {
        tap("New match");
        select(R.id.new_match_player_a, 4);
        select(R.id.new_match_player_b, 2);
        // The game position is the GameType ordinal plus one, so no game selects position 0.
        select(R.id.new_match_game, game.ordinal() + 1);
        select(R.id.new_match_breaker, 1);
        tap("Begin scoring");
    }

    /** Every text on show, one a line. */
    String screenText() {
        StringBuilder text = new StringBuilder();
        // One line per TextView in traversal order, so tests can assert adjacent texts as a single
        // string joined by "\n".
        for (View view : views(view -> view instanceof TextView)) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    /** The dialog on top, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog even after it is dismissed, so isShowing is checked
        // to make a closed dialog read as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void chooseItem(int index) {
        // Assumes a dialog is showing; if dialog() returns null this call fails.
        shadowOf(dialog()).clickOnItem(index);
        settle();
    }

    static void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    static String toast() {
        // Returns the most recent toast, so after a step that shows no toast the earlier text is
        // still returned.
        return ShadowToast.getTextOfLatestToast();
    }
}
