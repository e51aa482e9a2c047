/*
 * Runs a pool scorer app in one activity, building every screen in code: scorer sign-in, home,
 * players and profiles, match history, rules, the new-match form, and live scoring for 8-ball and
 * 9-ball. Each show method sets currentScreen, builds a detached view tree and hands it to
 * setPage, which replaces the whole content view and stops the inning timer. The live match lives
 * in activeEngine; scoring actions change it, save it through ActiveMatchStore so onCreate can
 * restore it, and redraw the screen from scratch. Completed matches go to the local database and
 * are then synchronized by the online service. Callbacks from that service sign the scorer out and
 * return to sign-in whenever the message reads like an authentication failure.
 */
package com.cyrato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrato.app.data.ActiveMatchStore;
import com.cyrato.app.data.MatchSummary;
import com.cyrato.app.data.Player;
import com.cyrato.app.data.PlayerStats;
import com.cyrato.app.data.PoolDatabaseHelper;
import com.cyrato.app.domain.EightBallRace;
import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.NineBallRace;
import com.cyrato.app.domain.ScoringEngine;
import com.cyrato.app.online.HostGatorOnlineService;
import com.cyrato.app.ui.PoolBallView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * All mutable state sits in the fields below, and the UI is rebuilt from that state rather than
 * updated in place, so redrawing a screen is always a full rebuild.
 */
public final class MainActivity extends Activity {
    private static final int GREEN = Color.rgb(8, 127, 120);
    private static final int GREEN_DARK = Color.rgb(16, 36, 58);
    private static final int GOLD = Color.rgb(243, 165, 31);
    private static final int CREAM = Color.rgb(255, 243, 214);
    private static final int BACKGROUND = Color.rgb(246, 241, 229);
    /**
     * The three scorer colours mark how long the inning timer has run: yellow from 20 s, orange
     * from 45 s and red from 60 s. Red also marks a used Time-Out and a Time-Out that has reached
     * one minute.
     */
    private static final int SCORER_YELLOW = Color.rgb(251, 192, 45);
    private static final int SCORER_ORANGE = Color.rgb(245, 124, 0);
    private static final int SCORER_RED = Color.rgb(233, 79, 79);

