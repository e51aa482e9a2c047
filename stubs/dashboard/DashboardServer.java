/*
 * Stand-in for the online scoring dashboard, the HTTPS JSON API that
 * com.cyrato.app.online.HostGatorOnlineService calls. It is not the real server: it keeps its
 * accounts and roster from stubs/dashboard-data.json and its sessions and matches in memory, and
 * serves only the endpoints that the app calls. Tests and the start command (README) run it
 * in-process on localhost.
 */
package dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DashboardServer {
    private final HttpsServer server;
    private final JSONArray accounts;
    private final JSONArray players;
    /** Session token to the signed-in account. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Stored matches by the app's match source key, so a retried upload updates its match. */
    private final Map<String, JSONObject> matches = new LinkedHashMap<>();
    private int nextMatchId = 1;

    private DashboardServer(int port, String dataFile, String keystore) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        accounts = data.getJSONArray("accounts");
        players = data.getJSONArray("players");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts a fresh server with the port, data file and key store that the build sets. */
    public static DashboardServer start() throws Exception {
        return new DashboardServer(Integer.getInteger("dashboard.port"),
                System.getProperty("dashboard.data"), System.getProperty("dashboard.keystore"));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            int status = 200;
            JSONObject reply;
            try {
                reply = answer(exchange);
            } catch (Failure failure) {
                status = failure.status;
                reply = new JSONObject().put("ok", false).put("message", failure.getMessage());
            } catch (Exception error) {
                status = 400;
                reply = new JSONObject().put("ok", false).put("message", "Bad request: " + error.getMessage());
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "Use POST.");
        if ("/auth/login".equals(path)) return login(request);
        if ("/auth/password-reset".equals(path)) return passwordReset(request);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        if (!sessions.containsKey(token)) throw new Failure(401, "Session expired. Sign in again.");
        return signedIn(path, token, request);
    }

    private JSONObject login(JSONObject request) throws Exception {
        JSONObject account = account(request.optString("email"));
        if (account == null || !account.getString("password").equals(request.optString("password"))) {
            throw new Failure(401, "Incorrect email or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return ok().put("token", token).put("role", account.getString("role")).put("email", account.getString("email"));
    }

    private JSONObject passwordReset(JSONObject request) throws Exception {
        JSONObject account = account(request.optString("email"));
        if (account == null) throw new Failure(404, "No account uses that email.");
        return ok().put("message", "Password reset instructions sent to " + account.getString("email") + ".");
    }

    private JSONObject signedIn(String path, String token, JSONObject request) throws Exception {
        switch (path) {
            case "/auth/logout":
                sessions.remove(token);
                return ok();
            case "/players/list":
                return ok().put("players", players);
            case "/sync/match":
                return ok().put("id", storeMatch(request));
            case "/sync/void-match":
                if (matches.remove(request.optString("sourceKey")) == null) throw new Failure(404, "Match not found.");
                return ok();
            case "/matches/list":
                return ok().put("matches", new JSONArray(matches.values()));
            default:
                throw new Failure(404, "Unknown endpoint " + path);
        }
    }

    private String storeMatch(JSONObject request) throws Exception {
        String sourceKey = request.optString("sourceKey");
        if (sourceKey.isEmpty()) throw new Failure(400, "The match source key is required.");
        JSONObject previous = matches.get(sourceKey);
        String id = previous != null ? previous.getString("id") : String.valueOf(nextMatchId++);
        JSONObject match = new JSONObject(request.toString());
        match.put("id", id)
                .put("playerAId", rosterId(request.optString("playerASourceKey")))
                .put("playerBId", rosterId(request.optString("playerBSourceKey")))
                .put("winnerId", rosterId(request.optString("winnerSourceKey")));
        matches.put(sourceKey, match);
        return id;
    }

    private String rosterId(String sourceKey) throws Exception {
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.getJSONObject(index);
            if (player.getString("sourceKey").equals(sourceKey)) return player.getString("id");
        }
        throw new Failure(400, "Unknown player " + sourceKey);
    }

    private JSONObject account(String email) throws Exception {
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.getJSONObject(index);
            if (account.getString("email").equalsIgnoreCase(email.trim())) return account;
        }
        return null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
