/*
 * Exercises PoolDatabaseHelper against a fresh app database under Robolectric, with one helper
 * opened before each test and closed after it. The tests cover several areas: player validation,
 * and the sync outbox together with each row's sync_state. They also cover saving finished
 * ScoringEngine matches with their events and stats, admin edits, importing the dashboard roster
 * and match history, and upgrading a version 8 database. The save helper plays a short match
 * through ScoringEngine so that saveCompletedMatch receives a finished game. The syncState helper
 * reads a row's sync_state column straight from SQL.
 */
package com.cyrato.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.ScoringEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoolDatabaseHelperTest {
    private PoolDatabaseHelper database;

    @Before
    public void open() {
        database = new PoolDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        database.close();
    }

    /**
     * Plays a match with both targets 2 and player a breaking (the final 0), then saves it. Two
     * legal eight-ball racks, or the 9 worth 2 points in nine-ball, take whoever is at the table
     * to 2. When aWins is false, one endTurn first hands the table to b. All defenses are recorded
     * for a before any rack is won.
     */
    private long save(GameType game, long a, long b, boolean aWins, int defensesA) {
        ScoringEngine engine = new ScoringEngine(game, a, "A", b, "B", 2, 2, 0);
        for (int defense = 0; defense < defensesA; defense++) engine.recordDefense(false);
        if (game == GameType.EIGHT_BALL) {
            if (!aWins) engine.endTurn(false);
            engine.winEightBallRack(false);
            engine.winEightBallRack(false);
        } else {
            if (!aWins) engine.endTurn(false);
            engine.scoreNineBallBall(9);
        }
        // Returns the new match row id that the event, record and edit lookups use.
        return database.saveCompletedMatch(engine);
    }

    /**
     * Reads sync_state straight from the given table. The table name is joined into the SQL text,
     * so callers pass only the fixed names players and matches.
     */
    private String syncState(String table, long id) {
        return DatabaseUtils.stringForQuery(database.getReadableDatabase(), "SELECT sync_state FROM " + table + " WHERE id=?", new String[]{String.valueOf(id)});
    }

    @Test
    public void playersAreValidatedAndNamesAreUniqueWithoutCase() {
        // Surrounding spaces are trimmed from the stored name. The last two numbers are skill
        // levels, and the fourth is the nine-ball level, as skillLevelFor(NINE_BALL) returning 5
        // after the update shows.
        long pete = database.addPlayer("  Pete  ", null, 2, 9);
        assertEquals("Pete", database.getPlayer(pete).name);
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer(" ", "", 3, 3));
        // An 81-character name is rejected.
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer(String.join("", Collections.nCopies(81, "x")), "", 3, 3));
        // The rejections show 1 and 8 out of range for the third number and 0 and 10 for the
        // fourth. The values 2, 7, 1 and 9 used elsewhere are accepted.
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer("Ann", "", 1, 3));
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer("Ann", "", 8, 3));
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer("Ann", "", 3, 0));
        assertThrows(IllegalArgumentException.class, () -> database.addPlayer("Ann", "", 3, 10));
        // Uniqueness ignores case: pETE collides with the stored Pete, and the database constraint
        // rejects it rather than the argument checks.
        assertThrows(SQLiteConstraintException.class, () -> database.addPlayer("pETE", "", 3, 3));
        long ann = database.addPlayer("Ann", "Ace", 7, 1);
        // The same case-insensitive collision applies on update. Updating a missing id throws
        // instead of changing nothing.
        assertThrows(SQLiteConstraintException.class, () -> database.updatePlayer(ann, "PETE", "", 3, 3));
        assertThrows(IllegalArgumentException.class, () -> database.updatePlayer(99, "Zed", "", 3, 3));
        database.updatePlayer(ann, "Annie", "", 4, 5);
        database.archivePlayer(ann);
        Player annie = database.getPlayer(ann);
        // Ann's nickname was Ace, but the update cleared it, so displayName falls back to the name
        // Annie.
        assertEquals("Annie", annie.displayName());
        assertFalse(annie.active);
        assertEquals(5, annie.skillLevelFor(GameType.NINE_BALL));
        // With true, only active players come back, which is just Pete since Annie is archived.
        // With false, both come back.
        assertEquals(1, database.getPlayers(true).size());
        assertEquals(2, database.getPlayers(false).size());
        // A missing id gives null rather than throwing.
        assertNull(database.getPlayer(99));
    }

    @Test
    public void theOutboxQueuesOnePendingEntryPerEntityAndTracksFailures() {
        // Adding and then updating Pete leaves a single outbox entry keyed ENTITY:OPERATION:id, so
        // repeated changes to one entity share one pending upload.
        long pete = database.addPlayer("Pete", "", 3, 3);
        database.updatePlayer(pete, "Pete", "P", 3, 3);
        List<SyncOutboxItem> items = database.getPendingSyncItems(10);
        assertEquals(1, items.size());
        assertEquals("PLAYER:UPSERT_PLAYER:" + pete, items.get(0).idempotencyKey);
        assertEquals("PENDING", syncState("players", pete));
        // A null error is stored as the default text checked below. The entry stays in the pending
        // list, and its attempt count rises from 0 to 1.
        database.markSyncFailed(items.get(0), null);
        SyncOutboxItem failed = database.getPendingSyncItems(10).get(0);
        assertEquals(1, failed.attemptCount);
        assertEquals("Synchronization failed", failed.lastError);
        assertEquals("FAILED", syncState("players", pete));
        // Success removes the entry and copies the returned cloud id onto the player row.
        database.markSyncSucceeded(failed, "cloud-7");
        assertEquals(0, database.getPendingSyncCount());
        assertEquals("cloud-7", database.getPlayer(pete).cloudId);
        assertEquals("SYNCED", syncState("players", pete));
        // Archiving queues the player again. Discarding that entry empties the outbox but leaves
        // the row's state PENDING rather than SYNCED.
        database.archivePlayer(pete);
        database.discardSyncItem(database.getPendingSyncItems(10).get(0));
        assertEquals(0, database.getPendingSyncCount());
        assertEquals("PENDING", syncState("players", pete));
    }

    @Test
    public void completedMatchesAreSavedWithTheirEventsAndCountInTheStats() {
        long ann = database.addPlayer("Ann", "", 3, 3), bo = database.addPlayer("Bo", "", 3, 3);
        // A freshly built engine with no shots played is not complete, and saving it throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> database.saveCompletedMatch(new ScoringEngine(GameType.NINE_BALL, ann, "A", bo, "B", 2, 0)));
        // Ann wins the eight-ball match 2 to 0 with two defenses. Bo then wins the nine-ball match
        // by pocketing the 9 for 2 points while Ann scores 0.
        long eight = save(GameType.EIGHT_BALL, ann, bo, true, 2);
        save(GameType.NINE_BALL, ann, bo, false, 0);
        // Across both games Ann has 2 matches, 1 win and 1 loss. Her average points are (2 + 0) /
        // 2 = 1.0, and her defenses per match are 2 / 2 = 1.0.
        PlayerStats all = database.getStats(ann);
        assertEquals(2, all.totalMatches);
        assertEquals(1, all.wins);
        assertEquals(1, all.losses);
        assertEquals(1.0, all.averagePoints, 0);
        assertEquals(1.0, all.defensesPerMatch, 0);
        // Filtered by game, only the eight-ball match counts, so Ann's 2 points average 2.0.
        PlayerStats eightBall = database.getStats(ann, GameType.EIGHT_BALL);
        assertEquals(1, eightBall.wins);
        assertEquals(2.0, eightBall.averagePoints, 0);
        assertEquals(0, database.getStats(bo, GameType.EIGHT_BALL).wins);
        assertEquals(1, database.getStats(bo, GameType.NINE_BALL).wins);
        // A null game type is rejected. The one-argument overload gives the combined figures
        // instead.
        assertThrows(IllegalArgumentException.class, () -> database.getStats(ann, null));
        // The eight-ball match logged two DEFENSE events and then two rack wins, four in all.
        // Sequence numbers start at 1, so the last one is 4.
        List<MatchEventRecord> events = database.getMatchEvents(eight);
        assertEquals(4, events.size());
        assertEquals("DEFENSE", events.get(0).eventType);
        assertEquals(4, events.get(3).sequence);
        assertEquals(2, database.getRecentMatches(bo, 20).size());
        // A null player still returns rows, and the limit of 1 caps the two matches at one.
        assertEquals(1, database.getRecentMatches(null, 1).size());
        // One outbox entry each for the two players and the two matches.
        assertEquals(4, database.getPendingSyncCount());
    }

    @Test
    public void anAdminEditIsAuditedAndQueuedAgain() {
        long ann = database.addPlayer("Ann", "", 3, 3), bo = database.addPlayer("Bo", "", 3, 3), cal = database.addPlayer("Cal", "", 3, 3);
        long match = save(GameType.EIGHT_BALL, ann, bo, true, 0);
        // The three players' entries come first in the outbox, so index 3 is the match upload.
        // Marking it synced gives the match a cloud id before the edit.
        SyncOutboxItem upload = database.getPendingSyncItems(10).get(3);
        database.markSyncSucceeded(upload, "m-1");
        // Cal did not play in this match, so he cannot be made winner. A negative count and an
        // unknown match id are rejected too.
        assertThrows(IllegalArgumentException.class, () -> database.updateCompletedMatch(match, cal, 1, 2, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> database.updateCompletedMatch(match, bo, -1, 2, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> database.updateCompletedMatch(99, bo, 1, 2, 0, 0, 1));
        // Bo becomes winner with 3 defenses for B and 2.5 innings. The fractional innings value is
        // stored as given.
        database.updateCompletedMatch(match, bo, 1, 2, 0, 3, 2.5);
        MatchRecord record = database.getMatchRecord(match);
        assertEquals(bo, record.winnerId);
        assertEquals(3, record.defensesB);
        assertEquals(2.5, record.innings, 0);
        // The match was saved with two rack-win events, so the audit event appended by the edit is
        // the third, and it names the new winner.
        MatchEventRecord audit = database.getMatchEvents(match).get(2);
        assertEquals("ADMIN_EDIT", audit.eventType);
        assertEquals(Long.valueOf(bo), audit.playerId);
        // The edit moves the synced match back to PENDING and queues a fresh upload, again after
        // the three player entries.
        assertEquals("PENDING", syncState("matches", match));
        assertEquals("MATCH:UPSERT_MATCH:" + match, database.getPendingSyncItems(10).get(3).idempotencyKey);
        assertNull(database.getMatchRecord(99));
    }

    @Test
    public void theDashboardRosterAdoptsLocalPlayersAndArchivesTheRest() {
        // Local pete matches the remote " Pete " and takes the trimmed remote spelling, the cloud
        // id and the source key. Zed, absent from the roster, is archived, and Quinn is added.
        long pete = database.addPlayer("pete", "", 3, 3);
        long zed = database.addPlayer("Zed", "", 3, 3);
        database.upsertDashboardPlayers(Arrays.asList(
                new RemotePlayer("c1", "k1", " Pete ", "P", true, 4, 5),
                new RemotePlayer("c2", "k2", "Quinn", "", true, 6, 7)));
        Player adopted = database.getPlayer(pete);
        assertEquals("Pete", adopted.name);
        assertEquals("c1", adopted.cloudId);
        assertEquals("k1", adopted.cloudSourceKey);
        assertFalse(database.getPlayer(zed).active);
        // The two active players are Pete and Quinn.
        assertEquals(2, database.getPlayers(true).size());
        // The outbox is empty after the import, although both addPlayer calls had queued entries.
        assertEquals(0, database.getPendingSyncCount());
        // An empty cloud id fails the whole batch. Rae, listed before it, is not added, so the
        // total stays at 3.
        assertThrows(IllegalArgumentException.class, () -> database.upsertDashboardPlayers(Arrays.asList(
                new RemotePlayer("c3", "k3", "Rae", "", true, 3, 3),
                new RemotePlayer("", "k4", "Sam", "", true, 3, 3))));
        assertEquals(3, database.getPlayers(false).size());
    }

    @Test
    public void dashboardMatchesReplaceSyncedHistoryButKeepPendingMatches() {
        database.upsertDashboardPlayers(Arrays.asList(
                new RemotePlayer("c1", "k1", "Ann", "", true, 3, 3),
                new RemotePlayer("c2", "k2", "Bo", "", true, 3, 3)));
        // Both ids come from the imported roster, which links cloud ids c1 and c2 to local rows.
        long ann = database.getPlayers(true).get(0).id, bo = database.getPlayers(true).get(1).id;
        // This local match is still PENDING, and the imports below must keep it.
        long pending = save(GameType.EIGHT_BALL, ann, bo, true, 0);
        database.replaceWithDashboardMatches(Arrays.asList(
                new RemoteMatch("m1", GameType.NINE_BALL, "c1", "c2", "c2", 14, 19, 3, 19, 1, 0, 4.5, 1, 2),
                new RemoteMatch("m2", GameType.EIGHT_BALL, "c2", "c1", "c2", 3, 2, 3, 1, 0, 0, 3, 3, 4)));
        // The two remote matches plus the pending local one make 3.
        assertEquals(3, database.getMatchCount());
        // Importing only m2 drops the synced m1 but keeps the pending match, leaving 2. It also
        // updates m2 in place with the new winner key c1.
        database.replaceWithDashboardMatches(Collections.singletonList(
                new RemoteMatch("m2", GameType.EIGHT_BALL, "c2", "c1", "c1", 3, 2, 1, 2, 0, 0, 3, 3, 4)));
        assertEquals(2, database.getMatchCount());
        assertEquals("PENDING", syncState("matches", pending));
        // Winner key c1 resolves to Ann's local id, and the target stays 3.
        try (Cursor row = database.getReadableDatabase().rawQuery("SELECT winner_id, target_score FROM matches WHERE cloud_id='m2'", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(ann, row.getLong(0));
            assertEquals(3, row.getInt(1));
        }
        // Player key c9 is not on the roster, so the import throws. The count of 2 shows the
        // existing matches were left as they were.
        assertThrows(IllegalStateException.class, () -> database.replaceWithDashboardMatches(Collections.singletonList(
                new RemoteMatch("m3", GameType.EIGHT_BALL, "c1", "c9", "c1", 3, 2, 3, 1, 0, 0, 3, 3, 4))));
        assertEquals(2, database.getMatchCount());
    }

    @Test
    public void aVersion8DatabaseIsUpgradedWithItsData() {
        long ann = database.addPlayer("Ann", "", 3, 3), bo = database.addPlayer("Bo", "", 3, 3);
        long match = save(GameType.EIGHT_BALL, ann, bo, true, 0);
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("DROP INDEX idx_matches_cloud_id");
        db.setVersion(8);
        database.close();
        database = new PoolDatabaseHelper(RuntimeEnvironment.getApplication());
        // After reopening, the version reads 9, the index exists again, and the saved match still
        // has Ann as winner.
        assertEquals(9, database.getReadableDatabase().getVersion());
        assertEquals(1, DatabaseUtils.longForQuery(database.getReadableDatabase(),
                "SELECT COUNT(*) FROM sqlite_master WHERE name='idx_matches_cloud_id'", null));
        assertEquals(ann, database.getMatchRecord(match).winnerId);
    }
}
