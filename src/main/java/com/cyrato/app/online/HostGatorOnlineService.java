/*
 * Connects the app to a remote scoring server through JSON POST requests. A per-installation UUID
 * and the scorer's session token, email and role are kept in private SharedPreferences. Signing in
 * as a scorer must come first, because player refresh and synchronize refuse to run without it.
 * Synchronize uploads pending outbox items from the local database, then replaces local match
 * history with the server's list. Each network call runs on its own new thread, and every outcome
 * reaches the caller's Callback through a main-looper Handler.
 */
package com.cyrato.app.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cyrato.app.data.MatchEventRecord;
import com.cyrato.app.data.MatchRecord;
import com.cyrato.app.data.Player;
import com.cyrato.app.data.PlayerStats;
import com.cyrato.app.data.PoolDatabaseHelper;
import com.cyrato.app.data.RemoteMatch;
import com.cyrato.app.data.RemotePlayer;
import com.cyrato.app.data.SyncOutboxItem;
import com.cyrato.app.domain.GameType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostGatorOnlineService {
    /**
     * Receives each operation's outcome on the main thread, with a message ready to show to the
     * user.
     */
    public interface Callback {
        void complete(boolean success, String message);
    }

    private static final String PREFS = "hostgator-online";
    private static final String INSTALLATION_ID = "installation-id";
    private static final String AUTH_TOKEN = "auth-token";
    private static final String AUTH_EMAIL = "auth-email";
    private static final String AUTH_ROLE = "auth-role";

    /**
     * The base URL comes from the "scoring.api.url" system property, with a built-in default;
     * every endpoint path is appended to it.
     */
    private static final String API_BASE_URL = System.getProperty("scoring.api.url", "https://scoring.example/api");

    private final SharedPreferences preferences;
    private final PoolDatabaseHelper database;
    /**
     * Created once and then reused on every run; it prefixes source keys and idempotency keys, so
     * those from different installations differ.
     */
    private final String installationId;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the calling thread before the sync worker starts, and cleared by that worker on both
     * success and failure, so overlapping synchronize calls are turned away.
     */
    private boolean syncRunning;

    public HostGatorOnlineService(Context context, PoolDatabaseHelper database) {
        this.database = database;
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(INSTALLATION_ID, "");
        // On first use no id is stored, so a random UUID is generated and saved; later instances
        // read the same value back.
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION_ID, stored).apply();
        }
        installationId = stored;
    }

    public boolean isConfigured() {
        return API_BASE_URL.startsWith("https://");
    }

    public boolean isSignedIn() {
        String token = authToken();
        String role = preferences.getString(AUTH_ROLE, "");
        // A stored token alone is not enough: a role other than "scorer" counts as signed out.
        return token != null && !token.isEmpty() && "scorer".equals(role);
    }

    public String signedInEmail() {
        return isSignedIn() ? preferences.getString(AUTH_EMAIL, "") : "";
    }

    public String statusLabel() {
        if (!isConfigured()) {
            return "Online setup needs a secure API URL";
        }
        if (!isSignedIn()) {
            return "Sign in with an active scorer account";
        }
        long pending = database.getPendingSyncCount();
        // For example, with two pending items the label reads "<email> - 2 items waiting"; with
        // exactly one it uses "item".
        return signedInEmail() + " - " + pending + (pending == 1 ? " item waiting" : " items waiting");
    }

    public void signIn(String email, String password, Callback callback) {
        String cleanEmail = email == null ? "" : email.trim();
        // Validation failures still go through post(), so the callback always runs later on the
        // main thread, never inline.
        if (cleanEmail.isEmpty() || password == null || password.isEmpty()) {
            post(callback, false, "Email and password are required.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("email", cleanEmail)
                        .put("password", password)
                        .put("installationId", installationId);
                // Login is sent without a bearer token; postJson throws on an HTTP error or an
                // "ok": false reply, and the catch below reports it.
                JSONObject response = postJson("/auth/login", body, "");
                String token = response.optString("token", "");
                if (token.isEmpty()) {
                    throw new IllegalStateException("The server did not return a session token.");
                }
                String role = response.optString("role", "");
                // A non-scorer role is rejected before anything is saved, so an earlier session's
                // stored values stay as they were.
                if (!"scorer".equals(role)) {
                    throw new IllegalStateException("Only active scorer accounts can sign in to the Android app.");
                }
                // The stored email prefers the value the server returns and falls back to the
                // typed one, while the success message always uses the typed email.
                preferences.edit()
                        .putString(AUTH_TOKEN, token)
                        .putString(AUTH_EMAIL, response.optString("email", cleanEmail))
                        .putString(AUTH_ROLE, role)
                        .apply();
                post(callback, true, "Signed in as " + cleanEmail);
            } catch (Exception error) {
                post(callback, false, safeMessage(error));
            }
        }, "hostgator-sign-in").start();
    }

    public void sendPasswordReset(String email, Callback callback) {
        String cleanEmail = email == null ? "" : email.trim();
        if (cleanEmail.isEmpty()) {
            post(callback, false, "Enter the account email first.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("email", cleanEmail);
                JSONObject response = postJson("/auth/password-reset", body, "");
                // A reply without "ok" counts as success, and the server's own message is shown
                // when it sends one.
                post(callback, response.optBoolean("ok", true),
                        response.optString("message", "Password reset instructions sent."));
            } catch (Exception error) {
                post(callback, false, safeMessage(error));
            }
        }, "hostgator-reset").start();
    }

    public void signOut() {
        String token = authToken();
        // Local credentials are cleared before the network call, so the app is signed out at once
        // whatever the server answers; the logout request uses the captured token and ignores any
        // error.
        preferences.edit().remove(AUTH_TOKEN).remove(AUTH_EMAIL).remove(AUTH_ROLE).apply();
        if (token != null && !token.isEmpty()) {
            new Thread(() -> {
                try {
                    postJson("/auth/logout", new JSONObject(), token);
                } catch (Exception ignored) {
                }
            }, "hostgator-sign-out").start();
        }
    }

    public void refreshDashboardPlayers(Callback callback) {
        if (!isConfigured()) {
            post(callback, false, "A secure HostGator API URL is required before loading players.");
            return;
        }
        if (!isSignedIn()) {
            post(callback, false, "Sign in with a scorer account before loading players.");
            return;
        }
        new Thread(() -> {
            try {
                // A reply with no "players" array yields an empty list, which is still passed to
                // the database upsert.
                JSONObject response = postJson("/players/list", new JSONObject(), authToken());
                JSONArray players = response.optJSONArray("players");
                List<RemotePlayer> dashboardPlayers = new ArrayList<>();
                if (players != null) {
                    for (int index = 0; index < players.length(); index++) {
                        JSONObject player = players.getJSONObject(index);
                        // Missing fields fall back to empty strings, active = true, and skill
                        // level 3 for both games.
                        dashboardPlayers.add(new RemotePlayer(
                                player.optString("id", ""),
                                player.optString("sourceKey", ""),
                                player.optString("name", ""),
                                player.optString("nickname", ""),
                                player.optBoolean("active", true),
                                player.optInt("eightBallSkillLevel", 3),
                                player.optInt("nineBallSkillLevel", 3)));
                    }
                }
                // The database write happens on this background thread, before the callback is
                // posted.
                database.upsertDashboardPlayers(dashboardPlayers);
                post(callback, true, dashboardPlayers.size() + (dashboardPlayers.size() == 1
                        ? " dashboard player loaded." : " dashboard players loaded."));
            } catch (Exception error) {
                post(callback, false, safeMessage(error));
            }
        }, "hostgator-refresh-players").start();
    }

    public void synchronize(Callback callback) {
        if (!isConfigured()) {
            post(callback, false, "A secure HostGator API URL is required before synchronizing.");
            return;
        }
        if (!isSignedIn()) {
            post(callback, false, "Sign in before synchronizing.");
            return;
        }
        if (syncRunning) {
            post(callback, false, "Synchronization is already running.");
            return;
        }
        syncRunning = true;
        new Thread(() -> {
            int processed = 0;
            try {
                // At most 100 pending items are handled per run, so a larger backlog needs further
                // synchronize calls.
                List<SyncOutboxItem> items = database.getPendingSyncItems(100);
                for (SyncOutboxItem item : items) {
                    // Player upserts are removed from the outbox without being sent.
                    if ("UPSERT_PLAYER".equals(item.operation)) {
                        database.discardSyncItem(item);
                        continue;
                    }
                    JSONObject payload = payloadFor(item);
                    // A missing local record marks that item failed and ends the whole run; items
                    // already sent stay marked succeeded, and match history is not refreshed.
                    if (payload == null) {
                        database.markSyncFailed(item, "The local record is no longer available.");
                        throw new IllegalStateException("A local record could not be prepared for synchronization.");
                    }
                    // Any failed request throws out of the loop, leaving that item and every later
                    // one unmarked for this run.
                    JSONObject response = postJson(endpointFor(item.operation), payload, authToken());
                    // The id the server returns, or an empty string if it sends none, is recorded
                    // against the outbox item.
                    database.markSyncSucceeded(item, response.optString("id", ""));
                    processed++;
                }
                // Match history is downloaded only after every selected outbox item has gone
                // through.
                int refreshedMatches = downloadDashboardMatches();
                // For example, one upload and three downloaded matches give "1 online update
                // completed. Match history refreshed: 3 matches."
                String processedMessage = processed == 0
                        ? "Everything is synchronized."
                        : processed + (processed == 1
                        ? " online update completed." : " online updates completed.");
                String summary = processedMessage + " Match history refreshed: "
                        + refreshedMatches + (refreshedMatches == 1
                        ? " match." : " matches.");
                syncRunning = false;
                post(callback, true, summary);
            } catch (Exception error) {
                // The flag is also cleared on failure; otherwise every later synchronize call
                // would be refused.
                syncRunning = false;
                post(callback, false, safeMessage(error));
            }
        }, "hostgator-sync").start();
    }

    /**
     * Fetches the server's match list and passes it in full, even when empty, to
     * replaceWithDashboardMatches, returning the count. GameType.valueOf throws on a missing or
     * unknown game type, which aborts the download and fails synchronize with that exception's
     * message. Other missing fields default to target 1, 0 points and defenses, 0.5 innings, and
     * times of 0.
     */
    private int downloadDashboardMatches() throws Exception {
        JSONObject response = postJson("/matches/list", new JSONObject(), authToken());
        JSONArray matches = response.optJSONArray("matches");
        List<RemoteMatch> dashboardMatches = new ArrayList<>();
        if (matches != null) {
            for (int index = 0; index < matches.length(); index++) {
                JSONObject match = matches.getJSONObject(index);
                dashboardMatches.add(new RemoteMatch(
                        match.optString("id", ""),
                        GameType.valueOf(match.optString("gameType", "")),
                        match.optString("playerAId", ""),
                        match.optString("playerBId", ""),
                        match.optString("winnerId", ""),
                        match.optInt("targetA", 1),
                        match.optInt("targetB", 1),
                        match.optInt("pointsA", 0),
                        match.optInt("pointsB", 0),
                        match.optInt("defensesA", 0),
                        match.optInt("defensesB", 0),
                        match.optDouble("innings", 0.5),
                        match.optLong("startedAt", 0),
                        match.optLong("endedAt", 0)));
            }
        }
        database.replaceWithDashboardMatches(dashboardMatches);
        return dashboardMatches.size();
    }

    private JSONObject payloadFor(SyncOutboxItem item) throws Exception {
        // Every payload carries the installation id, the local entity id, and an idempotency key
        // prefixed with the installation id.
        JSONObject payload = new JSONObject()
                .put("installationId", installationId)
                .put("localId", item.entityLocalId)
                .put("idempotencyKey", installationId + ":" + item.idempotencyKey);
        // The player payload takes its identity from playerSourceKey and attaches per-game stats.
        if ("UPSERT_PLAYER".equals(item.operation)) {
            Player player = database.getPlayer(item.entityLocalId);
            if (player == null) {
                return null;
            }
            payload.put("sourceKey", playerSourceKey(player.id));
            payload.put("name", player.name);
            payload.put("nickname", player.nickname);
            payload.put("active", player.active);
            payload.put("eightBallSkillLevel", player.eightBallSkillLevel);
            payload.put("nineBallSkillLevel", player.nineBallSkillLevel);
            payload.put("stats", statsForPlayer(player.id));
            return payload;
        }
        payload.put("sourceKey", matchSourceKey(item.entityLocalId));
        // A void sends only the common fields and the match source key, without reading the match
        // record.
        if ("VOID_MATCH".equals(item.operation)) {
            return payload;
        }
        MatchRecord match = database.getMatchRecord(item.entityLocalId);
        if (match == null) {
            return null;
        }
        // The game type is sent as its enum constant name, such as "EIGHT_BALL", which
        // downloadDashboardMatches reads back with valueOf.
        payload.put("gameType", match.gameType.name());
        payload.put("playerASourceKey", playerSourceKey(match.playerAId));
        payload.put("playerBSourceKey", playerSourceKey(match.playerBId));
        payload.put("playerAName", match.playerAName);
        payload.put("playerBName", match.playerBName);
        payload.put("winnerSourceKey", playerSourceKey(match.winnerId));
        payload.put("targetA", match.targetA);
        payload.put("targetB", match.targetB);
        payload.put("pointsA", match.pointsA);
        payload.put("pointsB", match.pointsB);
        payload.put("defensesA", match.defensesA);
        payload.put("defensesB", match.defensesB);
        payload.put("innings", match.innings);
        payload.put("startedAt", match.startedAt);
        payload.put("endedAt", match.endedAt);
        JSONArray events = new JSONArray();
        // Events are copied in the order getMatchEvents returns them, each with its own sequence
        // number.
        for (MatchEventRecord event : database.getMatchEvents(match.id)) {
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("sequence", event.sequence);
            jsonEvent.put("playerSourceKey",
                    event.playerId == null ? JSONObject.NULL : playerSourceKey(event.playerId));
            jsonEvent.put("eventType", event.eventType);
            jsonEvent.put("value", event.value);
            jsonEvent.put("note", event.note);
            jsonEvent.put("createdAt", event.createdAt);
            events.put(jsonEvent);
        }
        payload.put("events", events);
        return payload;
    }

    /**
     * Builds one stats object per game, keyed by the enum constant names "EIGHT_BALL" and
     * "NINE_BALL".
     */
    private JSONObject statsForPlayer(long playerId) throws Exception {
        return new JSONObject()
                .put(GameType.EIGHT_BALL.name(),
                        statsPayload(database.getStats(playerId, GameType.EIGHT_BALL)))
                .put(GameType.NINE_BALL.name(),
                        statsPayload(database.getStats(playerId, GameType.NINE_BALL)));
    }

    private static JSONObject statsPayload(PlayerStats stats) throws Exception {
        return new JSONObject()
                .put("totalMatches", stats.totalMatches)
                .put("wins", stats.wins)
                .put("losses", stats.losses)
                .put("averagePoints", stats.averagePoints)
                .put("defensivePlaysPerMatch", stats.defensesPerMatch)
                .put("averageInnings", stats.averageInnings);
    }

    /**
     * Sends body as UTF-8 JSON with a 15 s connect timeout and a 30 s read timeout, adding a
     * bearer header only for a non-empty token. It returns the parsed reply, or an empty object
     * when the body is empty. HTTP status 400 or above, or an explicit "ok": false, throws with
     * the server's message or a generic one. A reply that is not valid JSON makes the JSONObject
     * constructor throw.
     */
    private static JSONObject postJson(String path, JSONObject body, String token) throws Exception {
        URL url = new URL(API_BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.write(body.toString());
        }
        int status = connection.getResponseCode();
        // Error statuses return their body on the error stream, so it is read from there to get
        // the server's message.
        String response = read(connection, status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        JSONObject payload = response.isEmpty() ? new JSONObject() : new JSONObject(response);
        if (status >= 400 || !payload.optBoolean("ok", true)) {
            throw new IllegalStateException(payload.optString("message", "The online operation could not be completed."));
        }
        return payload;
    }

    private static String read(HttpURLConnection connection, InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which still leaves valid JSON because
                // newlines only separate tokens.
                builder.append(line);
            }
        } finally {
            // read() disconnects once the stream has been consumed, so postJson needs no cleanup
            // of its own after this call.
            connection.disconnect();
        }
        return builder.toString();
    }

    private String playerSourceKey(long localId) {
        Player player = database.getPlayer(localId);
        // A non-blank cloud key, for example one saved from a dashboard player, is used as is;
        // otherwise the key is built locally, e.g. local id 7 gives "<installation id>:PLAYER:7".
        if (player != null && player.cloudSourceKey != null && !player.cloudSourceKey.trim().isEmpty()) {
            return player.cloudSourceKey;
        }
        return installationId + ":PLAYER:" + localId;
    }

    private String matchSourceKey(long localId) {
        return installationId + ":MATCH:" + localId;
    }

    private static String endpointFor(String operation) {
        if ("UPSERT_PLAYER".equals(operation)) {
            return "/sync/player";
        }
        if ("UPSERT_MATCH".equals(operation)) {
            return "/sync/match";
        }
        if ("VOID_MATCH".equals(operation)) {
            return "/sync/void-match";
        }
        // Any operation other than the three known ones throws, which fails the whole synchronize
        // run.
        throw new IllegalArgumentException("Unknown sync operation");
    }

    private String authToken() {
        return preferences.getString(AUTH_TOKEN, "");
    }

    private void post(Callback callback, boolean success, String message) {
        // The callback is invoked without a null check, so every caller must pass one.
        main.post(() -> callback.complete(success, message));
    }

    private static String safeMessage(Exception error) {
        // A null, missing or blank exception message is replaced with a generic message, so the
        // user never sees an empty one.
        if (error == null || error.getMessage() == null || error.getMessage().trim().isEmpty()) {
            return "The online operation could not be completed.";
        }
        return error.getMessage().trim();
    }
}
