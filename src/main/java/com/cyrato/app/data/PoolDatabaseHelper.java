/*
 * Stores players, matches, per-match score events and a sync outbox in one SQLite database, and
 * keeps the local rows and the cloud queue consistent. Local edits such as adding or archiving a
 * player, saving a finished match or correcting a match summary write the row, mark it PENDING and
 * queue an outbox entry, all in one transaction. Callers read queued entries with
 * getPendingSyncItems and settle each one with markSyncSucceeded, markSyncFailed or
 * discardSyncItem. Dashboard imports go the other way: they overwrite local rows as SYNCED and
 * drop their queued entries. Matches are linked to players by cloud_id, so upsertDashboardPlayers
 * has to run before replaceWithDashboardMatches.
 */
package com.cyrato.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrato.app.domain.GameType;
import com.cyrato.app.domain.ScoringEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PoolDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pool_scorer.db";
    /**
     * onUpgrade has to step any older database up to exactly this number, or it throws.
     */
    private static final int DATABASE_VERSION = 9;

    public PoolDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite enforces foreign keys per connection and ignores them unless they are switched
        // on. Without this, the FOREIGN KEY clauses and the ON DELETE CASCADE on match_events
        // would do nothing. Setting it in onConfigure means it is already on when onCreate and
        // onUpgrade run.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The skill-level CHECK ranges are the same as requireEightBallSkillLevel and
        // requireNineBallSkillLevel, so bad values are rejected in Java before SQLite sees them. A
        // name uses NOCASE collation, so comparisons and the unique index below ignore case.
        db.execSQL("CREATE TABLE players (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL COLLATE NOCASE," +
                "nickname TEXT NOT NULL DEFAULT ''," +
                "eight_ball_skill_level INTEGER NOT NULL DEFAULT 3 " +
                "CHECK(eight_ball_skill_level BETWEEN 2 AND 7)," +
                "nine_ball_skill_level INTEGER NOT NULL DEFAULT 3 " +
                "CHECK(nine_ball_skill_level BETWEEN 1 AND 9)," +
                "cloud_id TEXT," +
                "cloud_source_key TEXT," +
                "sync_state TEXT NOT NULL DEFAULT 'LOCAL_ONLY' " +
                "CHECK(sync_state IN ('LOCAL_ONLY','PENDING','SYNCED','FAILED'))," +
                "sync_error TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL," +
                "is_active INTEGER NOT NULL DEFAULT 1 CHECK(is_active IN (0,1)))");
        // The index inherits the column's NOCASE collation, so "Ann" and "ann" conflict. An insert
        // or rename that collides throws a constraint exception.
        db.execSQL("CREATE UNIQUE INDEX idx_players_name ON players(name)");

        // target_score is stored alongside the per-player targets. The table CHECKs require two
        // different players and a winner who is one of them, and innings is a REAL that must be
        // above zero.
        db.execSQL("CREATE TABLE matches (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "game_type TEXT NOT NULL CHECK(game_type IN ('NINE_BALL','EIGHT_BALL'))," +
                "player_a_id INTEGER NOT NULL," +
                "player_b_id INTEGER NOT NULL," +
                "started_at INTEGER NOT NULL," +
                "ended_at INTEGER NOT NULL," +
                "target_score INTEGER NOT NULL CHECK(target_score > 0)," +
                "target_score_a INTEGER NOT NULL CHECK(target_score_a > 0)," +
                "target_score_b INTEGER NOT NULL CHECK(target_score_b > 0)," +
                "winner_id INTEGER NOT NULL," +
                "points_a INTEGER NOT NULL CHECK(points_a >= 0)," +
                "points_b INTEGER NOT NULL CHECK(points_b >= 0)," +
                "defenses_a INTEGER NOT NULL CHECK(defenses_a >= 0)," +
                "defenses_b INTEGER NOT NULL CHECK(defenses_b >= 0)," +
                "innings REAL NOT NULL CHECK(innings > 0)," +
                "cloud_id TEXT," +
                "sync_state TEXT NOT NULL DEFAULT 'LOCAL_ONLY' " +
                "CHECK(sync_state IN ('LOCAL_ONLY','PENDING','SYNCED','FAILED'))," +
                "sync_error TEXT NOT NULL DEFAULT ''," +
                "CHECK(player_a_id <> player_b_id)," +
                "CHECK(winner_id = player_a_id OR winner_id = player_b_id)," +
                "FOREIGN KEY(player_a_id) REFERENCES players(id)," +
                "FOREIGN KEY(player_b_id) REFERENCES players(id)," +
                "FOREIGN KEY(winner_id) REFERENCES players(id))");
        // These two indexes serve per-player lookups ordered by most recent end time, such as the
        // player filter in getRecentMatches and getStats.
        db.execSQL("CREATE INDEX idx_matches_player_a ON matches(player_a_id, ended_at DESC)");
        db.execSQL("CREATE INDEX idx_matches_player_b ON matches(player_b_id, ended_at DESC)");
        // The index is partial, so any number of local-only matches can have a NULL cloud_id, but
        // each non-null cloud id can belong to only one row. findMatchIdByCloudId depends on that.
        db.execSQL("CREATE UNIQUE INDEX idx_matches_cloud_id ON matches(cloud_id) " +
                "WHERE cloud_id IS NOT NULL");

        // Events are numbered per match. UNIQUE(match_id, sequence_no) rejects a repeated number,
        // and deleting a match deletes its events through the cascade. player_id can be NULL for
        // events that belong to no player.
        db.execSQL("CREATE TABLE match_events (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "match_id INTEGER NOT NULL," +
                "sequence_no INTEGER NOT NULL," +
                "player_id INTEGER," +
                "event_type TEXT NOT NULL," +
                "value INTEGER NOT NULL DEFAULT 0," +
                "note TEXT NOT NULL DEFAULT ''," +
                "created_at INTEGER NOT NULL," +
                "UNIQUE(match_id, sequence_no)," +
                "FOREIGN KEY(match_id) REFERENCES matches(id) ON DELETE CASCADE," +
                "FOREIGN KEY(player_id) REFERENCES players(id))");
        db.execSQL("CREATE INDEX idx_match_events_order ON match_events(match_id, sequence_no)");
        // The outbox DDL uses IF NOT EXISTS because the version 5 migration runs the same helper.
        createSyncOutbox(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step migrates one version forward; any version left unreached is an error.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE matches ADD COLUMN target_score_a INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE matches ADD COLUMN target_score_b INTEGER NOT NULL DEFAULT 1");
            db.execSQL("UPDATE matches SET target_score_a=target_score,target_score_b=target_score");
            // Moving oldVersion forward lets the next block run in the same call. For example, a
            // version 3 database passes through every step from 3→4 up to 8→9 in order.
            oldVersion = 2;
        }
        if (oldVersion == 2 && newVersion >= 3) {
            // Upgraded databases keep this apa_skill_level column after step 4 copies it, but a
            // fresh onCreate never adds it, so no code here may read it.
            db.execSQL("ALTER TABLE players ADD COLUMN apa_skill_level INTEGER NOT NULL DEFAULT 3");
            oldVersion = 3;
        }
        if (oldVersion == 3 && newVersion >= 4) {
            db.execSQL("ALTER TABLE players ADD COLUMN eight_ball_skill_level INTEGER NOT NULL " +
                    "DEFAULT 3 CHECK(eight_ball_skill_level BETWEEN 2 AND 7)");
            db.execSQL("ALTER TABLE players ADD COLUMN nine_ball_skill_level INTEGER NOT NULL " +
                    "DEFAULT 3 CHECK(nine_ball_skill_level BETWEEN 1 AND 9)");
            // The 8-ball level is clamped to 2..7 and the 9-ball level is copied as it is. For
            // example, apa 1 gives eight 2 and nine 1, and apa 8 gives eight 7 and nine 8.
            db.execSQL("UPDATE players SET eight_ball_skill_level=CASE " +
                    "WHEN apa_skill_level<2 THEN 2 " +
                    "WHEN apa_skill_level>7 THEN 7 " +
                    "ELSE apa_skill_level END," +
                    "nine_ball_skill_level=apa_skill_level");
            oldVersion = 4;
        }
        if (oldVersion == 4 && newVersion >= 5) {
            db.execSQL("ALTER TABLE players ADD COLUMN cloud_id TEXT");
            db.execSQL("ALTER TABLE players ADD COLUMN sync_state TEXT NOT NULL DEFAULT " +
                    "'LOCAL_ONLY' CHECK(sync_state IN ('LOCAL_ONLY','PENDING','SYNCED','FAILED'))");
            db.execSQL("ALTER TABLE players ADD COLUMN sync_error TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE matches ADD COLUMN cloud_id TEXT");
            db.execSQL("ALTER TABLE matches ADD COLUMN sync_state TEXT NOT NULL DEFAULT " +
                    "'LOCAL_ONLY' CHECK(sync_state IN ('LOCAL_ONLY','PENDING','SYNCED','FAILED'))");
            db.execSQL("ALTER TABLE matches ADD COLUMN sync_error TEXT NOT NULL DEFAULT ''");
            createSyncOutbox(db);
            // Every existing player and match gets an UPSERT entry. INSERT OR IGNORE skips any row
            // that would break the outbox's unique constraints. created_at is Unix seconds times
            // 1000, the same millisecond unit as System.currentTimeMillis in enqueue.
            db.execSQL("INSERT OR IGNORE INTO sync_outbox(" +
                    "entity_type,entity_local_id,operation,idempotency_key,created_at) " +
                    "SELECT 'PLAYER',id,'UPSERT_PLAYER'," +
                    "'PLAYER:UPSERT:'||id,strftime('%s','now')*1000 FROM players");
            db.execSQL("INSERT OR IGNORE INTO sync_outbox(" +
                    "entity_type,entity_local_id,operation,idempotency_key,created_at) " +
                    "SELECT 'MATCH',id,'UPSERT_MATCH','MATCH:UPSERT:'||id," +
                    "strftime('%s','now')*1000 FROM matches");
            // All rows are marked PENDING so their state matches the entries queued just above.
            db.execSQL("UPDATE players SET sync_state='PENDING'");
            db.execSQL("UPDATE matches SET sync_state='PENDING'");
            oldVersion = 5;
        }
        if (oldVersion == 5 && newVersion >= 6) {
            db.execSQL("ALTER TABLE players ADD COLUMN cloud_source_key TEXT");
            oldVersion = 6;
        }
        if (oldVersion == 6 && newVersion >= 7) {
            // Outbox rows point at matches only through entity_local_id, with no foreign key. They
            // are cleared explicitly so that no entry is left pointing at a deleted match. The
            // events of the deleted matches go with them through the cascade.
            db.delete("sync_outbox", "entity_type='MATCH'", null);
            db.delete("matches", null, null);
            oldVersion = 7;
        }
        if (oldVersion == 7 && newVersion >= 8) {
            db.delete("sync_outbox", "entity_type='MATCH'", null);
            db.delete("matches", null, null);
            // Matches, and through the cascade their events, are deleted first, so no row still
            // refers to this player by foreign key when it is removed. The name match ignores
            // case.
            db.delete("players", "name=? COLLATE NOCASE", new String[]{"test"});
            oldVersion = 8;
        }
        if (oldVersion == 8 && newVersion >= 9) {
            // IF NOT EXISTS makes this step harmless if the index is already there. If two matches
            // already share a non-null cloud_id, creating the unique index fails and the upgrade
            // throws.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_matches_cloud_id " +
                    "ON matches(cloud_id) WHERE cloud_id IS NOT NULL");
            oldVersion = 9;
        }
        // Any path the chain cannot reach ends here. A newVersion above 9, or an oldVersion the
        // blocks do not cover, throws. The surrounding upgrade transaction then rolls back, and
        // the database stays at its old version.
        if (oldVersion != newVersion) {
            throw new IllegalStateException("No migration from " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Treats the list as the whole dashboard roster, inside one transaction, so one invalid player
     * rolls back the entire import. Each player is matched by cloud_id first, then by name
     * ignoring case. That way a local-only "Ann" gets linked to the cloud record instead of a
     * second row being inserted, which the unique name index would reject anyway. Players missing
     * from the list are archived, not deleted.
     */
    public void upsertDashboardPlayers(List<RemotePlayer> players) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<Long> activeIds = new ArrayList<>();
            for (RemotePlayer player : players) {
                String name = requireName(player.name);
                // cloudId and sourceKey must be non-null, because isEmpty is called on them
                // directly.
                if (player.cloudId.isEmpty() || player.sourceKey.isEmpty()) {
                    throw new IllegalArgumentException("Dashboard player identity is missing");
                }
                ContentValues values = new ContentValues();
                values.put("name", name);
                // Unlike addPlayer, the nickname is stored as received, without trimming.
                values.put("nickname", player.nickname);
                values.put("is_active", player.active ? 1 : 0);
                values.put("eight_ball_skill_level",
                        requireEightBallSkillLevel(player.eightBallSkillLevel));
                values.put("nine_ball_skill_level",
                        requireNineBallSkillLevel(player.nineBallSkillLevel));
                values.put("cloud_id", player.cloudId);
                values.put("cloud_source_key", player.sourceKey);
                values.put("sync_state", "SYNCED");
                values.put("sync_error", "");
                // Matching by cloud_id first keeps a player renamed on the dashboard in the same
                // local row. If the new name already belongs to a different row, the update breaks
                // the unique name index, throws, and the whole import rolls back.
                long localId = findPlayerId(db, "cloud_id=?", new String[]{player.cloudId});
                if (localId < 0) {
                    localId = findPlayerId(db, "name=? COLLATE NOCASE", new String[]{name});
                }
                if (localId < 0) {
                    // created_at is set only on insert, so matched rows keep their original
                    // creation time.
                    values.put("created_at", System.currentTimeMillis());
                    localId = db.insertOrThrow("players", null, values);
                } else if (db.update("players", values, "id=?",
                        new String[]{String.valueOf(localId)}) != 1) {
                    throw new IllegalArgumentException("Player not found");
                }
                activeIds.add(localId);
                // The dashboard copy now wins over any local change still waiting for upload for
                // this player.
                db.delete("sync_outbox", "entity_type='PLAYER' AND entity_local_id=?",
                        new String[]{String.valueOf(localId)});
            }
            // Players absent from the dashboard are archived.
            ContentValues inactive = new ContentValues();
            inactive.put("is_active", 0);
            inactive.put("sync_state", "SYNCED");
            inactive.put("sync_error", "");
            // An empty roster archives every local player.
            if (activeIds.isEmpty()) {
                db.update("players", inactive, null, null);
            } else {
                // Builds one placeholder per kept id. For example, ids [4, 9] give "id NOT IN
                // (?,?)" with the arguments {"4", "9"}.
                StringBuilder in = new StringBuilder();
                String[] args = new String[activeIds.size()];
                for (int index = 0; index < activeIds.size(); index++) {
                    if (index > 0) in.append(',');
                    in.append('?');
                    args[index] = String.valueOf(activeIds.get(index));
                }
                db.update("players", inactive, "id NOT IN (" + in + ")", args);
            }
            // Drops every remaining PLAYER entry, including those of players just archived, so no
            // local player edit queued before this pull is ever uploaded.
            db.delete("sync_outbox", "entity_type='PLAYER'", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts the dashboard matches by cloud_id in one transaction, then deletes local matches
     * that were synced before but are no longer on the dashboard. Players are looked up only by
     * cloud_id, so a player the dashboard import has not linked makes the whole call throw and
     * roll back.
     */
    public void replaceWithDashboardMatches(List<RemoteMatch> matches) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> remoteIds = new HashSet<>();
            for (RemoteMatch match : matches) {
                if (match.cloudId == null || match.cloudId.trim().isEmpty()) {
                    throw new IllegalArgumentException("Dashboard match identity is missing");
                }
                long playerA = findPlayerId(db, "cloud_id=?", new String[]{match.playerACloudId});
                long playerB = findPlayerId(db, "cloud_id=?", new String[]{match.playerBCloudId});
                // Rejecting playerA == playerB here matches the table's CHECK(player_a_id <>
                // player_b_id) and gives a clearer error.
                if (playerA < 0 || playerB < 0 || playerA == playerB) {
                    throw new IllegalStateException("A dashboard match references an unavailable player");
                }
                long winner;
                // The winner is mapped through the cloud ids, not stored as given. For example, if
                // winnerCloudId equals playerBCloudId, winner_id becomes the local id of player B.
                if (match.winnerCloudId.equals(match.playerACloudId)) {
                    winner = playerA;
                } else if (match.winnerCloudId.equals(match.playerBCloudId)) {
                    winner = playerB;
                } else {
                    throw new IllegalStateException("A dashboard match has an invalid winner");
                }
                ContentValues values = new ContentValues();
                values.put("game_type", match.gameType.name());
                values.put("player_a_id", playerA);
                values.put("player_b_id", playerB);
                values.put("started_at", match.startedAt);
                values.put("ended_at", match.endedAt);
                // The shared target is the larger of the two. For example, targets 5 and 7 store
                // target_score 7.
                values.put("target_score", Math.max(match.targetA, match.targetB));
                values.put("target_score_a", match.targetA);
                values.put("target_score_b", match.targetB);
                values.put("winner_id", winner);
                values.put("points_a", match.pointsA);
                values.put("points_b", match.pointsB);
                values.put("defenses_a", match.defensesA);
                values.put("defenses_b", match.defensesB);
                values.put("innings", match.innings);
                values.put("cloud_id", match.cloudId);
                values.put("sync_state", "SYNCED");
                values.put("sync_error", "");

                // The partial unique index on matches.cloud_id means there is at most one row to
                // find.
                long localId = findMatchIdByCloudId(db, match.cloudId);
                if (localId < 0) {
                    localId = db.insertOrThrow("matches", null, values);
                } else if (db.update("matches", values, "id=?",
                        new String[]{String.valueOf(localId)}) != 1) {
                    throw new IllegalStateException("Dashboard match was not updated");
                }
                // The dashboard version replaces any queued upload for this match.
                db.delete("sync_outbox", "entity_type='MATCH' AND entity_local_id=?",
                        new String[]{String.valueOf(localId)});
                remoteIds.add(match.cloudId);
            }

            // Synced matches no longer on the dashboard are removed locally.
            List<Long> stale = new ArrayList<>();
            // Only SYNCED rows that have a cloud id count. LOCAL_ONLY, PENDING and FAILED matches
            // stay even when the dashboard lacks them. Ids are collected first and deleted after
            // the cursor closes. An empty dashboard list removes every synced match, and the
            // events of each deleted match go with it through the cascade.
            try (Cursor cursor = db.rawQuery(
                    "SELECT id,cloud_id FROM matches WHERE sync_state='SYNCED' AND cloud_id IS NOT NULL",
                    null)) {
                while (cursor.moveToNext()) {
                    if (!remoteIds.contains(cursor.getString(1))) stale.add(cursor.getLong(0));
                }
            }
            for (long id : stale) db.delete("matches", "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The name is trimmed and limited to 1..80 characters, and a null nickname becomes empty. A
     * name that already exists in any case makes insertOrThrow throw. The insert and its outbox
     * entry commit together, so the new player is queued for upload or not created at all.
     */
    public long addPlayer(String name, String nickname, int eightBallSkillLevel, int nineBallSkillLevel) {
        String cleanName = requireName(name);
        ContentValues values = new ContentValues();
        values.put("name", cleanName);
        values.put("nickname", nickname == null ? "" : nickname.trim());
        values.put("eight_ball_skill_level", requireEightBallSkillLevel(eightBallSkillLevel));
        values.put("nine_ball_skill_level", requireNineBallSkillLevel(nineBallSkillLevel));
        values.put("created_at", System.currentTimeMillis());
        values.put("is_active", 1);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long id = db.insertOrThrow("players", null, values);
            markPendingAndEnqueue(db, "players", "PLAYER", id, "UPSERT_PLAYER");
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the name, nickname and skill levels change. is_active and the cloud fields stay as they
     * are. Renaming to a name another player has, in any case, throws through the unique index. A
     * missing id throws before anything is queued.
     */
    public void updatePlayer(long id, String name, String nickname,
                             int eightBallSkillLevel, int nineBallSkillLevel) {
        ContentValues values = new ContentValues();
        values.put("name", requireName(name));
        values.put("nickname", nickname == null ? "" : nickname.trim());
        values.put("eight_ball_skill_level", requireEightBallSkillLevel(eightBallSkillLevel));
        values.put("nine_ball_skill_level", requireNineBallSkillLevel(nineBallSkillLevel));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.update("players", values, "id=?", new String[]{String.valueOf(id)}) != 1) {
                throw new IllegalArgumentException("Player not found");
            }
            markPendingAndEnqueue(db, "players", "PLAYER", id, "UPSERT_PLAYER");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Archiving only clears is_active. The row and its matches stay, and the UPSERT entry carries
     * the archived flag to the cloud.
     */
    public void archivePlayer(long id) {
        ContentValues values = new ContentValues();
        values.put("is_active", 0);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.update("players", values, "id=?", new String[]{String.valueOf(id)}) != 1) {
                throw new IllegalArgumentException("Player not found");
            }
            markPendingAndEnqueue(db, "players", "PLAYER", id, "UPSERT_PLAYER");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Player getPlayer(long id) {
        // The column order must match the indices readPlayer reads. The method returns null when
        // no player has this id.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,name,nickname,is_active,eight_ball_skill_level,nine_ball_skill_level," +
                        "cloud_id,cloud_source_key FROM players WHERE id=?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? readPlayer(c) : null;
        }
    }

    public List<Player> getPlayers(boolean activeOnly) {
        List<Player> players = new ArrayList<>();
        // activeOnly drops archived players, and the list is sorted by name ignoring case.
        String sql = "SELECT id,name,nickname,is_active,eight_ball_skill_level," +
                "nine_ball_skill_level,cloud_id,cloud_source_key FROM players" +
                (activeOnly ? " WHERE is_active=1" : "") + " ORDER BY name COLLATE NOCASE";
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) players.add(readPlayer(c));
        }
        return players;
    }

    public long getMatchCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "matches");
    }

    public PlayerStats getStats(long playerId) {
        // Passing null as the game type makes the shared query count matches of every type.
        return getStats(getReadableDatabase(), playerId, null);
    }

    /**
     * The null check separates this overload from the all-types one, which would otherwise come
     * back silently.
     */
    public PlayerStats getStats(long playerId, GameType gameType) {
        if (gameType == null) {
            throw new IllegalArgumentException("Game type is required");
        }
        return getStats(getReadableDatabase(), playerId, gameType);
    }

    /**
     * Aggregates every match the player was in, as either side. The CASE expressions pick the
     * player's own columns: when they are player A, points_a and defenses_a, otherwise the B
     * columns. The same id fills the first five placeholders in order, two in the WHERE clause.
     * Over zero matches COUNT gives 0 and AVG gives NULL, which COALESCE turns into 0. Losses are
     * matches minus wins, so 4 matches and 3 wins give 1 loss.
     */
    private static PlayerStats getStats(SQLiteDatabase db, long playerId, GameType gameType) {
        String id = String.valueOf(playerId);
        String sql = "SELECT COUNT(*) AS n," +
                "COALESCE(SUM(CASE WHEN winner_id=? THEN 1 ELSE 0 END),0) AS wins," +
                "COALESCE(AVG(CASE WHEN player_a_id=? THEN points_a ELSE points_b END),0) AS avg_points," +
                "COALESCE(AVG(CASE WHEN player_a_id=? THEN defenses_a ELSE defenses_b END),0) AS avg_defenses," +
                "COALESCE(AVG(innings),0) AS avg_innings FROM matches WHERE (player_a_id=? OR player_b_id=?)" +
                (gameType == null ? "" : " AND game_type=?");
        String[] args = gameType == null
                ? new String[]{id, id, id, id, id}
                : new String[]{id, id, id, id, id, gameType.name()};
        try (Cursor c = db.rawQuery(sql, args)) {
            // An aggregate query with no GROUP BY always returns exactly one row, so the result of
            // moveToFirst can be ignored.
            c.moveToFirst();
            long matches = c.getLong(0);
            long wins = c.getLong(1);
            return new PlayerStats(matches, wins, matches - wins, c.getDouble(2),
                    c.getDouble(3), c.getDouble(4));
        }
    }

    /**
     * Writes the match and all its events in one transaction, so a failing event insert also
     * removes the match. ended_at is the save time, while started_at comes from the engine. Two
     * equal player ids, or a winner id that is neither player, fail the table CHECKs and throw.
     */
    public long saveCompletedMatch(ScoringEngine engine) {
        if (!engine.isComplete() || engine.getWinnerIndex() < 0) {
            throw new IllegalStateException("Only a completed match can be saved");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues match = new ContentValues();
            match.put("game_type", engine.getGameType().name());
            match.put("player_a_id", engine.getPlayerId(0));
            match.put("player_b_id", engine.getPlayerId(1));
            match.put("started_at", engine.getStartedAt());
            match.put("ended_at", System.currentTimeMillis());
            match.put("target_score", engine.getTarget());
            match.put("target_score_a", engine.getTarget(0));
            match.put("target_score_b", engine.getTarget(1));
            match.put("winner_id", engine.getPlayerId(engine.getWinnerIndex()));
            match.put("points_a", engine.getScore(0));
            match.put("points_b", engine.getScore(1));
            match.put("defenses_a", engine.getDefenses(0));
            match.put("defenses_b", engine.getDefenses(1));
            match.put("innings", engine.getRecordedInnings());
            long matchId = db.insertOrThrow("matches", null, match);

            // Numbering starts at 1 and follows the engine's event order. updateCompletedMatch's
            // MAX(sequence_no)+1 continues this sequence.
            int sequence = 1;
            for (ScoringEngine.ScoreEvent event : engine.getEvents()) {
                ContentValues values = new ContentValues();
                values.put("match_id", matchId);
                values.put("sequence_no", sequence++);
                values.put("player_id", event.playerId);
                values.put("event_type", event.type);
                values.put("value", event.value);
                values.put("note", event.note);
                values.put("created_at", event.createdAt);
                db.insertOrThrow("match_events", null, values);
            }
            markPendingAndEnqueue(db, "matches", "MATCH", matchId, "UPSERT_MATCH");
            db.setTransactionSuccessful();
            return matchId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null playerId lists matches of all players. The limit is clamped to 1..500, so 0 becomes 1
     * and 1000 becomes 500. It is an int, so joining it into the SQL adds only digits.
     */
    public List<MatchSummary> getRecentMatches(Long playerId, int limit) {
        List<MatchSummary> matches = new ArrayList<>();
        String where = playerId == null ? "" : " WHERE (m.player_a_id=? OR m.player_b_id=?)";
        // The joins fetch the names of player A, player B and the winner. Inner joins drop any
        // match whose referenced player row is missing.
        String sql = "SELECT m.id,m.game_type,pa.name,pb.name,pw.name,m.points_a,m.points_b," +
                "m.defenses_a,m.defenses_b,m.innings,m.ended_at FROM matches m " +
                "JOIN players pa ON pa.id=m.player_a_id JOIN players pb ON pb.id=m.player_b_id " +
                "JOIN players pw ON pw.id=m.winner_id" + where +
                " ORDER BY m.ended_at DESC LIMIT " + Math.max(1, Math.min(limit, 500));
        String[] args = playerId == null ? null : new String[]{
                String.valueOf(playerId), String.valueOf(playerId)};
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // GameType.valueOf throws if a stored game_type has no enum constant of that name.
            while (c.moveToNext()) matches.add(new MatchSummary(
                    c.getLong(0), GameType.valueOf(c.getString(1)), c.getString(2),
                    c.getString(3), c.getString(4), c.getInt(5), c.getInt(6),
                    c.getInt(7), c.getInt(8), c.getDouble(9), c.getLong(10)));
        }
        return matches;
    }

    public MatchRecord getMatchRecord(long matchId) {
        // The cursor indices in the constructor call follow this column list exactly. The method
        // returns null when the match id does not exist.
        String sql = "SELECT m.id,m.game_type,m.player_a_id,m.player_b_id,pa.name,pb.name," +
                "m.target_score_a,m.target_score_b,m.winner_id,m.points_a,m.points_b," +
                "m.defenses_a,m.defenses_b,m.innings,m.started_at,m.ended_at FROM matches m " +
                "JOIN players pa ON pa.id=m.player_a_id JOIN players pb ON pb.id=m.player_b_id " +
                "WHERE m.id=?";
        try (Cursor c = getReadableDatabase().rawQuery(
                sql, new String[]{String.valueOf(matchId)})) {
            if (!c.moveToFirst()) return null;
            return new MatchRecord(c.getLong(0), GameType.valueOf(c.getString(1)),
                    c.getLong(2), c.getLong(3), c.getString(4), c.getString(5), c.getInt(6),
                    c.getInt(7), c.getLong(8), c.getInt(9), c.getInt(10), c.getInt(11),
                    c.getInt(12), c.getDouble(13), c.getLong(14), c.getLong(15));
        }
    }

    /**
     * Corrects only the outcome fields of a stored match. Players, targets, type and times stay
     * unchanged. Everything is validated against the stored row before the transaction opens, and
     * the change is then re-queued for upload. The table CHECKs enforce the same rules, so these
     * checks mainly give clearer messages.
     */
    public void updateCompletedMatch(long matchId, long winnerId, int pointsA, int pointsB,
                                     int defensesA, int defensesB, double innings) {
        MatchRecord existing = getMatchRecord(matchId);
        if (existing == null) throw new IllegalArgumentException("Match not found");
        if (winnerId != existing.playerAId && winnerId != existing.playerBId) {
            throw new IllegalArgumentException("Winner must be one of the match players");
        }
        if (pointsA < 0 || pointsB < 0 || defensesA < 0 || defensesB < 0 || innings <= 0) {
            throw new IllegalArgumentException("Scores and defenses cannot be negative; innings must be positive");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("winner_id", winnerId);
            values.put("points_a", pointsA);
            values.put("points_b", pointsB);
            values.put("defenses_a", defensesA);
            values.put("defenses_b", defensesB);
            values.put("innings", innings);
            int updated = db.update("matches", values, "id=?",
                    new String[]{String.valueOf(matchId)});
            if (updated != 1) throw new IllegalArgumentException("Match not found");
            // The edit is recorded as an audit event after the existing ones.
            long sequence = DatabaseUtils.longForQuery(db,
                    "SELECT COALESCE(MAX(sequence_no),0)+1 FROM match_events WHERE match_id=?",
                    new String[]{String.valueOf(matchId)});
            ContentValues audit = new ContentValues();
            audit.put("match_id", matchId);
            audit.put("sequence_no", sequence);
            // The audit event is attributed to the new winner's id.
            audit.put("player_id", winnerId);
            audit.put("event_type", "ADMIN_EDIT");
            audit.put("value", 0);
            audit.put("note", "Completed match summary edited");
            audit.put("created_at", System.currentTimeMillis());
            db.insertOrThrow("match_events", null, audit);
            markPendingAndEnqueue(db, "matches", "MATCH", matchId, "UPSERT_MATCH");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<MatchEventRecord> getMatchEvents(long matchId) {
        List<MatchEventRecord> events = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT sequence_no,player_id,event_type,value,note,created_at " +
                        "FROM match_events WHERE match_id=? ORDER BY sequence_no",
                new String[]{String.valueOf(matchId)})) {
            // A NULL player_id stays null instead of becoming 0, which getLong would return.
            while (c.moveToNext()) events.add(new MatchEventRecord(
                    c.getInt(0), c.isNull(1) ? null : c.getLong(1), c.getString(2),
                    c.getInt(3), c.getString(4), c.getLong(5)));
        }
        return events;
    }

    public List<SyncOutboxItem> getPendingSyncItems(int limit) {
        List<SyncOutboxItem> items = new ArrayList<>();
        // Entries come out oldest first, with id breaking ties, and the limit is clamped to
        // 1..100. enqueue replaces an entity's entry with a fresh created_at, so an entity edited
        // again moves to the back of the queue.
        String sql = "SELECT id,entity_type,entity_local_id,operation,idempotency_key," +
                "attempt_count,last_error FROM sync_outbox ORDER BY created_at,id LIMIT " +
                Math.max(1, Math.min(limit, 100));
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                items.add(new SyncOutboxItem(c.getLong(0), c.getString(1), c.getLong(2),
                        c.getString(3), c.getString(4), c.getInt(5), c.getString(6)));
            }
        }
        return items;
    }

    public long getPendingSyncCount() {
        // This counts every queued entry, including ones that have already failed and are waiting
        // for a retry.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "sync_outbox");
    }

    /**
     * For UPSERT operations the entity row becomes SYNCED. A blank or null cloudId leaves the
     * stored cloud_id as it is. Any entity type other than PLAYER is treated as a match. Only the
     * outbox row with this item's id is deleted. If the entity was queued again after the item was
     * read, the replacement entry has a new id and stays queued.
     */
    public void markSyncSucceeded(SyncOutboxItem item, String cloudId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (!"VOID_MATCH".equals(item.operation)) {
                String table = "PLAYER".equals(item.entityType)
                        ? "players" : "matches";
                ContentValues values = new ContentValues();
                if (cloudId != null && !cloudId.trim().isEmpty()) values.put("cloud_id", cloudId);
                values.put("sync_state", "SYNCED");
                values.put("sync_error", "");
                db.update(table, values, "id=?", new String[]{String.valueOf(item.entityLocalId)});
            }
            db.delete("sync_outbox", "id=?", new String[]{String.valueOf(item.id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void markSyncFailed(SyncOutboxItem item, String error) {
        // Long errors are cut to 300 characters, so a 450-character message keeps its first 300.
        String safeError = error == null ? "Synchronization failed" : error;
        if (safeError.length() > 300) safeError = safeError.substring(0, 300);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues outbox = new ContentValues();
            // The count comes from the item snapshot plus one, not from the stored value. The
            // entry stays queued, so the next getPendingSyncItems call returns it again.
            outbox.put("attempt_count", item.attemptCount + 1);
            outbox.put("last_error", safeError);
            db.update("sync_outbox", outbox, "id=?", new String[]{String.valueOf(item.id)});
            if (!"VOID_MATCH".equals(item.operation)) {
                String table = "PLAYER".equals(item.entityType)
                        ? "players" : "matches";
                ContentValues entity = new ContentValues();
                entity.put("sync_state", "FAILED");
                entity.put("sync_error", safeError);
                db.update(table, entity, "id=?", new String[]{String.valueOf(item.entityLocalId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void discardSyncItem(SyncOutboxItem item) {
        // Only the queue entry is removed. The entity keeps whatever sync_state it had.
        getWritableDatabase().delete("sync_outbox", "id=?", new String[]{String.valueOf(item.id)});
    }

    private static void createSyncOutbox(SQLiteDatabase db) {
        // The table enforces both a unique idempotency_key and a unique (entity_type,
        // entity_local_id, operation). enqueue builds keys like "PLAYER:UPSERT_PLAYER:12", while
        // the version 5 seed used "PLAYER:UPSERT:12". The three-column key still conflicts for the
        // same entity, so the REPLACE in enqueue swaps out seeded entries too.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "entity_type TEXT NOT NULL CHECK(entity_type IN ('PLAYER','MATCH'))," +
                "entity_local_id INTEGER NOT NULL," +
                "operation TEXT NOT NULL CHECK(operation IN " +
                "('UPSERT_PLAYER','UPSERT_MATCH','VOID_MATCH'))," +
                "idempotency_key TEXT NOT NULL UNIQUE," +
                "created_at INTEGER NOT NULL," +
                "attempt_count INTEGER NOT NULL DEFAULT 0," +
                "last_error TEXT NOT NULL DEFAULT ''," +
                "UNIQUE(entity_type,entity_local_id,operation))");
        // This index serves the created_at, id ordering in getPendingSyncItems.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sync_outbox_order " +
                "ON sync_outbox(created_at,id)");
    }

    /**
     * The update count is not checked, because every caller has already inserted or updated this
     * row in the same transaction.
     */
    private static void markPendingAndEnqueue(SQLiteDatabase db, String table, String entityType,
                                              long entityId, String operation) {
        ContentValues pending = new ContentValues();
        pending.put("sync_state", "PENDING");
        pending.put("sync_error", "");
        db.update(table, pending, "id=?", new String[]{String.valueOf(entityId)});
        enqueue(db, entityType, entityId, operation);
    }

    private static void enqueue(SQLiteDatabase db, String entityType, long entityId, String operation) {
        ContentValues values = new ContentValues();
        values.put("entity_type", entityType);
        values.put("entity_local_id", entityId);
        values.put("operation", operation);
        values.put("idempotency_key", entityType + ":" + operation + ":" + entityId);
        values.put("created_at", System.currentTimeMillis());
        values.put("attempt_count", 0);
        values.put("last_error", "");
        // An existing entry for the same entity and operation is replaced and its attempts reset.
        db.insertWithOnConflict("sync_outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The where fragment is pasted into the SQL. Callers pass fixed fragments with ? placeholders
     * and bind the values through args. The method returns -1 when nothing matches.
     * players.cloud_id has no unique index, so LIMIT 1 takes whichever row comes first.
     */
    private static long findPlayerId(SQLiteDatabase db, String where, String[] args) {
        try (Cursor cursor = db.rawQuery("SELECT id FROM players WHERE " + where + " LIMIT 1", args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /**
     * The method returns -1 when no match has this cloud id, and callers then insert a new row.
     */
    private static long findMatchIdByCloudId(SQLiteDatabase db, String cloudId) {
        try (Cursor cursor = db.rawQuery(
                "SELECT id FROM matches WHERE cloud_id=? LIMIT 1", new String[]{cloudId})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /**
     * The indices assume the column order of the SELECTs in getPlayer and getPlayers. Only
     * is_active equal to 1 counts as active, and NULL cloud fields become empty strings.
     */
    private static Player readPlayer(Cursor c) {
        return new Player(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1,
                c.getInt(4), c.getInt(5),
                c.isNull(6) ? "" : c.getString(6),
                !c.isNull(7) ? c.getString(7) : "");
    }

    /**
     * The value is trimmed before both checks, so "  Ann " is stored as "Ann", and a name of only
     * spaces counts as missing. The 80-character limit applies to the trimmed text.
     */
    private static String requireName(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) throw new IllegalArgumentException("Player name is required");
        if (clean.length() > 80) throw new IllegalArgumentException("Player name is too long");
        return clean;
    }

    /**
     * The range 2..7 is the same as the eight_ball_skill_level CHECK on players.
     */
    private static int requireEightBallSkillLevel(int skillLevel) {
        if (skillLevel < 2 || skillLevel > 7) {
            throw new IllegalArgumentException("8-ball skill level must be SL2 through SL7");
        }
        return skillLevel;
    }

    /**
     * The range 1..9 is the same as the nine_ball_skill_level CHECK on players.
     */
    private static int requireNineBallSkillLevel(int skillLevel) {
        if (skillLevel < 1 || skillLevel > 9) {
            throw new IllegalArgumentException("9-ball skill level must be SL1 through SL9");
        }
        return skillLevel;
    }
}
