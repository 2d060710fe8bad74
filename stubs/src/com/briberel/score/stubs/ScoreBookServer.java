/*
 * スコアブックサービス (https://api.scorebook.example) の代替サーバー。
 * 本物のサービスはここでは使えないため、アプリをこのマシンで動かし、テストするために、
 * アプリが呼ぶ API だけを JDK の HttpsServer で実装している。状態はメモリ上に持ち、
 * 起動時に stubs/seed.json (アカウント・チーム・選手・バージョン情報) から読み込む。
 * アプリは stubs/hosts と stubs/stub.p12 (自己署名証明書) を JVM の設定で渡されてここに届く。
 */
package com.briberel.score.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreBookServer {

    private static final String STARTED = "stubs.started";
    private static final String PASSWORD = "stubpass";

    /** 保存するメンバー項目 (数値はJSONの整数で返す) */
    private static final List<String> LINEUP_TEXT = Arrays.asList("lineup_last_name", "lineup_first_name",
            "lineup_last_name_alphabet", "lineup_first_name_alphabet");
    private static final List<String> LINEUP_INT = Arrays.asList("lineup_id", "team_member_id",
            "lineup_grade", "lineup_gender", "lineup_position", "lineup_uniform_number", "lineup_player");
    private static final List<String> GAME_FIELDS = Arrays.asList("game_name", "cup_name", "place_name",
            "game_date", "opposition_team_name", "opposition_team_abbr");

    private static ScoreBookServer instance;

    private final JSONObject seed;
    private final Map<String, String> accessTokens = new HashMap<>();   // アクセストークン → セッション
    private final Map<String, String> refreshTokens = new HashMap<>();  // リフレッシュトークン → セッション
    private final Map<String, JSONObject> sessions = new HashMap<>();   // セッション → アカウント
    private final Map<Integer, JSONObject> games = new HashMap<>();
    private int nextGameId = 1;
    private int nextLineupId = 1;
    private volatile boolean busy;

    /** テストと起動コマンドから呼ぶ: JVM ごとに一度だけ 443 番で起動する */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        String dir = System.getProperty("stubs.dir", "stubs");
        instance = new ScoreBookServer(new JSONObject(new String(
                Files.readAllBytes(Paths.get(dir, "seed.json")), StandardCharsets.UTF_8)));
        instance.listen(Paths.get(dir, "stub.p12").toString(), 443);
        System.setProperty(STARTED, "true");
    }

    /** 起動中のサーバー (テストが状態を作る・確かめるとき用) */
    public static ScoreBookServer get() {
        return instance;
    }

    ScoreBookServer(JSONObject seed) {
        this.seed = seed;
    }

    private void listen(String keystore, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric が先頭に入れる Conscrypt は F2m の楕円曲線を扱えず、JDK の TLS の初期化が失敗する。
        // その間だけ外して、JDK の TLS の初期化を済ませておく。
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().contains("Conscrypt")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().contains("Conscrypt")) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "scorebook-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ------------------------------------------------------------------------------------
    // リクエスト処理
    // ------------------------------------------------------------------------------------

    /** エラー応答 (code と messageForDeveloper は常に両方返す) */
    static class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        String body;
        try {
            String method = ex.getRequestMethod();
            String query = ex.getRequestURI().getRawQuery();
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Form form = Form.parse(method.equals("GET") ? query : raw);
            if (busy) {
                throw new ApiError(503, 5031, "server busy");
            }
            synchronized (this) {
                body = route(method, ex.getRequestURI().getPath(), form,
                        ex.getRequestHeaders().getFirst("Authorization")).toString();
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(5000, String.valueOf(e));
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        }
        ex.close();
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"messageForDeveloper\":" + JSONObject.quote(message) + "}";
    }

    private static final String V1 = "/service/v1";

    private Object route(String method, String path, Form form, String auth) throws Exception {
        if (path.equals("/api/001/version.php") && method.equals("POST")) {
            return version(form);
        }
        if (path.equals(V1 + "/score/soccer/auth")) {
            if (method.equals("POST")) return login(form);
            if (method.equals("PUT")) return refresh(form);
        }
        String session = authorize(auth);
        Matcher m;
        if (path.equals(V1 + "/profile/team") && method.equals("GET")) {
            return profileTeams(session);
        }
        if ((m = match("/team/(\\d+)", path)) != null && method.equals("GET")) {
            return teamDetail(team(session, m));
        }
        if ((m = match("/team/(\\d+)/player", path)) != null && method.equals("GET")) {
            return new JSONObject().put("players", team(session, m).getJSONArray("players"));
        }
        if ((m = match("/team/(\\d+)/soccer/game", path)) != null) {
            JSONObject team = team(session, m);
            if (method.equals("POST")) return createGame(team, form);
            if (method.equals("DELETE")) return deleteGames(team, form);
        }
        if ((m = match("/team/(\\d+)/soccer/game/(schedule|finished)", path)) != null && method.equals("GET")) {
            return gameList(team(session, m), m.group(2).equals("finished"), form.get("search_text"));
        }
        if ((m = match("/team/(\\d+)/game/(\\d+)(/copy)?", path)) != null) {
            JSONObject game = game(team(session, m), m.group(2));
            if (method.equals("GET")) return gameDetail(game);
            if (method.equals("PUT") && m.group(3) == null) return updateGame(game, form);
        }
        if ((m = match("/score/soccer/(\\d+)/(\\w+(?:/stop)?)", path)) != null) {
            JSONObject game = games.get(Integer.valueOf(m.group(1)));
            if (game == null || !teamIds(session).contains(game.getInt("team_id"))) {
                throw new ApiError(404, 40421, "game not found");
            }
            return score(session, game, method + " " + m.group(2), form);
        }
        throw new ApiError(404, 4040, "no such api: " + method + " " + path);
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(Pattern.quote(V1) + pattern).matcher(path);
        return m.matches() ? m : null;
    }

    // ------------------------------------------------------------------------------------
    // 認証
    // ------------------------------------------------------------------------------------

    private JSONObject login(Form form) throws Exception {
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("mailaddress").equals(form.get("mailaddress"))
                    && account.getString("password").equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, account);
                return issueTokens(session);
            }
        }
        throw new ApiError(401, 4010, "mailaddress or password is wrong");
    }

    private JSONObject refresh(Form form) throws Exception {
        String session = refreshTokens.remove(form.get("refreshToken"));
        if (session == null) {
            throw new ApiError(403, 4031, "invalid refresh token");
        }
        accessTokens.values().remove(session);
        return issueTokens(session);
    }

    private JSONObject issueTokens(String session) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, session);
        refreshTokens.put(refresh, session);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh);
    }

    private String authorize(String auth) throws ApiError {
        String session = auth != null && auth.startsWith("OAuth ") ? accessTokens.get(auth.substring(6)) : null;
        if (session == null) {
            throw new ApiError(403, 4030, "invalid access token");
        }
        return session;
    }

    // ------------------------------------------------------------------------------------
    // バージョン・チーム・選手
    // ------------------------------------------------------------------------------------

    private JSONObject version(Form form) throws JSONException {
        JSONObject latest = seed.getJSONObject("versions").optJSONObject(form.get("package"));
        if (latest == null) {
            return new JSONObject().put("status", "error").put("detail", "unknown package/" + form.get("package"));
        }
        return new JSONObject().put("status", "ok").put("vcode", latest.getInt("vcode")).put("vname", latest.getString("vname"));
    }

    private List<Integer> teamIds(String session) throws JSONException {
        JSONArray ids = sessions.get(session).getJSONArray("teams");
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            result.add(ids.getInt(i));
        }
        return result;
    }

    private JSONObject team(String session, Matcher m) throws Exception {
        int id = Integer.parseInt(m.group(1));
        JSONArray teams = seed.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (teams.getJSONObject(i).getInt("team_id") == id) {
                if (!teamIds(session).contains(id)) {
                    throw new ApiError(403, 40320, "not a member of the team");
                }
                return teams.getJSONObject(i);
            }
        }
        throw new ApiError(404, 40420, "team not found");
    }

    private JSONObject profileTeams(String session) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray teams = seed.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.getJSONObject(i);
            if (teamIds(session).contains(team.getInt("team_id"))) {
                result.put(new JSONObject().put("team_id", team.getInt("team_id"))
                        .put("last_update_at", team.getString("last_update_at")));
            }
        }
        return new JSONObject().put("teams", result);
    }

    private JSONObject teamDetail(JSONObject team) throws JSONException {
        JSONObject detail = new JSONObject(team.toString());
        detail.remove("team_id");
        detail.remove("last_update_at");
        detail.remove("players");
        return detail;
    }

    // ------------------------------------------------------------------------------------
    // 試合
    // ------------------------------------------------------------------------------------

    private JSONObject game(JSONObject team, String id) throws Exception {
        JSONObject game = games.get(Integer.valueOf(id));
        if (game == null || game.getInt("team_id") != team.getInt("team_id")) {
            throw new ApiError(404, 40421, "game not found");
        }
        return game;
    }

    private JSONObject createGame(JSONObject team, Form form) throws Exception {
        JSONObject game = new JSONObject()
                .put("game_id", nextGameId++)
                .put("team_id", team.getInt("team_id"))
                .put("chat_room_key", "room-" + UUID.randomUUID())
                .put("opposition_team_id", JSONObject.NULL)
                .put("game_status", 0).put("half", 0).put("game_progress", 0).put("pk_opposition", 0)
                .put("team_score", 0).put("opposition_team_score", 0)
                .put("team_pk_score", 0).put("opposition_team_pk_score", 0)
                .put("lineups", new JSONArray()).put("opposition_lineups", new JSONArray());
        setGameFields(game, form);
        games.put(game.getInt("game_id"), game);
        return gameDetail(game);
    }

    private JSONObject updateGame(JSONObject game, Form form) throws Exception {
        if (game.getInt("game_status") != 0) {
            throw new ApiError(400, 4090, "the game has already started");
        }
        setGameFields(game, form);
        return gameDetail(game);
    }

    private void setGameFields(JSONObject game, Form form) throws Exception {
        for (String key : GAME_FIELDS) {
            if (form.get(key) == null) {
                throw new ApiError(400, 4000, key + " is required");
            }
        }
        int starters = form.getInt("starters");
        JSONArray lineups = toLineups(game.getJSONArray("lineups"), form.list("lineups"));
        int players = 0;
        for (int i = 0; i < lineups.length(); i++) {
            players += lineups.getJSONObject(i).optInt("lineup_player") == 1 ? 1 : 0;
        }
        if (players < starters) {
            throw new ApiError(400, 40025, "players fewer than starters");
        }
        for (String key : GAME_FIELDS) {
            game.put(key, form.get(key));
        }
        game.put("starters", starters).put("ex", form.getInt("ex")).put("pk", form.getInt("pk"));
        game.put("lineups", lineups);
        if (!form.list("opposition_lineups").isEmpty()) {
            game.put("opposition_lineups", toLineups(game.getJSONArray("opposition_lineups"), form.list("opposition_lineups")));
        }
    }

    /** 送られたメンバーを保存形式に (数値は整数に戻し、lineup_id はこの試合のものだけ引き継ぐ) */
    private JSONArray toLineups(JSONArray current, List<Map<String, String>> posted) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map<String, String> item : posted) {
            JSONObject lineup = new JSONObject();
            for (String key : LINEUP_TEXT) {
                lineup.putOpt(key, item.get(key));
            }
            for (String key : LINEUP_INT) {
                if (item.get(key) != null && item.get(key).matches("-?\\d+")) {
                    lineup.put(key, Integer.parseInt(item.get(key)));
                }
            }
            if (find(current, "lineup_id", lineup.optInt("lineup_id", -1)) == null) {
                lineup.put("lineup_id", nextLineupId++);
            }
            result.put(lineup);
        }
        return result;
    }

    private JSONObject deleteGames(JSONObject team, Form form) throws Exception {
        for (Map<String, String> item : form.list("games")) {
            game(team, item.get("game_id"));
        }
        for (Map<String, String> item : form.list("games")) {
            games.remove(Integer.valueOf(item.get("game_id")));
        }
        return new JSONObject();
    }

    private JSONObject gameList(JSONObject team, boolean finished, String search) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject game : games.values()) {
            if (game.getInt("team_id") != team.getInt("team_id") || (game.getInt("game_status") == -1) != finished) {
                continue;
            }
            if (search != null && !search.isEmpty() && !(game.getString("game_name") + " " + game.getString("cup_name")
                    + " " + game.getString("place_name") + " " + game.getString("opposition_team_name")).contains(search)) {
                continue;
            }
            list.add(game);
        }
        // 日時の新しい順
        list.sort((a, b) -> {
            int c = b.optString("game_date").compareTo(a.optString("game_date"));
            return c != 0 ? c : b.optInt("game_id") - a.optInt("game_id");
        });
        JSONArray result = new JSONArray();
        for (JSONObject game : list) {
            JSONObject item = new JSONObject();
            for (String key : new String[]{"game_id", "game_name", "game_date", "cup_name", "place_name",
                    "opposition_team_name", "chat_room_key", "game_status"}) {
                item.put(key, game.get(key));
            }
            if (finished) {
                item.put("team_score", game.getInt("team_score"))
                        .put("opposition_team_score", game.getInt("opposition_team_score"));
                if (game.getInt("half") == 5) {
                    item.put("team_pk_score", game.getInt("team_pk_score"))
                            .put("opposition_team_pk_score", game.getInt("opposition_team_pk_score"));
                }
            }
            result.put(item);
        }
        return new JSONObject().put("games", result);
    }

    private JSONObject gameDetail(JSONObject game) throws JSONException {
        JSONObject detail = new JSONObject();
        for (String key : GAME_FIELDS) {
            detail.put(key, game.get(key));
        }
        for (String key : new String[]{"game_id", "opposition_team_id", "starters", "ex", "pk"}) {
            detail.put(key, game.get(key));
        }
        return detail.put("game_status", String.valueOf(game.getInt("game_status")))
                .put("lineups", withoutGrid(game.getJSONArray("lineups")))
                .put("opposition_lineups", withoutGrid(game.getJSONArray("opposition_lineups")));
    }

    private static JSONArray withoutGrid(JSONArray lineups) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < lineups.length(); i++) {
            JSONObject lineup = new JSONObject(lineups.getJSONObject(i).toString());
            lineup.remove("grid_index");
            result.put(lineup);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------
    // スコア入力
    // ------------------------------------------------------------------------------------

    private Object score(String session, JSONObject game, String action, Form form) throws Exception {
        String holder = game.optString("lock_holder", null);
        boolean write = !action.startsWith("GET");
        if (write && holder != null && !holder.equals(session) && !action.endsWith("/stop")) {
            throw new ApiError(403, 40371, "locked by another user");
        }
        switch (action) {
            case "POST start":
                game.put("lock_holder", session);
                return new JSONObject();
            case "POST stop":
                if (session.equals(holder)) {
                    game.remove("lock_holder");
                }
                return new JSONObject();
            case "POST log/stop":
                return new JSONObject();
            case "GET web":
                return web(game);
            case "PUT gamestart":
                if (game.getInt("game_status") != 0) {
                    throw new ApiError(400, 4000, "the game has already started");
                }
                if (onField(game, "lineups") < game.getInt("starters")) {
                    throw new ApiError(403, 40375, "own starters are not set");
                }
                if (onField(game, "opposition_lineups") < game.getInt("starters")) {
                    throw new ApiError(403, 40376, "opposition starters are not set");
                }
                game.put("game_status", 1).put("half", 1).put("game_progress", 1);
                return web(game);
            case "PUT gameprogress":
                requireStarted(game);
                int half = form.getInt("half");
                game.put("half", half).put("game_progress", form.getInt("half_progress"));
                if (half >= 4) {
                    game.put("pk_opposition", form.getInt("pk_opposition"));
                }
                return web(game);
            case "PUT gameset":
                requireStarted(game);
                game.put("game_status", -1).put("game_progress", 0);
                game.remove("lock_holder");
                return web(game);
            case "GET member":
                return members(game, form.getInt("opposition") == 1);
            case "PUT member":
                return place(game, "lineups", form.list("lineups"), "in_lineup_id", "lineup_id");
            case "POST member":
                return place(game, "opposition_lineups", form.list("lineups"), "in_lineup_uniform_number", "lineup_uniform_number");
            default:
                throw new ApiError(404, 4040, "no such api: " + action);
        }
    }

    private static void requireStarted(JSONObject game) throws Exception {
        if (game.getInt("game_status") != 1) {
            throw new ApiError(403, 40373, "the game has not started");
        }
    }

    private JSONObject web(JSONObject game) throws JSONException {
        JSONObject team = null;
        JSONArray teams = seed.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (teams.getJSONObject(i).getInt("team_id") == game.getInt("team_id")) {
                team = teams.getJSONObject(i);
            }
        }
        JSONObject web = new JSONObject().put("team_name", team.getString("team_name"));
        for (String key : new String[]{"game_status", "game_progress", "half", "opposition_team_name",
                "team_score", "opposition_team_score", "starters"}) {
            web.put(key, game.get(key));
        }
        return web;
    }

    private static int onField(JSONObject game, String side) throws JSONException {
        JSONArray lineups = game.getJSONArray(side);
        int count = 0;
        for (int i = 0; i < lineups.length(); i++) {
            count += lineups.getJSONObject(i).has("grid_index") ? 1 : 0;
        }
        return count;
    }

    /** 出場中 (lineups) と控え (reserve_lineups) */
    private JSONObject members(JSONObject game, boolean opposition) throws JSONException {
        JSONArray lineups = game.getJSONArray(opposition ? "opposition_lineups" : "lineups");
        JSONArray field = new JSONArray();
        JSONArray reserve = new JSONArray();
        for (int i = 0; i < lineups.length(); i++) {
            JSONObject lineup = lineups.getJSONObject(i);
            if (lineup.has("grid_index")) {
                field.put(lineup);
            } else if (opposition || lineup.optInt("lineup_player") == 1) {
                reserve.put(lineup);
            }
        }
        return new JSONObject().put("lineups", field).put("reserve_lineups", reserve);
    }

    /** 選手をグリッドに配置し、その位置にいた選手 (または out_lineup_id) を控えに戻す */
    private JSONObject place(JSONObject game, String side, List<Map<String, String>> items, String inKey, String matchKey)
            throws Exception {
        JSONArray lineups = game.getJSONArray(side);
        for (Map<String, String> item : items) {
            int grid = Integer.parseInt(item.get("grid_index"));
            if (grid < 0 || grid >= game.getInt("starters")) {
                throw new ApiError(400, 4000, "grid_index out of range");
            }
            int in = Integer.parseInt(item.get(inKey));
            JSONObject player = find(lineups, matchKey, in);
            if (player == null && side.equals("opposition_lineups")) {
                // 相手チームは背番号だけで登録する
                player = new JSONObject().put("lineup_id", nextLineupId++).put("lineup_last_name", "")
                        .put("lineup_first_name", "").put("lineup_uniform_number", in).put("lineup_player", 1);
                lineups.put(player);
            }
            if (player == null) {
                throw new ApiError(400, 4000, "no such player");
            }
            if (player.has("grid_index")) {
                throw new ApiError(400, 4000, "already on the field");
            }
            for (int i = 0; i < lineups.length(); i++) {
                JSONObject other = lineups.getJSONObject(i);
                if (other.optInt("grid_index", -1) == grid
                        || String.valueOf(other.getInt("lineup_id")).equals(item.get("out_lineup_id"))) {
                    other.remove("grid_index");
                }
            }
            player.put("grid_index", grid).put("lineup_position", Integer.parseInt(item.get("in_lineup_position")));
        }
        return members(game, side.equals("opposition_lineups"));
    }

    private static JSONObject find(JSONArray lineups, String key, int value) throws JSONException {
        for (int i = 0; i < lineups.length(); i++) {
            if (lineups.getJSONObject(i).optInt(key, Integer.MIN_VALUE) == value) {
                return lineups.getJSONObject(i);
            }
        }
        return null;
    }

    /** 混雑で応答できない状態にする (テストが呼ぶ) */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * スコアシート(Webページ)での得点入力。アプリの WebView が行う入力の代わりに、テストがこれを呼ぶ。
     * half が 5 (PK戦) のときは PK の得点になる。
     */
    public synchronized void recordGoal(int gameId, boolean opposition) throws JSONException {
        JSONObject game = games.get(gameId);
        String key = (opposition ? "opposition_" : "") + (game.getInt("half") == 5 ? "team_pk_score" : "team_score");
        game.put(key, game.getInt(key) + 1);
    }

    // ------------------------------------------------------------------------------------
    // フォーム (x-www-form-urlencoded、name[i][key] はリストに)
    // ------------------------------------------------------------------------------------

    static class Form {
        private static final Pattern LIST_KEY = Pattern.compile("(\\w+)\\[(\\d+)\\]\\[(\\w+)\\]");
        private final Map<String, String> values = new HashMap<>();
        private final Map<String, List<Map<String, String>>> lists = new HashMap<>();

        static Form parse(String data) {
            Form form = new Form();
            if (data == null || data.isEmpty()) {
                return form;
            }
            for (String pair : data.trim().split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                Matcher m = LIST_KEY.matcher(key);
                if (m.matches()) {
                    List<Map<String, String>> list = form.lists.computeIfAbsent(m.group(1), k -> new ArrayList<>());
                    int index = Integer.parseInt(m.group(2));
                    while (list.size() <= index) {
                        list.add(new HashMap<>());
                    }
                    list.get(index).put(m.group(3), value);
                } else {
                    form.values.put(key, value);
                }
            }
            return form;
        }

        String get(String key) {
            return values.get(key);
        }

        int getInt(String key) throws ApiError {
            try {
                return Integer.parseInt(values.get(key));
            } catch (NumberFormatException e) {
                throw new ApiError(400, 4000, key + " must be a number");
            }
        }

        List<Map<String, String>> list(String name) {
            return lists.getOrDefault(name, new ArrayList<>());
        }
    }
}
