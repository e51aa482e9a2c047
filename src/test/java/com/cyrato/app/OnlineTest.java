/*
 * Drives the scorer's online features through MainActivity against a DashboardServer that
 * ScorerTestBase starts fresh for each test: sign-in and its errors, password reset, sign-out,
 * session expiry, and match upload. Each test starts with launch or signedInHome, then taps views
 * or calls the service directly, and calls settle before asserting so that background online calls
 * have finished and their results have reached the main looper. Assertions read the latest toast,
 * the visible views, the local PoolDatabaseHelper, or a new HostGatorOnlineService built on the
 * same activity and database. Sign-in state is always checked through such a new instance, so it
 * has to persist beyond any single service object.
 */
package com.cyrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.cyrato.app.data.ActiveMatchStore;
import com.cyrato.app.data.Player;
import com.cyrato.app.data.PoolDatabaseHelper;
import com.cyrato.app.online.HostGatorOnlineService;

import dashboard.DashboardServer;

import org.junit.Test;

import java.util.List;

public class OnlineTest extends ScorerTestBase {
    private String title() {
        return ((TextView) activity.findViewById(R.id.account_title)).getText().toString();
    }

    @Test
    public void signInDownloadsTheRosterAndShowsHome() {
        signedInHome();
        // Home shows 5 while getPlayers(false) returns 6, because the downloaded roster holds one
        // archived player; the home count matches getPlayers(true), which returns active players
        // only.
        assertEquals("5", ((TextView) activity.findViewById(R.id.home_player_count)).getText().toString());
        List<Player> players = database().getPlayers(false);
        assertEquals(6, players.size());
        assertEquals(5, database().getPlayers(true).size());
        // Downloaded rows keep the server's key, so the first player's cloudSourceKey reads
        // "league:101".
        assertEquals("league:101", players.get(0).cloudSourceKey);
        HostGatorOnlineService service = new HostGatorOnlineService(activity, database());
        assertTrue(service.isConfigured());
        assertTrue(service.isSignedIn());
        assertEquals(SCORER, service.signedInEmail());
        // The label joins the signed-in email with the pending upload count, which is 0 straight
        // after sign-in.
        assertEquals(SCORER + " - 0 items waiting", service.statusLabel());
    }

    @Test
    public void signInErrorsShowTheMessageAndStayOnSignIn() {
        launch();
        signIn(SCORER, "");
        assertEquals("Email and password are required.", toast());
        signIn(SCORER, "wrong");
        assertEquals("Incorrect email or password.", toast());
        // This account is refused even with its correct password, because the check is on the
        // account's role rather than on its credentials.
        signIn("admin@example.com", "league-admin");
        assertEquals("Only active scorer accounts can sign in to the Android app.", toast());
        // After three failed attempts the page is still sign-in, the button is enabled again and
        // no roster rows exist.
        assertEquals("Scorer sign in", title());
        assertTrue(activity.findViewById(R.id.account_sign_in).isEnabled());
        assertEquals(0, database().getPlayers(false).size());
    }

    @Test
    public void passwordResetRefusesAnEmptyEmailAndSendsForAnAccount() {
        launch();
        // With the email field still empty, reset is refused and only a prompt toast appears.
        activity.findViewById(R.id.account_reset).performClick();
        settle();
        assertEquals("Enter the account email first.", toast());
        ((TextView) activity.findViewById(R.id.account_email)).setText(SCORER);
        activity.findViewById(R.id.account_reset).performClick();
        settle();
        assertEquals("Password reset instructions sent to " + SCORER + ".", toast());
    }

    @Test
    public void signOutFromHomeReturnsToSignIn() {
        signedInHome();
        activity.findViewById(R.id.home_logout).performClick();
        settle();
        assertEquals("Scorer sign in", title());
        assertFalse(new HostGatorOnlineService(activity, database()).isSignedIn());
    }

    @Test
    public void launchSignedInShowsHomeThenRefreshesTheRoster() {
        signedInHome();
        // The activity is destroyed and the players table is wiped, so a count of 5 after relaunch
        // can only come from a roster download at start.
        controller.pause().stop().destroy();
        database().getWritableDatabase().delete("players", null, null);
        launch();
        assertEquals("5", ((TextView) activity.findViewById(R.id.home_player_count)).getText().toString());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsOut() throws Exception {
        signedInHome();
        controller.pause().stop().destroy();
        // A newly started DashboardServer does not know the session saved before, so the relaunch
        // gets an expired-session toast and signs out locally.
        dashboard.stop();
        dashboard = DashboardServer.start();
        launch();
        assertEquals("Session expired. Sign in again.", toast());
        assertEquals("Scorer sign in", title());
        assertFalse(new HostGatorOnlineService(activity, database()).isSignedIn());
    }

    @Test
    public void aSavedMatchIsUploadedAndComesBackIntoHistory() {
        signedInHome();
        PoolDatabaseHelper database = database();
        // Saving the engine to ActiveMatchStore and relaunching puts a resumable match on home, so
        // the upload runs through the normal save path.
        new ActiveMatchStore(activity).save(wonEightBallMatch(database.getPlayers(true).get(0), database.getPlayers(true).get(1)));
        controller.pause().stop().destroy();
        launch();
        activity.findViewById(R.id.home_resume).performClick();
        tap("Save completed match");
        // No pending items remain; the loop checks that matches holds exactly one row, marked
        // SYNCED and carrying cloud_id "1".
        assertEquals(0, database.getPendingSyncCount());
        try (Cursor row = database.getReadableDatabase().rawQuery("SELECT sync_state, cloud_id FROM matches", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("SYNCED", row.getString(0));
            assertEquals("1", row.getString(1));
            assertFalse(row.moveToNext());
        }
        long matchId = database.getRecentMatches(null, 10).get(0).id;
        // Two events are stored, one for each rack won in wonEightBallMatch.
        assertEquals(2, database.getMatchEvents(matchId).size());
        tap("Match history");
        // History is rebuilt from what came back from the server, so it must still show the 2–0
        // line.
        assertTrue(screenText().contains("8-ball • Ann Baker 2–0 Bo Carter"));
    }

    @Test
    public void aMatchRetriedWithTheSameKeyUpdatesTheDashboardCopy() {
        signedInHome();
        PoolDatabaseHelper database = database();
        Player ann = database.getPlayers(true).get(0), bo = database.getPlayers(true).get(1);
        long matchId = database.saveCompletedMatch(wonEightBallMatch(ann, bo));
        HostGatorOnlineService service = new HostGatorOnlineService(activity, database);
        // With one item pending the label uses the singular "item".
        assertEquals(SCORER + " - 1 item waiting", service.statusLabel());
        // A one-element array lets the lambda store the callback message for the assertions that
        // follow.
        String[] result = new String[1];
        service.synchronize((success, message) -> result[0] = message);
        settle();
        assertEquals("1 online update completed. Match history refreshed: 1 match.", result[0]);
        // Changing the winner and points and syncing again still reports one update, and
        // getMatchCount stays 1, so the retry replaced the dashboard copy rather than adding a
        // second match.
        database.updateCompletedMatch(matchId, bo.id, 0, 3, 0, 1, 2.5);
        service.synchronize((success, message) -> result[0] = message);
        settle();
        assertEquals("1 online update completed. Match history refreshed: 1 match.", result[0]);
        assertEquals(1, database.getMatchCount());
        assertNotNull(database.getMatchRecord(matchId));
        assertEquals(bo.id, database.getMatchRecord(matchId).winnerId);
        assertEquals(3, database.getMatchRecord(matchId).pointsB);
    }
}