    private PoolDatabaseHelper database;
    private HostGatorOnlineService onlineService;
    private ActiveMatchStore activeMatchStore;
    private SharedPreferences preferences;
    /**
     * Null whenever no match is in progress. Screen builders such as nineBallPlayerPanel,
     * scoreCard and nineBallBox read it without a null check, so they must only run while a match
     * is active.
     */
    private ScoringEngine activeEngine;
    /**
     * Holds a tag for the screen now showing: LOGIN, HOME, NEW_MATCH, LIVE, RACK_HISTORY, PLAYERS,
     * PROFILE, HISTORY or RULES. Back handling, the timer ticker and asynchronous callbacks read
     * it to decide what to redraw.
     */
    private String currentScreen = "HOME";
    /**
     * The handler, ticker and view together form the inning timer. The view is the timer label on
     * the current live screen and is cleared every time setPage swaps screens.
     */
    private Handler inningTimerHandler;
    private Runnable inningTimerTicker;
    private TextView inningTimerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new PoolDatabaseHelper(this);
        onlineService = new HostGatorOnlineService(this, database);
        activeMatchStore = new ActiveMatchStore(this);
        preferences = getSharedPreferences("scorer-options", MODE_PRIVATE);
        inningTimerHandler = new Handler(getMainLooper());
        // A null result means there is no match to resume. A non-null engine makes showHome show
        // the recovery card.
        activeEngine = activeMatchStore.restore();
        if (onlineService.isSignedIn()) {
            showHome();
            // This refresh is quiet unless it fails. Because returnHome is true, it redraws home
            // and then pushes any scores still waiting to be synchronized.
            refreshPlayersFromDashboard(false, true);
        } else {
            showRequiredSignIn();
        }
    }

    /**
     * Only the queued ticker is removed. The timer view reference is kept so onResume can restart
     * the same timer.
     */
    @Override protected void onPause() { pauseInningTimer(); super.onPause(); }

    @Override protected void onResume() {
        super.onResume();
        // resumeInningTimer does nothing unless a live, unfinished match screen has a timer view.
        // Elapsed time is measured from the engine's inning start, so the display catches up after
        // the pause.
        resumeInningTimer();
    }

    @Override protected void onDestroy() {
        stopInningTimer();
        // Saving here lets the next onCreate restore the match through activeMatchStore.restore.
        if (activeEngine != null) activeMatchStore.save(activeEngine);
        database.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Sign-in and home leave the activity through the default behaviour. Rack history returns
        // to scoring, a live match asks before it is abandoned, and every other screen goes back
        // to home.
        if ("LOGIN".equals(currentScreen)) super.onBackPressed();
        else if ("HOME".equals(currentScreen)) super.onBackPressed();
        else if ("RACK_HISTORY".equals(currentScreen) && activeEngine != null) showLiveScoring();
        else if ("LIVE".equals(currentScreen) && activeEngine != null) confirmAbandonMatch();
        else showHome();
    }

    private void showHome() {
        if (!requireSignedIn()) return;
        currentScreen = "HOME";
        // Light status-bar icons are requested because the status bar is painted with the pale
        // background colour.
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_home);
        // Only active players are counted on the home card.
        List<Player> activePlayers = database.getPlayers(true);
        ((TextView) page.findViewById(R.id.home_player_count)).setText(String.valueOf(activePlayers.size()));
        ((TextView) page.findViewById(R.id.home_match_count)).setText(String.valueOf(database.getMatchCount()));
        LinearLayout recovery = page.findViewById(R.id.home_recovery_card);
        // The recovery card shows only when a match was restored or is still in progress. It is
        // filled from the engine's game name and both names and scores.
        if (activeEngine != null) {
            recovery.setVisibility(View.VISIBLE);
            ((TextView) page.findViewById(R.id.home_recovery_summary)).setText(getString(R.string.recovery_summary,
                    activeEngine.getGameType().displayName, activeEngine.getPlayerName(0), activeEngine.getScore(0),
                    activeEngine.getScore(1), activeEngine.getPlayerName(1)));
            page.findViewById(R.id.home_resume).setOnClickListener(v -> showLiveScoring());
        } else {
            recovery.setVisibility(View.GONE);
        }
        page.findViewById(R.id.home_new_match).setOnClickListener(v -> showNewMatch());
        page.findViewById(R.id.home_players).setOnClickListener(v -> showPlayers());
        page.findViewById(R.id.home_history).setOnClickListener(v -> showMatchHistory());
        page.findViewById(R.id.home_rules).setOnClickListener(v -> showFormulaAndRules());
        // Signing out does not clear activeEngine, so a match in progress is still offered for
        // recovery after the next sign-in.
        page.findViewById(R.id.home_logout).setOnClickListener(v -> {
            onlineService.signOut();
            toast("Signed out");
            showRequiredSignIn();
        });
        setPage(page);
    }

    /**
     * Guard used at the top of most screen methods. When signed out it switches to the sign-in
     * screen and returns false, so the caller must return at once.
     */
    private boolean requireSignedIn() {
        if (onlineService.isSignedIn()) return true;
        showRequiredSignIn();
        return false;
    }

    /**
     * Reuses the account layout as a mandatory sign-in page. The back button is hidden, and if the
     * service is not configured the setup message replaces the form.
     */
    private void showRequiredSignIn() {
        currentScreen = "LOGIN";
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_account);
        page.findViewById(R.id.screen_back).setVisibility(View.GONE);
        ((TextView) page.findViewById(R.id.account_title)).setText("Scorer sign in");
        TextView status = page.findViewById(R.id.account_status);
        TextView pending = page.findViewById(R.id.account_pending);
        TextView setup = page.findViewById(R.id.account_setup_message);
        LinearLayout signInForm = page.findViewById(R.id.account_sign_in_form);
        Button sync = page.findViewById(R.id.account_sync);
        Button signOut = page.findViewById(R.id.account_sign_out);
        status.setText("Sign in with an active scorer account before using this device.");
        pending.setVisibility(View.GONE);
        boolean configured = onlineService.isConfigured();
        setup.setVisibility(configured ? View.GONE : View.VISIBLE);
        signInForm.setVisibility(configured ? View.VISIBLE : View.GONE);
        // The sync and sign-out buttons belong to a signed-in account view and are hidden on this
        // page.
        sync.setVisibility(View.GONE); signOut.setVisibility(View.GONE);
        EditText email = page.findViewById(R.id.account_email);
        EditText password = page.findViewById(R.id.account_password);
        Button signIn = page.findViewById(R.id.account_sign_in);
        Button reset = page.findViewById(R.id.account_reset);
        // The button is disabled while the request runs so it cannot be sent twice. It is enabled
        // again only on failure, because success leaves this screen through
        // refreshPlayersFromDashboard(true, true).
        signIn.setOnClickListener(v -> {
            signIn.setEnabled(false);
            onlineService.signIn(email.getText().toString(), password.getText().toString(), (success, message) -> {
                toast(message);
                if (success) refreshPlayersFromDashboard(true, true); else signIn.setEnabled(true);
            });
        });
        // Reset is enabled again whatever the outcome, since the page stays open either way.
        reset.setOnClickListener(v -> {
            reset.setEnabled(false);
            onlineService.sendPasswordReset(email.getText().toString(), (success, message) -> {
                reset.setEnabled(true);
                toast(message);
            });
        });
        setPage(page);
    }

    /**
     * Downloads the player roster. showMessage toasts the result even on success. returnHome
     * always rebuilds home and then synchronizes pending scores. Without returnHome, home is
     * redrawn only after a success while home is already showing, so the counts update without
     * pulling the scorer off another screen.
     */
    private void refreshPlayersFromDashboard(boolean showMessage, boolean returnHome) {
        onlineService.refreshDashboardPlayers((success, message) -> {
            // An authentication failure signs out first, so the sign-in screen shown next starts
            // from a clean session.
            if (!success && isAuthenticationFailure(message)) {
                onlineService.signOut();
                toast(message);
                showRequiredSignIn();
                return;
            }
            if (showMessage || !success) toast(message);
            if (returnHome) {
                showHome();
                syncPendingScores(false);
            } else if (success && "HOME".equals(currentScreen)) {
                showHome();
            }
        });
    }

    /**
     * Pushes locally saved matches to the online service. It does nothing when signed out, because
     * requests would only fail with an authentication message.
     */
    private void syncPendingScores(boolean showIfAlreadySynced) {
        if (!onlineService.isSignedIn()) return;
        onlineService.synchronize((success, message) -> {
            if (!success && isAuthenticationFailure(message)) {
                onlineService.signOut();
                toast(message);
                showRequiredSignIn();
                return;
            }
            // A toast appears on failure, when the caller asked for one, or when matches are still
            // pending after the call, so a fully successful quiet sync stays silent.
            if (!success || showIfAlreadySynced || database.getPendingSyncCount() > 0) toast(message);
            if (success) {
                if ("HISTORY".equals(currentScreen)) showMatchHistory();
                // The follow-up refresh uses returnHome false, which never calls back into
                // syncPendingScores, so the two methods cannot loop.
                refreshPlayersFromDashboard(false, false);
            }
        });
    }

    /**
     * Classifies a service message by matching keywords in its lower-cased text. For example,
     * "Session expired" matches "expired" and returns true, while a null message returns false.
     * Locale.US keeps the lower-casing independent of the device language.
     */
    private boolean isAuthenticationFailure(String message) {
        if (message == null) return false;
        String lower = message.toLowerCase(Locale.US);
        return lower.contains("sign in") || lower.contains("expired") || lower.contains("unauthorized")
                || lower.contains("not authorized") || lower.contains("scorer account");
    }

    /**
     * Draws the 9-ball screen in this order: both player panels, then either the winner block or
     * the shot clock, ball board, New rack button, turn actions, footer and optional innings line.
     * It needs a non-null activeEngine.
     */
    private void showNineBallScoring() {
        if (!requireSignedIn()) return;
        currentScreen = "LIVE";
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_nine_ball);
        LinearLayout scoreboard = horizontal();
        scoreboard.setGravity(Gravity.TOP);
        scoreboard.addView(nineBallPlayerPanel(0), weighted());
        scoreboard.addView(nineBallPlayerPanel(1), weighted());
        page.addView(scoreboard);
        // A finished match offers only saving or undoing the last action, and no timer is started.
        if (activeEngine.isComplete()) {
            TextView winner = titleText("Winner: " + activeEngine.getPlayerName(activeEngine.getWinnerIndex()));
            winner.setGravity(Gravity.CENTER); winner.setTextColor(GREEN_DARK); winner.setPadding(0, dp(20), 0, dp(10));
            page.addView(winner);
            page.addView(primaryButton("Save completed match", v -> saveActiveMatch()));
            page.addView(button("Undo last action", v -> undoActive()));
            setPage(page);
            return;
        }
        // The timer row is added before the board so it sits directly under the scoreboard, on the
        // side of the player at the table.
        TextView inningTimer = addInningTimerBelowActivePlayer(page);
        page.addView(nineBallBoard());
        Button newRack = primaryButton("New rack", v -> act(activeEngine::newNineBallRack));
        // New rack is enabled only once the engine reports the rack complete, and the disabled
        // button is dimmed to 42 % opacity.
        newRack.setEnabled(activeEngine.isNineBallRackComplete());
        newRack.setAlpha(newRack.isEnabled() ? 1f : .42f);
        page.addView(newRack);
        TextView actions = body("Turn actions"); actions.setGravity(Gravity.CENTER); actions.setTypeface(Typeface.DEFAULT, Typeface.BOLD); actions.setPadding(0, dp(8), 0, 0);
        page.addView(actions);
        LinearLayout turnActions = horizontal();
        // The label reflects the player at the table when the screen is drawn. The click reads the
        // current index again, at the moment it is tapped.
        Button timeOut = button(timeOutButtonLabel(activeEngine.getCurrentIndex()), v -> startTimeOut(activeEngine.getCurrentIndex()));
        highlightUsedTimeOut(timeOut, activeEngine.getCurrentIndex());
        turnActions.addView(timeOut, weighted());
        // The endRunOnDefense preference decides whether a Defensive also ends the shooter's run.
        turnActions.addView(button("Defensive", v -> act(() -> activeEngine.recordDefense(endRunOnDefense()))), weighted());
        page.addView(turnActions);
        LinearLayout footer = horizontal();
        footer.addView(button("Undo", v -> undoActive()), weighted());
        footer.addView(button("More •••", v -> showScoringMenu()), weighted());
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        footerParams.setMargins(0, dp(14), 0, 0); page.addView(footer, footerParams);
        if (useInnings()) {
            // The innings figure is printed to one decimal place, so half-innings show as .5.
            TextView innings = body(String.format(Locale.US, "Recorded innings so far: %.1f • Breaker: %s",
                    activeEngine.getRecordedInnings(), activeEngine.getPlayerName(activeEngine.getBreakerIndex())));
            innings.setGravity(Gravity.CENTER); innings.setTextSize(10f); innings.setSingleLine(true); innings.setPadding(0, dp(5), 0, 0); page.addView(innings);
        }
        setPage(page);
        // The timer must start after setPage, because setPage calls stopInningTimer, which clears
        // the timer view reference.
        startInningTimer(inningTimer);
    }

    /**
     * Builds one player's 9-ball panel: name, score over target with skill label, progress bar,
     * percentage, remaining points and counts. During play the active player's panel is
     * highlighted.
     */
    private View nineBallPlayerPanel(int index) {
        LinearLayout panel = vertical(); panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(8), dp(10), dp(8), dp(8));
        panel.setBackgroundResource(!activeEngine.isComplete() && activeEngine.getCurrentIndex() == index
                ? R.drawable.bg_active_card : R.drawable.bg_card);
        // Tapping the other player's panel ends the active turn with endTurn(false). The active
        // player's own panel has no tap action.
        if (!activeEngine.isComplete() && activeEngine.getCurrentIndex() != index) {
            panel.setOnClickListener(v -> act(() -> activeEngine.endTurn(false)));
            panel.setContentDescription("End the active turn and switch to " + activeEngine.getPlayerName(index));
        }
        // A long press opens this player's race dialog.
        panel.setOnLongClickListener(v -> { showNineBallPlayerDialog(index); return true; });
        addScoringPlayerIdentity(panel, index, 17);
        String skill = NineBallRace.label(activeEngine.getSkillLevel(index));
        TextView score = titleText(activeEngine.getScore(index) + "/" + activeEngine.getTarget(index) + " (" + skill + ")");
        score.setTextSize(25); score.setTextColor(GREEN_DARK); score.setGravity(Gravity.CENTER); panel.addView(score);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's maximum is the target and its progress is clamped to it. A score of 52 against
        // a target of 50 therefore shows a full bar rather than overflowing.
        progress.setMax(activeEngine.getTarget(index));
        progress.setProgress(Math.min(activeEngine.getScore(index), activeEngine.getTarget(index)));
        progress.setProgressTintList(ColorStateList.valueOf(GREEN));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(CREAM));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(12));
        progressParams.setMargins(dp(2), dp(3), dp(2), dp(2)); panel.addView(progress, progressParams);
        // The percentage is rounded from a float division. For example, 23 of 46 gives round(2300f
        // / 46) = 50, shown as "50% • 23 to go".
        int percent = Math.round(activeEngine.getScore(index) * 100f / activeEngine.getTarget(index));
        // The points still needed never go below zero, even when the score passes the target.
        TextView status = body(percent + "% • " + Math.max(0, activeEngine.getTarget(index) - activeEngine.getScore(index)) + " to go");
        status.setGravity(Gravity.CENTER); status.setTextSize(12); panel.addView(status);
        TextView counts = body("Time-Outs: " + activeEngine.getTimeouts(index) + " • Defensives: " + activeEngine.getDefenses(index));
        counts.setGravity(Gravity.CENTER); counts.setTextSize(12); panel.addView(counts);
        if (!activeEngine.isComplete() && activeEngine.getCurrentIndex() != index) {
            TextView tapHint = body("Tap this box to end the active player's turn");
            tapHint.setTextColor(GREEN_DARK); tapHint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tapHint.setGravity(Gravity.CENTER); panel.addView(tapHint);
        }
        return panel;
    }

    /**
     * Lays out the ball board by owner code. Codes 0 and 1 are the players' boxes side by side,
     * code 2 is the dead-ball box, and -1 gathers the selectable balls under Available balls.
     */
    private View nineBallBoard() {
        LinearLayout board = vertical();
        LinearLayout players = horizontal();
        players.setGravity(Gravity.TOP);
        players.addView(nineBallBox("", 0, false, true), weighted());
        players.addView(nineBallBox("", 1, false, true), weighted());
        board.addView(players);
        board.addView(nineBallBox("Dead balls", 2, false, false));
        board.addView(nineBallBox("Available balls", -1, true, false));
        return board;
    }

    /**
     * Builds one box holding the balls whose owner equals owner. The minimum height is 72 dp when
     * compact, 142 dp when selectable and 88 dp otherwise. Only a player box can match the current
     * index and be highlighted.
     */
    private LinearLayout nineBallBox(String heading, int owner, boolean selectable, boolean compact) {
        LinearLayout box = card();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setMinimumHeight(dp(compact ? 72 : selectable ? 142 : 88));
        if (owner == activeEngine.getCurrentIndex() && !activeEngine.isComplete()) box.setBackgroundResource(R.drawable.bg_active_card);
        if (heading != null && !heading.isEmpty()) { TextView title = titleText(heading); title.setTextSize(16); title.setGravity(Gravity.CENTER); box.addView(title); }
        if (selectable) { TextView hint = body("Selections move when the turn ends"); hint.setTextSize(12); hint.setGravity(Gravity.CENTER); box.addView(hint); }
        int ballCount = 0;
        // Balls are always split into rows of 1–5 and 6–9, so a box shows at most two rows.
        if (compact) {
            ballCount += addNineBallBoxRow(box, owner, selectable, true, 1, 5);
            ballCount += addNineBallBoxRow(box, owner, selectable, true, 6, 9);
        } else {
            ballCount += addNineBallBoxRow(box, owner, selectable, false, 1, 5);
            ballCount += addNineBallBoxRow(box, owner, selectable, false, 6, 9);
        }
        // Only the dead-ball box shows "None" when it is empty. Player boxes and the available box
        // keep their empty rows instead.
        if (ballCount == 0 && !compact && !selectable) { TextView empty = body("None"); empty.setGravity(Gravity.CENTER); box.addView(empty); }
        return box;
    }

    /**
     * Adds one row of balls numbered firstBall to lastBall that belong to owner, and returns how
     * many were added. Balls in the dead box are drawn as dead.
     */
    private int addNineBallBoxRow(LinearLayout box, int owner, boolean selectable, boolean compact,
            int firstBall, int lastBall) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER); int added = 0;
        for (int ballNumber = firstBall; ballNumber <= lastBall; ballNumber++) {
            if (activeEngine.getNineBallOwner(ballNumber) != owner) continue;
            PoolBallView ball = new PoolBallView(this, ballNumber);
            if (owner == 2) ball.setDead(true);
            // In the available box, the engine's pending mark sets the look: 1 draws the ball as a
            // pocketed selection and 2 as dead. Each tap asks the engine to cycle the mark, and
            // act then redraws the board.
            if (selectable) {
                int mark = activeEngine.getPendingNineBallMark(ballNumber);
                if (mark == 1) ball.setPocketedSelection(true);
                else if (mark == 2) ball.setDead(true);
                // The loop variable changes on each pass, so it is copied to an effectively final
                // local for the lambda.
                int selectedBall = ballNumber;
                ball.setOnClickListener(v -> act(() -> activeEngine.cycleNineBallSelection(selectedBall)));
            }
            // Compact player boxes use 22 dp balls with 1 dp side margins; the other boxes use 44
            // dp balls with 2 dp margins.
            int size = dp(compact ? 22 : 44);
            LinearLayout.LayoutParams ballParams = new LinearLayout.LayoutParams(size, size);
            ballParams.setMargins(dp(compact ? 1 : 2), dp(1), dp(compact ? 1 : 2), dp(1)); row.addView(ball, ballParams); added++;
        }
        // Minimum heights keep the rows the same size while balls move between boxes, so the
        // layout does not jump as the rack is scored.
        if (compact) row.setMinimumHeight(dp(22) + dp(1) * 2);
        else if (selectable) row.setMinimumHeight(dp(46));
        // An empty row is still added to compact and selectable boxes to hold their height. Empty
        // rows in the dead box are dropped.
        if (added > 0 || selectable || compact) box.addView(row);
        return added;
    }

    /**
     * The menu positions map to rack history, app options and abandon. For 9-ball, rack history
     * opens at the last frame, which is the rack in progress.
     */
    private void showScoringMenu() {
        if (!requireSignedIn()) return;
        String[] items = {"Rack history", "App options", "Abandon match"};
        new AlertDialog.Builder(this).setTitle("Scoring options").setItems(items, (dialog, which) -> {
            if (which == 0) {
                if (activeEngine.getGameType() == GameType.NINE_BALL) {
                    showNineBallRackHistory(activeEngine.getRackFramesIncludingCurrent().size() - 1);
                } else showEightBallRackHistory();
            } else if (which == 1) showScoringOptions(); else confirmAbandonMatch();
        }).show();
    }

    /**
     * Lets the scorer pick one of ten skill presets or type a points target for one 9-ball player.
     * Presets 1–5 sit in the first row and 6–10 in the second.
     */
    private void showNineBallPlayerDialog(int index) {
        if (!requireSignedIn()) return;
        LinearLayout form = vertical(); form.setPadding(dp(18), 0, dp(18), 0);
        form.addView(label(activeEngine.getPlayerName(index)));
        form.addView(body("9-ball skill preset"));
        // The skill is held in a one-element array so the preset button lambdas can change it.
        int[] selectedSkill = {activeEngine.getSkillLevel(index)};
        EditText target = input("Points override"); target.setInputType(InputType.TYPE_CLASS_NUMBER); target.setText(String.valueOf(activeEngine.getTarget(index)));
        LinearLayout first = horizontal(), second = horizontal();
        for (int level = 1; level <= 10; level++) {
            int selected = level;
            Button choice = button(NineBallRace.label(level), v -> {
                selectedSkill[0] = selected;
                // Choosing a preset overwrites the points field with that level's preset points,
                // and the scorer can then edit them.
                target.setText(String.valueOf(NineBallRace.pointsForSkill(selected)));
            });
            (level <= 5 ? first : second).addView(choice, weighted());
        }
        form.addView(first); form.addView(second);
        form.addView(label("Points (override)")); form.addView(target);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Player race").setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("OK", null).create();
        // The OK listener is attached after the dialog is shown, replacing the button's default
        // click handling, so an invalid entry leaves the dialog open with an error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // A non-numeric field throws NumberFormatException. That exception, and any
                // RuntimeException from the engine setup, lands in the catch block and shows the
                // error on the field.
                int points = Integer.parseInt(target.getText().toString());
                // A skill level is kept only when the points still match its preset.
                int skill = NineBallRace.pointsForSkill(Math.max(1, selectedSkill[0])) == points ? selectedSkill[0] : 0;
                // If the skill held is 0, the preset comparison uses level 1, but the stored skill
                // stays 0 either way. Typing points that differ from the chosen preset also stores
                // skill 0.
                activeEngine.setNineBallPlayerSetup(index, skill, points);
                // The setup is saved before the redraw so a restored match keeps the new race.
                activeMatchStore.save(activeEngine); dialog.dismiss(); showLiveScoring();
            } catch (RuntimeException invalidEntry) { target.setError("Enter 1 to 999 points"); }
        }));
        dialog.show();
    }

    /**
     * Edits the two scoring preferences. Cancel discards the checkbox changes, and OK writes both
     * values and redraws the live screen so they take effect at once.
     */
    private void showScoringOptions() {
        if (!requireSignedIn()) return;
        LinearLayout form = vertical(); form.setPadding(dp(20), 0, dp(20), 0);
        CheckBox innings = new CheckBox(this); innings.setText(R.string.use_innings); innings.setChecked(useInnings());
        CheckBox defense = new CheckBox(this); defense.setText(R.string.end_run_on_defense); defense.setChecked(endRunOnDefense());
        form.addView(innings); form.addView(body("Shows the match inning summary.")); form.addView(defense);
        new AlertDialog.Builder(this).setTitle("App options").setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("OK", (d, w) -> {
                    preferences.edit().putBoolean("use_innings", innings.isChecked())
                            .putBoolean("end_run_on_defense", defense.isChecked()).apply();
                    showLiveScoring();
                }).show();
    }

    /**
     * Shows one 9-ball rack frame with arrows to step through the others. The requested index is
     * clamped into range: with 3 frames, a request of 5 becomes 2 and -1 becomes 0.
     */
    private void showNineBallRackHistory(int requestedIndex) {
        if (!requireSignedIn()) return;
        if (activeEngine == null) return;
        List<ScoringEngine.RackFrame> frames = activeEngine.getRackFramesIncludingCurrent();
        int index = Math.max(0, Math.min(requestedIndex, frames.size() - 1));
        ScoringEngine.RackFrame frame = frames.get(index);
        currentScreen = "RACK_HISTORY";
        LinearLayout page = inflateDetached(R.layout.screen_nine_ball_history);
        LinearLayout nav = horizontal();
        // The arrows call this method again with index ± 1, and each arrow is disabled at its end
        // of the list.
        Button previous = button("‹", v -> showNineBallRackHistory(index - 1)); previous.setEnabled(index > 0);
        Button next = button("›", v -> showNineBallRackHistory(index + 1)); next.setEnabled(index < frames.size() - 1);
        nav.addView(previous, weighted());
        TextView title = titleText("Rack " + frame.rackNumber + " of " + frames.size()); title.setGravity(Gravity.CENTER);
        nav.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 3));
        nav.addView(next, weighted()); page.addView(nav);
        TextView half = body("Match innings: " + halfInningsText(activeEngine.getHalfInnings()) + "\nRack innings: " + halfInningsText(frame.halfInnings)
                + "\nDead balls: " + frame.deadBalls); half.setGravity(Gravity.CENTER); half.setPadding(0, dp(8), 0, dp(12)); page.addView(half);
        // Totals add rack points up to and including the shown frame. Frames with points [7,3] and
        // [4,10] at index 1 give totals of 11 and 13.
        int[] cumulative = new int[2];
        for (int f = 0; f <= index; f++) { cumulative[0] += frames.get(f).rackPoints[0]; cumulative[1] += frames.get(f).rackPoints[1]; }
        for (int player = 0; player < 2; player++) {
            LinearLayout playerBlock = card(); playerBlock.setGravity(Gravity.CENTER_HORIZONTAL); playerBlock.setPadding(0, dp(10), 0, dp(12));
            // Only the last frame is the rack in progress, so the player at the table is
            // highlighted and marked with » « only there.
            boolean current = index == frames.size() - 1 && activeEngine.getCurrentIndex() == player;
            playerBlock.setBackgroundResource(current ? R.drawable.bg_active_card : R.drawable.bg_card);
            playerBlock.addView(titleText(current ? "» " + activeEngine.getPlayerName(player) + " «" : activeEngine.getPlayerName(player)));
            LinearLayout balls = horizontal(); balls.setGravity(Gravity.CENTER);
            // ballOwners is read by ball number 1–9, so the array needs at least ten entries. Each
            // ball the player owns is drawn at 29 dp.
            for (int ball = 1; ball <= 9; ball++) if (frame.ballOwners[ball] == player) balls.addView(new PoolBallView(this, ball), new LinearLayout.LayoutParams(dp(29), dp(29)));
            playerBlock.addView(balls);
            playerBlock.addView(body("Rack points: " + frame.rackPoints[player] + "\nTotal points: " + cumulative[player]
                    + "\nTime-Out " + frame.timeouts[player] + "   Defensive " + frame.defenses[player])); page.addView(playerBlock);
        }
        page.addView(button("Close", v -> showLiveScoring())); setPage(page);
    }

    /**
     * Rebuilds 8-ball rack history from the event log. Each EIGHT_BALL_WIN or ILLEGAL_EIGHT event
     * counts as one finished rack, numbered in event order, followed by the rack now in progress.
     */
    private void showEightBallRackHistory() {
        if (!requireSignedIn()) return;
        if (activeEngine == null || activeEngine.getGameType() != GameType.EIGHT_BALL) return;
        currentScreen = "RACK_HISTORY";
        LinearLayout page = scoringPage("8-ball rack history");
        int completed = 0;
        for (ScoringEngine.ScoreEvent event : activeEngine.getEvents()) {
            boolean legal = "EIGHT_BALL_WIN".equals(event.type);
            boolean illegal = "ILLEGAL_EIGHT".equals(event.type);
            if (!legal && !illegal) continue;
            completed++;
            LinearLayout rack = card(); rack.addView(titleText("Rack " + completed));
            // A note of the form "Rack to X" is shown as "Winner: X". Any other note is shown
            // unchanged.
            String winner = event.note.startsWith("Rack to ") ? "Winner: " + event.note.substring("Rack to ".length()) : event.note;
            rack.addView(body((illegal ? "Illegal 8 • " : "Legal win • ") + winner)); page.addView(rack);
        }
        LinearLayout currentRack = card();
        currentRack.addView(titleText("Rack " + (completed + 1) + " • In progress"));
        currentRack.addView(body(activeEngine.getPlayerName(0) + " " + activeEngine.getScore(0) + "–"
                + activeEngine.getScore(1) + " " + activeEngine.getPlayerName(1) + "\nAt table: "
                + activeEngine.getPlayerName(activeEngine.getCurrentIndex())));
        page.addView(currentRack);
        page.addView(button("Close", v -> showLiveScoring())); setPage(page);
    }

    /**
     * Both options default to true when they have never been saved.
     */
    private boolean useInnings() { return preferences.getBoolean("use_innings", true); }
    private boolean endRunOnDefense() { return preferences.getBoolean("end_run_on_defense", true); }

    /**
     * Turns a half-inning count into innings. For example, 6 gives "3" and 7 gives "3.5".
     * Locale.US keeps the decimal separator a dot.
     */
    private String halfInningsText(int halfInnings) {
        return halfInnings % 2 == 0 ? String.valueOf(halfInnings / 2) : String.format(Locale.US, "%.1f", halfInnings / 2.0);
    }

    /**
     * Lists every downloaded player, active and archived. The roster is read-only here and changes
     * only come from the web dashboard download.
     */
    private void showPlayers() {
        if (!requireSignedIn()) return;
        currentScreen = "PLAYERS";
        LinearLayout page = page("Players", true);
        page.addView(body("Players and skill levels are managed from the web dashboard. This app downloads the current roster for viewing stats and scoring matches."));
        List<Player> players = database.getPlayers(false);
        if (players.isEmpty()) page.addView(empty("No dashboard players have been downloaded yet. Sign in with a scorer account while online, or add players from the web dashboard."));
        else {
            page.addView(section("Active")); boolean hasArchived = false;
            // One pass lists the active players and notes whether any archived ones exist. The
            // Archived section is added only in that case.
            for (Player player : players) if (player.active) page.addView(playerRow(player)); else hasArchived = true;
            if (hasArchived) {
                page.addView(section("Archived"));
                for (Player player : players) if (!player.active) page.addView(playerRow(player));
            }
        }
        setPage(page);
    }

    /**
     * Builds a tappable player summary from the player's overall stats and both skill levels.
     * Archived players get an extra marker, and a tap opens the profile.
     */
    private View playerRow(Player player) {
        LinearLayout card = card();
        TextView name = titleText(player.displayName()); name.setTextSize(19); card.addView(name);
        PlayerStats stats = database.getStats(player.id);
        card.addView(body(String.format(Locale.US, "%d matches • %d–%d%s\n8-ball SL%d • 9-ball SL%d",
                stats.totalMatches, stats.wins, stats.losses, player.active ? "" : " • archived",
                player.eightBallSkillLevel, player.nineBallSkillLevel)));
        card.setOnClickListener(v -> showPlayerProfile(player.id)); return card;
    }

    /**
     * Shows a player's profile. If the player is no longer in the database, it falls back to the
     * player list with a toast.
     */
    private void showPlayerProfile(long playerId) {
        if (!requireSignedIn()) return;
        Player player = database.getPlayer(playerId);
        if (player == null) { toast("Player not found"); showPlayers(); return; }
        currentScreen = "PROFILE";
        // Stats are fetched per discipline, so the 8-ball and 9-ball figures never mix.
        PlayerStats eight = database.getStats(playerId, GameType.EIGHT_BALL);
        PlayerStats nine = database.getStats(playerId, GameType.NINE_BALL);
        LinearLayout page = page(player.displayName(), true);
        LinearLayout skills = card(); skills.addView(label("APA-style skill levels"));
        LinearLayout row = horizontal(); row.addView(metricCard("8-ball", "SL" + player.eightBallSkillLevel), weighted());
        row.addView(metricCard("9-ball", "SL" + player.nineBallSkillLevel), weighted()); skills.addView(row);
        skills.addView(body("Each discipline is calculated only from matches played in that discipline.")); page.addView(skills);
        page.addView(disciplinePerformanceCard("8-ball", player.eightBallSkillLevel, eight, "SL2–SL7"));
        page.addView(disciplinePerformanceCard("9-ball", player.nineBallSkillLevel, nine, "SL1–SL9"));
        page.addView(section("8-ball statistics")); page.addView(statsGrid(eight));
        page.addView(section("9-ball statistics")); page.addView(statsGrid(nine));
        page.addView(body("Player names, active/archive status, and skill levels can only be changed from the web dashboard."));
        page.addView(section("Recent matches"));
        // Up to 20 of this player's most recent completed matches are listed.
        List<MatchSummary> recent = database.getRecentMatches(playerId, 20);
        if (recent.isEmpty()) page.addView(empty("No completed matches.")); else for (MatchSummary summary : recent) page.addView(matchCard(summary));
        setPage(page);
    }

    /**
     * Lays out two rows of three metric cards. The averages are printed with two decimals.
     */
    private View statsGrid(PlayerStats stats) {
        LinearLayout wrap = vertical(); LinearLayout row1 = horizontal();
        row1.addView(metricCard("Wins", String.valueOf(stats.wins)), weighted());
        row1.addView(metricCard("Losses", String.valueOf(stats.losses)), weighted());
        row1.addView(metricCard("Matches", String.valueOf(stats.totalMatches)), weighted()); wrap.addView(row1);
        LinearLayout row2 = horizontal(); row2.addView(metricCard("Avg points", two(stats.averagePoints)), weighted());
        row2.addView(metricCard("Defenses/match", two(stats.defensesPerMatch)), weighted());
        row2.addView(metricCard("Avg innings", two(stats.averageInnings)), weighted()); wrap.addView(row2);
        return wrap;
    }

    /**
     * Shows the current dashboard skill level with an explanation that depends on the match count.
     * From five matches on it states the allowed level range. Below five it shows progress, such
     * as "3 of 5 9-ball matches completed".
     */
    private View disciplinePerformanceCard(String discipline, int currentSkillLevel,
            PlayerStats stats, String allowedRange) {
        LinearLayout performanceCard = card();
        performanceCard.addView(label(discipline + " dashboard rating"));
        performanceCard.addView(titleText("SL" + currentSkillLevel));
        if (stats.totalMatches >= 5) {
            performanceCard.addView(body(String.format(Locale.US,
                    "%d completed %s matches • HostGator applies the opponent-adjusted Elo rating after every synchronized match and keeps the visible level within %s.",
                    stats.totalMatches, discipline, allowedRange)));
        } else {
            performanceCard.addView(body(String.format(Locale.US,
                    "%d of 5 %s matches completed • SL%d remains at its dashboard seed until match 5 is saved.",
                    stats.totalMatches, discipline, currentSkillLevel)));
        }
        return performanceCard;
    }

    /**
     * Opens the new-match form, with two guards first: an in-progress match must be discarded, and
     * at least two active players must exist.
     */
    private void showNewMatch() {
        if (!requireSignedIn()) return;
        if (activeEngine != null) {
            new AlertDialog.Builder(this).setTitle("Replace the in-progress match?")
                    .setMessage("Starting another match will discard the recovered score.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Replace", (d, w) -> {
                        // After the old match is cleared, the method calls itself again and now
                        // passes the first guard.
                        activeEngine = null; activeMatchStore.clear(); showNewMatch();
                    }).show();
            return;
        }
        List<Player> players = database.getPlayers(true);
        if (players.size() < 2) {
            new AlertDialog.Builder(this).setTitle("Two players required")
                    .setMessage("Add at least two active players from the web dashboard, then reopen or refresh this app while signed in.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("View players", (d, w) -> showPlayers()).show();
            return;
        }
        currentScreen = "NEW_MATCH";
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_new_match);
        page.findViewById(R.id.screen_back).setOnClickListener(v -> showHome());
        Spinner playerA = page.findViewById(R.id.new_match_player_a);
        Spinner playerB = page.findViewById(R.id.new_match_player_b);
        Spinner gameType = page.findViewById(R.id.new_match_game);
        Spinner breaker = page.findViewById(R.id.new_match_breaker);
        // Each spinner holds a prompt string at position 0 and real choices from position 1, so
        // position 0 always means nothing is selected yet.
        setPromptSpinnerChoices(playerA, "Select Player 1", players);
        setPromptSpinnerChoices(playerB, "Select Player 2", players);
        List<GameType> gameChoices = new ArrayList<>();
        for (GameType type : GameType.values()) gameChoices.add(type);
        setPromptSpinnerChoices(gameType, "Select discipline", gameChoices);
        // The breaker list starts empty and is filled only once both players are chosen.
        setPromptSpinnerChoices(breaker, "Select first breaker", new ArrayList<Player>());
        TextView playerADetail = page.findViewById(R.id.new_match_player_a_detail);
        TextView playerBDetail = page.findViewById(R.id.new_match_player_b_detail);
        TextView skillALabel = page.findViewById(R.id.new_match_skill_a_label);
        TextView skillBLabel = page.findViewById(R.id.new_match_skill_b_label);
        TextView skillAReadout = page.findViewById(R.id.new_match_skill_a_readout);
        TextView skillBReadout = page.findViewById(R.id.new_match_skill_b_readout);
        TextView eightRaceA = page.findViewById(R.id.new_match_eight_race_a);
        TextView eightRaceB = page.findViewById(R.id.new_match_eight_race_b);
        LinearLayout skillBlock = page.findViewById(R.id.new_match_skill_block);
        LinearLayout eightRaceBlock = page.findViewById(R.id.new_match_eight_race_block);
        // Refreshes the detail texts for the selected game. 9-ball shows each player's stored
        // skill. 8-ball computes both race targets together, race[0] for player 1 and race[1] for
        // player 2, and uses plural resources keyed on each target.
        Runnable updateDetails = () -> {
            Player a = selectedPlayer(playerA), b = selectedPlayer(playerB); GameType game = selectedGame(gameType);
            boolean useNine = game == GameType.NINE_BALL;
            boolean useEight = game == GameType.EIGHT_BALL;
            playerADetail.setText(""); playerBDetail.setText("");
            eightRaceA.setText(""); eightRaceB.setText("");
            skillBlock.setVisibility(useNine ? View.VISIBLE : View.GONE);
            eightRaceBlock.setVisibility(useEight ? View.VISIBLE : View.GONE);
            if (useNine && a != null) playerADetail.setText(getString(R.string.nine_ball_player_detail,
                    a.nineBallSkillLevel, "SL" + a.nineBallSkillLevel));
            if (useNine && b != null) playerBDetail.setText(getString(R.string.nine_ball_player_detail,
                    b.nineBallSkillLevel, "SL" + b.nineBallSkillLevel));
            if (useEight && a != null && b != null) {
                int storedSkillA = a.eightBallSkillLevel;
                int storedSkillB = b.eightBallSkillLevel;
                int[] race = EightBallRace.targets(a.eightBallSkillLevel, b.eightBallSkillLevel);
                playerADetail.setText(getResources().getQuantityString(R.plurals.eight_ball_player_detail,
                        race[0], storedSkillA, race[0]));
                playerBDetail.setText(getResources().getQuantityString(R.plurals.eight_ball_player_detail,
                        race[1], storedSkillB, race[1]));
                eightRaceA.setText(getResources().getQuantityString(R.plurals.eight_ball_race_detail,
                        race[0], a.displayName(), storedSkillA, race[0]));
                eightRaceB.setText(getResources().getQuantityString(R.plurals.eight_ball_race_detail,
                        race[1], b.displayName(), storedSkillB, race[1]));
            }
        };
        // Rebuilds the breaker choices from the chosen players and resets the breaker to its
        // prompt, so any change of player forces the breaker to be chosen again.
        Runnable refreshSelectedPlayers = () -> {
            Player a = selectedPlayer(playerA), b = selectedPlayer(playerB);
            // Position 0 is the prompt, so the chosen breaker index is the position minus one.
            List<String> breakerChoices = new ArrayList<>();
            breakerChoices.add("Select first breaker");
            if (a != null && b != null) { breakerChoices.add(a.displayName()); breakerChoices.add(b.displayName()); }
            ArrayAdapter<String> breakerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, breakerChoices);
            breakerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); breaker.setAdapter(breakerAdapter);
            breaker.setSelection(0, false);
            skillALabel.setText(a == null ? "" : getString(R.string.nine_ball_skill_label, a.displayName()));
            skillBLabel.setText(b == null ? "" : getString(R.string.nine_ball_skill_label, b.displayName()));
            skillAReadout.setText(a == null ? "" : getString(R.string.stored_skill_race,
                    a.nineBallSkillLevel, NineBallRace.pointsForSkill(a.nineBallSkillLevel)));
            skillBReadout.setText(b == null ? "" : getString(R.string.stored_skill_race,
                    b.nineBallSkillLevel, NineBallRace.pointsForSkill(b.nineBallSkillLevel)));
            updateDetails.run();
        };
        // Removes player 1 from player 2's choices. Replacing the adapter resets player 2 to the
        // prompt, so a previous choice is selected again when it still differs from player 1.
        Runnable filterPlayerBChoices = () -> {
            Player selectedA = selectedPlayer(playerA);
            Player selectedB = selectedPlayer(playerB);
            List<Player> availableForB = new ArrayList<>();
            for (Player candidate : players) {
                if (selectedA != null && candidate.id == selectedA.id) continue;
                availableForB.add(candidate);
            }
            setPromptSpinnerChoices(playerB, "Select Player 2", availableForB);
            if (selectedB != null && (selectedA == null || selectedB.id != selectedA.id)) {
                selectPlayerById(playerB, selectedB.id);
            }
        };
        // Player 1 changes filter player 2 first and then refresh the details, so the breaker list
        // is built from the final pair. Picking any real entry clears the spinner's error
        // background.
        playerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { if (position > 0) setSpinnerError(playerA, false); filterPlayerBChoices.run(); refreshSelectedPlayers.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        playerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { if (position > 0) setSpinnerError(playerB, false); refreshSelectedPlayers.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        gameType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { if (position > 0) setSpinnerError(gameType, false); updateDetails.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        breaker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { if (position > 0) setSpinnerError(breaker, false); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // The first run fills the breaker prompt and empty details before any selection event
        // arrives.
        refreshSelectedPlayers.run();
        skillBlock.setVisibility(View.GONE);
        eightRaceBlock.setVisibility(View.GONE);
        Button begin = page.findViewById(R.id.new_match_begin);
        // &= is used instead of && so that every spinner is checked and marked, not only the first
        // one that fails.
        begin.setOnClickListener(v -> {
            boolean valid = true;
            valid &= validateRequiredSpinner(playerA);
            valid &= validateRequiredSpinner(playerB);
            valid &= validateRequiredSpinner(gameType);
            valid &= validateRequiredSpinner(breaker);
            if (!valid) { toast("Select every required match option"); return; }
            Player a = (Player) playerA.getSelectedItem(); Player b = (Player) playerB.getSelectedItem();
            // Guards against the same player on both sides, which the filtered list alone may not
            // prevent.
            if (a.id == b.id) { setSpinnerError(playerA, true); setSpinnerError(playerB, true); toast("Choose two different players"); return; }
            GameType selected = (GameType) gameType.getSelectedItem();
            int targetA; int targetB; int skillA; int skillB;
            // For 9-ball each target comes from that player's own skill preset. For 8-ball both
            // targets come from the pair of skill levels together.
            if (selected == GameType.NINE_BALL) {
                targetA = NineBallRace.pointsForSkill(a.nineBallSkillLevel); targetB = NineBallRace.pointsForSkill(b.nineBallSkillLevel);
                skillA = a.nineBallSkillLevel; skillB = b.nineBallSkillLevel;
            } else {
                int[] race = EightBallRace.targets(a.eightBallSkillLevel, b.eightBallSkillLevel);
                targetA = race[0]; targetB = race[1];
                skillA = a.eightBallSkillLevel; skillB = b.eightBallSkillLevel;
            }
            activeEngine = new ScoringEngine(selected, a.id, a.displayName(), b.id, b.displayName(), targetA, targetB,
                    breaker.getSelectedItemPosition() - 1, skillA, skillB);
            // The new engine is saved before the first draw, so a match just started can still be
            // recovered.
            activeMatchStore.save(activeEngine); showLiveScoring();
        });
        setPage(page);
    }

    /**
     * Entry point for live scoring. With no match it goes home, and 9-ball goes to its own screen.
     * The rest of the method draws the 8-ball layout.
     */
    private void showLiveScoring() {
        if (!requireSignedIn()) return;
        if (activeEngine == null) { showHome(); return; }
        if (activeEngine.getGameType() == GameType.NINE_BALL) { showNineBallScoring(); return; }
        currentScreen = "LIVE";
        LinearLayout page = scoringPage(activeEngine.getGameType().displayName);
        LinearLayout scores = horizontal();
        scores.addView(scoreCard(0), weighted()); scores.addView(scoreCard(1), weighted()); page.addView(scores);
        if (activeEngine.isComplete()) {
            TextView winner = titleText("Winner: " + activeEngine.getPlayerName(activeEngine.getWinnerIndex()));
            winner.setTextColor(GREEN_DARK); winner.setGravity(Gravity.CENTER); winner.setPadding(0, dp(18), 0, dp(8));
            page.addView(winner); page.addView(primaryButton("Save completed match", v -> saveActiveMatch()));
            page.addView(button("Undo last action", v -> undoActive())); setPage(page); return;
        }
        // The timer row is added below the score cards, on the side of the player at the table.
        TextView inningTimer = addInningTimerBelowActivePlayer(page);
        if (activeEngine.getGameType() == GameType.NINE_BALL) {
            LinearLayout row = horizontal();
            row.addView(primaryButton("+1 object ball", v -> act(activeEngine::scoreObjectBall)), weighted());
            row.addView(primaryButton("+2 nine ball", v -> act(activeEngine::scoreNineBall)), weighted());
            page.addView(row);
        } else {
            // A legal rack win calls winEightBallRack(false). The illegal-8 path passes true after
            // a confirmation.
            page.addView(primaryButton("Win rack", v -> act(() -> activeEngine.winEightBallRack(false))));
            LinearLayout row2 = horizontal(); row2.addView(button("Assign groups", v -> chooseGroups()), weighted());
            row2.addView(button("Illegal 8", v -> confirmIllegalEight()), weighted()); page.addView(row2);
        }
        page.addView(section("Turn and match actions"));
        LinearLayout turnActions = horizontal();
        Button timeOut = button(timeOutButtonLabel(activeEngine.getCurrentIndex()), v -> startTimeOut(activeEngine.getCurrentIndex()));
        highlightUsedTimeOut(timeOut, activeEngine.getCurrentIndex());
        turnActions.addView(timeOut, weighted());
        turnActions.addView(button("Defensive", v -> act(() -> activeEngine.recordDefense(endRunOnDefense()))), weighted());
        page.addView(turnActions); LinearLayout footer = horizontal();
        footer.addView(button("Undo", v -> undoActive()), weighted()); footer.addView(button("More •••", v -> showScoringMenu()), weighted());
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); footerParams.setMargins(0, dp(6), 0, 0);
        page.addView(footer, footerParams);
        if (useInnings()) page.addView(body(String.format(Locale.US, "Recorded innings so far: %.1f • Breaker: %s", activeEngine.getRecordedInnings(), activeEngine.getPlayerName(activeEngine.getBreakerIndex()))));
        setPage(page);
        // As on the 9-ball screen, the timer starts only after setPage, which clears the timer
        // view.
        startInningTimer(inningTimer);
    }

    /**
     * Builds an 8-ball or generic score card. Only the 8-ball branch shows the target, the group
     * and the tap-to-end-turn action on the non-active card.
     */
    private View scoreCard(int index) {
        LinearLayout card = card();
        if (activeEngine.getCurrentIndex() == index && !activeEngine.isComplete()) card.setBackgroundResource(R.drawable.bg_active_card);
        addScoringPlayerIdentity(card, index, 16);
        if (activeEngine.getGameType() == GameType.EIGHT_BALL) card.addView(body("Target: " + activeEngine.getTarget(index) + " wins • 8-ball SL" + activeEngine.getSkillLevel(index)));
        TextView score = titleText(String.valueOf(activeEngine.getScore(index))); score.setTextSize(42); score.setTextColor(GREEN_DARK); card.addView(score);
        card.addView(body("Time-Outs: " + activeEngine.getTimeouts(index) + " • Defensives: " + activeEngine.getDefenses(index)));
        if (activeEngine.getGameType() == GameType.EIGHT_BALL) {
            card.addView(body(activeEngine.getGroup(index).label));
            if (!activeEngine.isComplete() && activeEngine.getCurrentIndex() != index) {
                TextView tapHint = body("Tap this box to end the active player's turn");
                tapHint.setTextColor(GREEN_DARK); tapHint.setTypeface(Typeface.DEFAULT, Typeface.BOLD); card.addView(tapHint);
                card.setContentDescription("End the active turn and switch to " + activeEngine.getPlayerName(index));
                // Tapping the waiting player's card ends the active turn through act, so the
                // change is saved and redrawn.
                card.setOnClickListener(v -> act(() -> activeEngine.endTurn(false)));
            }
        }
        return card;
    }

    /**
     * Places the timer in one of two equal-weight slots, matching the scoreboard columns. An empty
     * spacer fills the other slot, so the timer sits under the player at the table.
     */
    private TextView addInningTimerBelowActivePlayer(LinearLayout page) {
        LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView timer = body(timerLabel() + " 00:00"); timer.setTextColor(Color.BLACK); timer.setTextSize(16);
        timer.setTypeface(Typeface.DEFAULT, Typeface.BOLD); timer.setGravity(Gravity.CENTER); timer.setPadding(0, 0, 0, 0);
        View spacer = new View(this);
        LinearLayout.LayoutParams timerSlot = new LinearLayout.LayoutParams(0, dp(38), 1f); timerSlot.setMargins(dp(3), 0, dp(3), 0);
        LinearLayout.LayoutParams spacerSlot = new LinearLayout.LayoutParams(0, dp(38), 1f); spacerSlot.setMargins(dp(3), 0, dp(3), 0);
        if (activeEngine.getCurrentIndex() == 0) {
            row.addView(timer, timerSlot); row.addView(spacer, spacerSlot);
        } else {
            row.addView(spacer, spacerSlot); row.addView(timer, timerSlot);
        }
        page.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(38))); return timer;
    }

    /**
     * Stopping first ensures only one ticker ever posts to the handler.
     */
    private void startInningTimer(TextView timer) { stopInningTimer(); inningTimerView = timer; resumeInningTimer(); }

    /**
     * Starts a 250 ms ticker for the current timer view. The ticker captures the engine and view
     * at this moment, and elapsed time is the wall-clock gap from the engine's inning start. For
     * example, 75 s shows "01:15" in red.
     */
    private void resumeInningTimer() {
        if (inningTimerHandler == null || inningTimerView == null || activeEngine == null || activeEngine.isComplete() || !"LIVE".equals(currentScreen)) return;
        pauseInningTimer();
        ScoringEngine timerEngine = activeEngine;
        TextView timer = inningTimerView;
        long startedAt = timerEngine.getInningStartedAt();
        inningTimerTicker = new Runnable() {
            @Override public void run() {
                // Returning without posting again ends the loop once the match is replaced or
                // finished, the screen changes, or the label leaves the window.
                if (activeEngine != timerEngine || timerEngine.isComplete() || !"LIVE".equals(currentScreen) || !timer.isAttachedToWindow()) return;
                // The gap is clamped at zero in case the clock reads earlier than the stored
                // start.
                long elapsedSeconds = Math.max(0, (System.currentTimeMillis() - startedAt) / 1000);
                timer.setText(String.format(Locale.US, "%s %02d:%02d", timerLabel(), elapsedSeconds / 60, elapsedSeconds % 60));
                if (elapsedSeconds >= 60) timer.setTextColor(SCORER_RED);
                else if (elapsedSeconds >= 45) timer.setTextColor(SCORER_ORANGE);
                else if (elapsedSeconds >= 20) timer.setTextColor(SCORER_YELLOW);
                else timer.setTextColor(Color.BLACK);
                inningTimerHandler.postDelayed(this, 250);
            }
        };
        inningTimerHandler.post(inningTimerTicker);
    }

    private void pauseInningTimer() {
        if (inningTimerHandler != null && inningTimerTicker != null) inningTimerHandler.removeCallbacks(inningTimerTicker);
    }

    /**
     * Clearing the view makes a later resumeInningTimer do nothing until a live screen supplies a
     * new label.
     */
    private void stopInningTimer() { pauseInningTimer(); inningTimerTicker = null; inningTimerView = null; }

    private String timerLabel() { return activeEngine != null && activeEngine.getGameType() == GameType.NINE_BALL ? "Shot Clock" : "Inning"; }

    /**
     * Only the player at the table may take a Time-Out, and at most one per rack. The engine
     * records it, the match is saved and redrawn, and then the countdown dialog opens.
     */
    private void startTimeOut(int playerIndex) {
        if (activeEngine == null || activeEngine.isComplete() || activeEngine.getCurrentIndex() != playerIndex) {
            toast("Only the player at the table can take a Time-Out"); return;
        }
        if (activeEngine.getRackTimeouts(playerIndex) >= 1) {
            new AlertDialog.Builder(this).setTitle("Time-Out unavailable").setMessage("No more Time-Outs").setPositiveButton("OK", null).show();
            return;
        }
        // The name is read before recording so the dialog title uses the player who called the
        // Time-Out.
        String playerName = activeEngine.getPlayerName(playerIndex);
        try {
            activeEngine.recordTimeout();
            activeMatchStore.save(activeEngine);
            // The screen is rebuilt before the dialog opens, so the Time-Out button behind it
            // already shows as used.
            showLiveScoring();
            showTimeOutTimer(playerName);
        } catch (IllegalStateException | IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    /**
     * Shows a modal elapsed-time dialog. It uses SystemClock.elapsedRealtime, which wall-clock
     * changes do not affect, and turns red at 60 s.
     */
    private void showTimeOutTimer(String playerName) {
        if (!requireSignedIn()) return;
        LinearLayout content = vertical(); content.setPadding(dp(24), dp(8), dp(24), dp(8));
        TextView timer = titleText(getString(R.string.timeout_zero));
        timer.setTextSize(54); timer.setTextColor(GREEN_DARK); timer.setGravity(Gravity.CENTER);
        TextView status = body(getString(R.string.timeout_running)); status.setGravity(Gravity.CENTER);
        content.addView(timer); content.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(playerName + " Time-Out").setView(content)
                .setMessage("Elapsed time. The display turns red at 1:00.")
                .setPositiveButton("End Time-Out", null).create();
        Handler handler = new Handler(getMainLooper());
        long startedAt = SystemClock.elapsedRealtime();
        Runnable ticker = new Runnable() {
            @Override public void run() {
                long elapsedSeconds = Math.max(0, (SystemClock.elapsedRealtime() - startedAt) / 1000);
                timer.setText(String.format(Locale.US, "%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
                boolean minuteReached = elapsedSeconds >= 60;
                timer.setTextColor(minuteReached ? SCORER_RED : GREEN_DARK);
                status.setText(minuteReached ? R.string.timeout_minute_reached : R.string.timeout_running);
                handler.postDelayed(this, 250);
            }
        };
        // Any dismissal, including the End Time-Out button, removes the ticker so it stops posting
        // after the dialog closes.
        dialog.setOnDismissListener(ignored -> handler.removeCallbacks(ticker));
        dialog.setCanceledOnTouchOutside(false); dialog.show(); handler.post(ticker);
    }

    /**
     * The chosen group goes to the player at the table: item 0 is solids and item 1 is stripes.
     */
    private void chooseGroups() {
        new AlertDialog.Builder(this).setTitle("Group for " + activeEngine.getPlayerName(activeEngine.getCurrentIndex()))
                .setItems(new String[]{"Solids", "Stripes"}, (d, which) ->
                        act(() -> activeEngine.assignGroupsToCurrent(which == 0 ? ScoringEngine.Group.SOLIDS : ScoringEngine.Group.STRIPES))).show();
    }

    private void confirmIllegalEight() {
        new AlertDialog.Builder(this).setTitle("Illegal 8-ball?")
                .setMessage("This awards the rack to the other player.").setNegativeButton("Cancel", null)
                .setPositiveButton("Award rack", (d, w) -> act(() -> activeEngine.winEightBallRack(true))).show();
    }

    /**
     * Abandoning clears both the in-memory engine and the stored copy. Nothing is written to the
     * match database.
     */
    private void confirmAbandonMatch() {
        new AlertDialog.Builder(this).setTitle("Abandon this match?")
                .setMessage("The in-progress score is not saved and will be lost.")
                .setNegativeButton("Keep scoring", null).setPositiveButton("Abandon", (d, w) -> {
                    activeEngine = null; activeMatchStore.clear(); showHome();
                }).show();
    }

    /**
     * Shared path for scoring actions: run the change, save the engine, redraw. An
     * IllegalStateException or IllegalArgumentException from the engine skips the save and redraw
     * and shows its message as a toast. Other exceptions are not caught.
     */
    private void act(Runnable action) {
        try {
            action.run();
            activeMatchStore.save(activeEngine);
            showLiveScoring();
        } catch (IllegalStateException | IllegalArgumentException error) { toast(error.getMessage()); }
    }

    private void undoActive() {
        // The engine is saved only when undo actually changed it. The screen is redrawn either
        // way, and with no match showLiveScoring falls back to home.
        if (activeEngine == null || !activeEngine.undo()) toast("Nothing to undo"); else activeMatchStore.save(activeEngine);
        showLiveScoring();
    }

    /**
     * Writes the finished match to the database first. The engine and stored copy are cleared only
     * after that write succeeds, so a failed save keeps the match for another try.
     */
    private void saveActiveMatch() {
        try {
            database.saveCompletedMatch(activeEngine);
            activeEngine = null; activeMatchStore.clear();
            toast("Match saved - synchronizing");
            showHome();
            // A quiet sync follows the save. Its toast appears only on failure or when matches
            // remain pending.
            syncPendingScores(false);
        } catch (RuntimeException error) { toast("Could not save match: " + error.getMessage()); }
    }

    /**
     * Lists up to 500 recent matches across all players, passing null instead of a player id.
     */
    private void showMatchHistory() {
        if (!requireSignedIn()) return;
        currentScreen = "HISTORY"; LinearLayout page = page("Match history", true);
        List<MatchSummary> matches = database.getRecentMatches(null, 500);
        if (matches.isEmpty()) page.addView(empty("No completed matches yet.")); else for (MatchSummary match : matches) page.addView(matchCard(match));
        setPage(page);
    }

    private View matchCard(MatchSummary match) {
        LinearLayout card = card();
        card.addView(titleText(match.gameType.displayName + " • " + match.playerAName + " " + match.pointsA + "–" + match.pointsB + " " + match.playerBName));
        card.addView(body("Winner: " + match.winnerName));
        // The end time is formatted in the device's locale, with a medium date and a short time.
        card.addView(body(String.format(Locale.US, "%s • defenses %d–%d • %.1f innings",
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(match.endedAt)),
                match.defensesA, match.defensesB, match.innings))); return card;
    }

    /**
     * Static explanation page. Only the rule text is shown here; nothing on it is computed.
     */
    private void showFormulaAndRules() {
        if (!requireSignedIn()) return;
        currentScreen = "RULES"; LinearLayout page = page("Formula & rules", true);
        page.addView(section("Opponent-adjusted rating"));
        TextView formula = titleText("New rating = old rating + K × (performance − expected)"); formula.setTextSize(18); formula.setPadding(0, dp(8), 0, dp(8)); page.addView(formula);
        page.addView(body("Expected = 1 ÷ (1 + 10^((opponent rating − player rating) ÷ 400)). K is 40 for matches 1–10, 24 for matches 11–30, and 16 afterward."));
        page.addView(body("8-ball performance is 85% match result and 15% race-progress share. 9-ball performance is 75% match result and 25% point-progress share. Progress is normalized by each player's target so handicapped races compare fairly."));
        page.addView(body("Web Server maintains separate continuous ratings for 8-ball and 9-ball. The dashboard seed remains visible through the first four discipline matches. Beginning with match 5, a 25-point stability buffer controls changes within 8-ball SL2–SL7 and 9-ball SL1–SL9."));
        page.addView(section("9-ball"));
        page.addView(body("Balls 1–8 score one point and the 9 scores two. Tap a center ball or its shooter arrow to award it; × marks it dead. Every ball must be accounted for before New rack is enabled. The player credited with the rack win breaks the next rack."));
        page.addView(section("8-ball"));
        page.addView(body("Targets are calculated from both players' 8-ball skill levels using the singles Games Must Win matchup chart. Assign solids/stripes manually. Tap the non-active player's details box to end the active turn. A legal 8-ball win scores one rack; an illegal 8 awards the rack to the opponent. The rack winner breaks next."));
        page.addView(section("Innings and defenses"));
        page.addView(body("End run and foul each add a half-inning and change the shooter. A Defensive is credited to the current shooter and can optionally end the run. Innings and defenses remain visible statistics but are not part of the core rating until reliable player-specific visits and successful defensive outcomes are available."));
        page.addView(body("Time-Out is available in both games and opens an elapsed timer that turns red at one minute. Time-Outs, Defensives, break-and-runs, 9-on-the-snap, and rack frames remain in the match event history."));
        page.addView(section("Important"));
        page.addView(body("The scorer is the referee for break legality, called shots, scratches, open-table decisions, and house or tournament rules. Points mean ball points in 9-ball and rack wins in 8-ball; their ratings remain separate."));
        setPage(page);
    }

    /**
     * Builds a standard titled page whose optional back button always returns home.
     */
    private LinearLayout page(String title, boolean showBack) {
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_standard);
        TextView heading = page.findViewById(R.id.screen_title); heading.setText(title);
        Button back = page.findViewById(R.id.screen_back); back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> showHome()); return page;
    }

    /**
     * Scoring pages reuse the 8-ball layout, with a centred title and no back button. Leaving them
     * goes through onBackPressed.
     */
    private LinearLayout scoringPage(String title) {
        getWindow().setStatusBarColor(BACKGROUND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout page = inflateDetached(R.layout.screen_eight_ball);
        TextView heading = page.findViewById(R.id.screen_title); heading.setText(title); heading.setGravity(Gravity.CENTER);
        return page;
    }

    /**
     * Stops the inning timer first because the old timer label is about to be discarded. The new
     * page then goes into a ScrollView that pads itself by the system window insets so content
     * clears the status and navigation bars.
     */
    private void setPage(View page) {
        stopInningTimer();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(view.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                    view.getPaddingRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); setContentView(scroll);
        // Requests insets again so the new ScrollView receives them and applies the padding.
        scroll.requestApplyInsets();
    }

    private LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout horizontal() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }
    /**
     * Cards are created with margins and made clickable and focusable, so they take the tap
     * listeners set on some of them.
     */
    private LinearLayout card() {
        LinearLayout card = inflateDetached(R.layout.view_card);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(dp(4), dp(6), dp(4), dp(6)); card.setLayoutParams(params);
        card.setClickable(true); card.setFocusable(true);
        return card;
    }
    private View metricCard(String label, String value) { LinearLayout card = card(); TextView number = titleText(value); number.setTextSize(23); number.setTextColor(GREEN_DARK); number.setGravity(Gravity.CENTER); card.addView(number); TextView caption = body(label); caption.setGravity(Gravity.CENTER); caption.setTextSize(12); card.addView(caption); return card; }
    private Button button(String text, View.OnClickListener listener) { Button button = inflateDetached(R.layout.view_button); button.setText(text); button.setOnClickListener(listener); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(dp(4), dp(5), dp(4), dp(5)); button.setLayoutParams(params); return button; }
    /**
     * A primary button is an ordinary button with the primary background and bold cream text.
     */
    private Button primaryButton(String text, View.OnClickListener listener) { Button button = button(text, listener); button.setBackgroundResource(R.drawable.bg_primary_button); button.setTextColor(CREAM); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return button; }

    private Button dangerButton(String text, View.OnClickListener listener) {
        Button button = inflateDetached(R.layout.view_danger_button); button.setText(text); button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(dp(4), dp(5), dp(4), dp(5)); button.setLayoutParams(params);
        return button;
    }
    private TextView titleText(String text) { TextView view = inflateDetached(R.layout.view_text_title); view.setText(text); return view; }

    /**
     * Adds a player's legal name and, when present, an italic nickname. The stored profile is used
     * when the player still exists locally.
     */
    private void addScoringPlayerIdentity(LinearLayout container, int playerIndex, float nameTextSize) {
        Player profile = database.getPlayer(activeEngine.getPlayerId(playerIndex));
        String legalName;
        String nickname;
        if (profile != null) {
            legalName = profile.name;
            nickname = profile.nickname;
        } else {
            // Without a stored profile, split a "Name (Nickname)" display name.
            String fallback = activeEngine.getPlayerName(playerIndex);
            // For example, "Jo (J)" gives "Jo" and "J". nicknameStart must be above 0 so the legal
            // name is never empty. A name starting with " (" or lacking the closing ")" is kept
            // whole.
            int nicknameStart = fallback.lastIndexOf(" (");
            if (nicknameStart > 0 && fallback.endsWith(")")) {
                legalName = fallback.substring(0, nicknameStart);
                nickname = fallback.substring(nicknameStart + 2, fallback.length() - 1);
            } else {
                legalName = fallback;
                nickname = "";
            }
        }
        TextView name = titleText(legalName);
        name.setTextSize(nameTextSize);
        name.setGravity(Gravity.CENTER);
        container.addView(name);
        if (!nickname.isEmpty()) {
            TextView nicknameView = body(nickname);
            nicknameView.setTextSize(14);
            nicknameView.setTextColor(GREEN_DARK);
            nicknameView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            nicknameView.setGravity(Gravity.CENTER);
            nicknameView.setSingleLine(true);
            container.addView(nicknameView);
            // Only the nickname is shrunk. It is single-line and must fit its panel width.
            shrinkTextToFit(nicknameView, 8);
        }
    }

    /**
     * On the first layout with a positive width, lowers the text size in 0.5 sp steps until the
     * text fits or the minimum is reached. At scaledDensity 2, a 14 sp label starts at 28 px,
     * drops 1 px per step and stops at 16 px.
     */
    private void shrinkTextToFit(TextView view, float minimumTextSizeSp) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View changedView, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int available = right - left - view.getPaddingLeft() - view.getPaddingRight();
                if (available <= 0) return;
                float density = getResources().getDisplayMetrics().scaledDensity;
                float minimum = minimumTextSizeSp * density;
                float decrement = .5f * density;
                float size = view.getTextSize();
                while (size > minimum && view.getPaint().measureText(view.getText().toString()) > available) {
                    size = Math.max(minimum, size - decrement);
                    // The paint's size is updated inside the loop so the next measureText uses the
                    // smaller size.
                    view.getPaint().setTextSize(size);
                }
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // The listener removes itself after one pass, so the layout caused by setTextSize
                // does not run the shrinking again.
                view.removeOnLayoutChangeListener(this);
            }
        });
    }
    private TextView body(String text) { TextView view = inflateDetached(R.layout.view_text_body); view.setText(text); return view; }
    private TextView label(String text) { TextView view = inflateDetached(R.layout.view_text_label); view.setText(text); return view; }
    private TextView section(String text) { TextView view = inflateDetached(R.layout.view_text_section); view.setText(text); return view; }
    private TextView empty(String text) { TextView view = inflateDetached(R.layout.view_text_empty); view.setText(text); return view; }
    private EditText input(String hint) { EditText input = inflateDetached(R.layout.view_input); input.setHint(hint); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.setMargins(0, dp(3), 0, dp(8)); input.setLayoutParams(params); return input; }
    private <T> Spinner spinner(T[] values) { List<T> list = new ArrayList<>(); for (T value : values) list.add(value); return spinner(list); }

    private <T> Spinner spinner(List<T> values) {
        Spinner spinner = inflateDetached(R.layout.view_spinner); ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.setMargins(0, dp(3), 0, dp(8)); spinner.setLayoutParams(params);
        return spinner;
    }

    private <T> Spinner promptSpinner(String prompt, T[] values) {
        List<T> list = new ArrayList<>(); for (T value : values) list.add(value); return promptSpinner(prompt, list);
    }

    /**
     * Creates a spinner already holding a prompt at position 0, sized like the other inputs.
     */
    private <T> Spinner promptSpinner(String prompt, List<T> values) {
        Spinner spinner = inflateDetached(R.layout.view_spinner);
        setPromptSpinnerChoices(spinner, prompt, values);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        params.setMargins(0, dp(3), 0, dp(8));
        spinner.setLayoutParams(params);
        return spinner;
    }

    /**
     * Puts the prompt at position 0 ahead of the values, selects it without animation and resets
     * the normal background. Replacing the choices therefore also clears any error mark.
     */
    private void setPromptSpinnerChoices(Spinner spinner, String prompt, List<?> values) {
        List<Object> choices = new ArrayList<>();
        choices.add(prompt); choices.addAll(values);
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0, false);
        spinner.setBackgroundResource(R.drawable.bg_input);
    }

    /**
     * Searches from position 1 to skip the prompt. If the id is not found, the spinner stays on
     * the prompt.
     */
    private void selectPlayerById(Spinner spinner, long playerId) {
        for (int position = 1; position < spinner.getCount(); position++) {
            Object item = spinner.getItemAtPosition(position);
            if (item instanceof Player && ((Player) item).id == playerId) {
                spinner.setSelection(position, false);
                return;
            }
        }
    }

    /**
     * A red tint marks the Time-Out button once the player has used this rack's Time-Out.
     */
    private void highlightUsedTimeOut(Button button, int playerIndex) {
        if (activeEngine != null && activeEngine.getRackTimeouts(playerIndex) >= 1) {
            button.setBackgroundTintList(ColorStateList.valueOf(SCORER_RED));
            button.setTextColor(CREAM);
        }
    }
    private String timeOutButtonLabel(int playerIndex) {
        return "Time-Out (" + activeEngine.getRemainingRackTimeouts(playerIndex) + " remaining)";
    }
    /**
     * Position 0 is the prompt string, so a null return means nothing is chosen, and the cast runs
     * only on real entries.
     */
    private Player selectedPlayer(Spinner spinner) { return spinner.getSelectedItemPosition() > 0 ? (Player) spinner.getSelectedItem() : null; }
    private GameType selectedGame(Spinner spinner) { return spinner.getSelectedItemPosition() > 0 ? (GameType) spinner.getSelectedItem() : null; }

    /**
     * Marks the spinner with the error background while it is still on the prompt, and clears the
     * mark otherwise.
     */
    private boolean validateRequiredSpinner(Spinner spinner) {
        boolean valid = spinner.getSelectedItemPosition() > 0;
        setSpinnerError(spinner, !valid); return valid;
    }
    private void setSpinnerError(Spinner spinner, boolean error) {
        spinner.setBackgroundResource(error ? R.drawable.bg_input_error : R.drawable.bg_input);
    }
    /**
     * Inflates against a throwaway vertical LinearLayout without attaching, so the XML's layout
     * attributes become LinearLayout parameters. The cast is unchecked, so the caller's type must
     * match the layout's root view.
     */
    private <T extends View> T inflateDetached(int layoutId) {
        LinearLayout parent = new LinearLayout(this); parent.setOrientation(LinearLayout.VERTICAL);
        return (T) getLayoutInflater().inflate(layoutId, parent, false);
    }
    /**
     * Zero width with weight 1 splits a row into equal columns with 3 dp gaps.
     */
    private LinearLayout.LayoutParams weighted() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); params.setMargins(dp(3), 0, dp(3), 0); return params; }
    /**
     * Converts dp to pixels with rounding. For example, 12 dp at density 2.75 is round(33.0) = 33
     * px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String two(double value) { return String.format(Locale.US, "%.2f", value); }
    /**
     * A null message, such as one from an exception without a message, is replaced by a generic
     * notice.
     */
    private void toast(String message) { Toast.makeText(this, message == null ? "Action could not be completed" : message, Toast.LENGTH_SHORT).show(); }
}
