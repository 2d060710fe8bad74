/*
 * Wraps every server call the app makes and hands back the raw response text. Each public method
 * builds an endpoint from ids, often read from the DataHolder singleton. It packs its arguments
 * into an ordered map, which buildParam turns into a form-encoded string, and sends it through the
 * private makeServiceCall. That call attaches the access token stored in the "login_data_prefer"
 * preferences and post-processes a null response: certain reason codes become the response text, a
 * 4030 rejection triggers one refresh-and-retry, and other 403s jump to the home screen. Login and
 * refresh write new tokens back to the same preferences, so each later call picks them up.
 * getProfileTeamDetail also caches team details in the "profile" preferences and stores team
 * photos as files.
 */
package com.briberel.score.soccerscore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; nothing in it holds per-instance state, so every method can be called
 * without an object.
 */
public class HttpHelper {

    /**
     * Charset passed to every URLEncoder.encode call; that overload declares
     * UnsupportedEncodingException, which is why the list builders declare it and buildParam
     * catches it.
     */
    private final static String CHARSET_NAME = "UTF-8";
    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Private constructor keeps the class from being instantiated.
     */
    private HttpHelper() {
    }

    /**
     * Goes straight to HttpHandler instead of the private makeServiceCall, so no access token is
     * sent and a null response gets no reason-code mapping, refresh or screen switch; whatever
     * HttpHandler returns is passed back unchanged.
     */
    public static String getLatestVersion(Context context, String agent) {
        String url = "https://api.scorebook.example/api/001/version.php";

        // LinkedHashMap keeps insertion order, so the encoded body always lists package first and
        // agent second, e.g. "package=com.briberel.score.soccerscore&agent=...".
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("package", context.getPackageName());
        params.put("agent", agent);
        String param = buildParam(params);

        // The empty string stands for "no token" on this unauthenticated request.
        return (new HttpHandler()).makeServiceCall(url, "POST", param, "");
    }

    //--------------------------------------------------------------------------------
	//ログイン認証
    //--------------------------------------------------------------------------------
    public static boolean getContactsAuth(Context context, String email_address, String password) {

        // Login uses HttpHandler directly, so a failed login is never routed into the
        // refresh-token retry or the home-screen redirect in makeServiceCall.
        HttpHandler sh = new HttpHandler();

        //auth_urlに認証APIを入れる
        String auth_url = "https://api.scorebook.example/service/v1/score/soccer/auth";

        //Post送信するメールアドレスとパスワードをmapに格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Keys are sent in this order; a null email or password would reach value.toString()
        // inside buildParam.
        params.put("mailaddress", email_address);
        params.put("password", password);
        // The Integer is encoded through toString, so the body ends with "&sport_id=3".
        params.put("sport_id", 3);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        //urlに接続してjsonStrに戻り値のjsonを格納
        String jsonStrLogin = sh.makeServiceCall(auth_url, "POST", param, "");

        //jsonから取得できたaccessToken,refreshTokenをSharedPreferencesに保存
        boolean result = true;

        // The status code is not checked here; success means only that a non-null body parsed as a
        // JSON object holding both token keys. A missing key makes getString throw JSONException,
        // which sets the result to false.
        if (jsonStrLogin != null) {
            try {

                Log.d(TAG, "@@@@AuthRes@@@@");

                // Throws JSONException when the body is not a JSON object, for example an HTML
                // error page.
                JSONObject jsonObj = new JSONObject(jsonStrLogin);

                //accessTokenを取得
                String accessToken = jsonObj.getString("accessToken");

                //refreshTokenを取得
                String refreshToken = jsonObj.getString("refreshToken");

                //accessTokenの取得確認
                Log.d(TAG, "@@@@AccessToken value@@@@");

                //refreshTokenの取得確認
                Log.d(TAG, "@@@@RefreshToken value@@@@");

                //accessTokenを保存
                SharedPreferences prefer = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
                // Both tokens are written through one editor, so they are committed together.
                SharedPreferences.Editor editor = prefer.edit();

                editor.putString("accessToken", accessToken);
                editor.putString("refreshToken", refreshToken);

                // commit writes synchronously, so the new tokens are on disk before this method
                // returns true and the next getAccessToken call reads them.
                editor.commit();

            } catch (final JSONException e) {

                Log.d(TAG, "@@@@AuthError@@@@" + e);

                e.printStackTrace();
                // Any parse failure reports a failed login even though the server answered.
                result = false;

            }
        } else {

            //tokenが取得できなかった時
            result = false;

            //関数から戻り値をfalseに
            Log.e(TAG, "Couldn't get json from server.");

        }
        // True only on the parsed-and-saved path; both the null-response branch and the JSON error
        // branch set it to false.
        return result;

    }

    //--------------------------------------------------------------------------------
    //リフレッシュトークン認証
    //--------------------------------------------------------------------------------
    public static String getContactsAuthRefresh(Context context) {

        // Stays empty unless a status is recorded below; makeServiceCall treats anything other
        // than "200" as a failed refresh and does not retry.
        String status_code = "";

        // A fresh handler, so getStatusCode below reports this refresh request and not the
        // caller's original one.
        HttpHandler sh = new HttpHandler();

        //auth_urlに認証APIを入れる
        String auth_url = "https://api.scorebook.example/service/v1/score/soccer/auth";

        //リフレッシュトークンの取得
        SharedPreferences pref = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // With no stored refresh token the request is still sent, carrying an empty
        // "refreshToken=" value.
        String pref_refreshToken = pref.getString("refreshToken", "");

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        Log.d(TAG, "@@@@SplashRefresh@@@@");
        // The body is the single pair refreshToken=<value>, sent with PUT to the same path that
        // login POSTs to.
        params.put("refreshToken", pref_refreshToken);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);
        Log.d(TAG, "@@@@LoginAuthUrl@@@@@@@@@@");

        //urlに接続してjsonStrに戻り値のjsonを格納
        String jsonStrLogin = sh.makeServiceCall(auth_url, "PUT", param, "");
        Log.d(TAG, "@@@@postdata");

        //jsonから取得できたaccessToken,refreshTokenをSharedPreferencesに保存
        if (jsonStrLogin != null) {

            // The status is read before parsing, so a non-null body with a status such as 200
            // yields "200" only if the JSON below also parses.
            int statusCode = sh.getStatusCode();
            status_code = String.valueOf(statusCode);

            try {

                Log.d(TAG, "@@@@AuthRes@@@@");

                // The same parsing contract as login: both token keys must be present or the catch
                // clears the status.
                JSONObject jsonObj = new JSONObject(jsonStrLogin);

                //accessTokenを取得
                String accessToken = jsonObj.getString("accessToken");

                //refreshTokenを取得
                String refreshToken = jsonObj.getString("refreshToken");

                //accessTokenの取得確認
                Log.d(TAG, "@@@@AccessToken value");

                //refreshTokenの取得確認
                Log.d(TAG, "@@@@RefreshToken value");

                //accessTokenを保存
                SharedPreferences prefer = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefer.edit();
                editor.putString("accessToken", accessToken);
                editor.putString("refreshToken", refreshToken);
                // Synchronous commit, so makeServiceCall's getAccessToken right after this method
                // returns sees the new access token.
                editor.commit();

            } catch (final JSONException e) {

                Log.d(TAG, "@@@@AuthError@@@@" + e);

                e.printStackTrace();
                // Clearing the status on a parse error stops the caller from retrying with a token
                // that was never saved.
                status_code = "";

            }
        } else {

            //tokenが取得できなかった時
            Log.e(TAG, "Couldn't get json from server.");

            // Only on the null-response path is the status inspected for a 403.
            int statusCode = sh.getStatusCode();

            // For a 403 the method returns "403" and restarts at MainActivity; any other status on
            // a null response returns the empty string with no navigation.
            if (statusCode == 403) {//トークンの認証がとれなかった時

                status_code = String.valueOf(statusCode);
                //MainActivityに切り替える
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because the context may not be an Activity, and together with
                // CLEAR_TASK it discards the existing back stack, so the user cannot navigate back
                // into screens that need the rejected token.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
        // Possible results: a status string such as "200" on a saved refresh, "403" after the
        // redirect, or "" otherwise.
        return status_code;
    }

    //----------------------------------------------------------------------------------
	//試合詳細画面
    //----------------------------------------------------------------------------------
    public static String getContactsMatchDetail(Context context) {

        String matchDetail;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        //Matchリストから格納したGameIDを取得
        String game_id = holder.getGameId();

        // Making a request to url and getting response
        String match_detail_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/game/" + game_id;

        // Team id and game id come from DataHolder, set earlier by the home and match-list
        // screens, and are concatenated into the path as they are; GET with an empty body.
        matchDetail = makeServiceCall(context, match_detail_url, "GET", "");

        return matchDetail;

    }

    //----------------------------------------------------------------------------------
	//試合詳細画面 コピーで試合取得
    //----------------------------------------------------------------------------------
    public static String getContactsMatchDetailCopy(Context context) {

        String matchDetail;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        //Matchリストから格納したGameIDを取得
        String game_id = holder.getGameId();

        // Making a request to url and getting response
        String match_detail_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/game/" + game_id + "/copy";

        // Same ids as the detail call but with a trailing "/copy" segment; the response is
        // returned as is.
        matchDetail = makeServiceCall(context, match_detail_url, "GET", "");

        return matchDetail;

    }

    //----------------------------------------------------------------------------------
    //試合入力画面
    //----------------------------------------------------------------------------------
    public static String getContactsMatchSave(Context context, String game_name, String cup_name,
                                                 String place_name, String game_date, String opposition_team_name,
                                                 String opposition_team_abbr, Integer starters, Integer ex, Integer pk, List<Map<String, Object>> lineups) {

        // Creates a game under the DataHolder team; no game id is needed because the server
        // assigns one.
        String matchSave;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        // Making a request to url and getting response
        String match_save_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/soccer/game";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        // starters, ex and pk are Integers encoded with toString, e.g. starters=11 becomes
        // "starters=11".
        params.put("starters", starters);
        params.put("ex", ex);
        params.put("pk", pk);
        // The lineups list is expanded by the list overload of buildParam into indexed pairs such
        // as "lineups[0][player_id]=7&lineups[0][number]=10", and an empty list adds no pair at
        // all.
        params.put("lineups", lineups);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // POST with the encoded form body, authenticated through makeServiceCall.
        matchSave = makeServiceCall(context, match_save_url, "POST", param);

        return matchSave;

    }

    //----------------------------------------------------------------------------------
	//試合編集画面
    //----------------------------------------------------------------------------------
    public static String getContactsMatchUpdate(Context context, String game_name, String cup_name,
                                                   String place_name, String game_date, String opposition_team_name,
                                                   String opposition_team_abbr, Integer starters, Integer ex, Integer pk, List<Map<String, Object>> lineups, List<Map<String, Object>> opposition_lineups) {

        // Same payload as the create call plus optional opposition lineups, sent with PUT to the
        // existing game path built from both DataHolder ids.
        String matchUpdate;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        //Matchリストから格納したGameIDを取得
        String game_id = holder.getGameId();

        // Making a request to url and getting response
        String match_save_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/game/" + game_id;

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        params.put("starters", starters);
        params.put("ex", ex);
        params.put("pk", pk);
        params.put("lineups", lineups);
        // When opposition_lineups is null the key is left out entirely rather than sent empty, so
        // no opposition_lineups pair appears in the body.
        if (opposition_lineups != null) {
            params.put("opposition_lineups", opposition_lineups);
        }

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // PUT targets the game path, not the collection path used for creation.
        matchUpdate = makeServiceCall(context, match_save_url, "PUT", param);

        return matchUpdate;

    }

    //----------------------------------------------------------------------------------
	//一時停止
    //----------------------------------------------------------------------------------
    public static String getScoreEditStop(Context context, String game_id) {

        // Posts an empty body to the game's "log/stop" path; this differs from
        // getContactsInterrupt, which posts to "stop".
        String tempStop;

        // Making a request to url and getting response
        String interrup_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/log/stop";

        tempStop = makeServiceCall(context, interrup_url, "POST", "");

        return tempStop;

    }

    //----------------------------------------------------------------------------------
    //バスケ試合編集画面
    //----------------------------------------------------------------------------------
    public static String getContactsMatchUpdate(Context context, String game_name, String cup_name,
                                                String place_name, String game_date, String opposition_team_name,
                                                String opposition_team_abbr, String opposition_team_id, Integer basketball_game_3pt, List<Map<String, Object>> lineups) {

        // Overload of getContactsMatchUpdate told apart by its parameter list: a String opposition
        // team id and an Integer 3-point flag replace starters, ex and pk, and there are no
        // opposition lineups.
        String matchUpdate;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        //Matchリストから格納したGameIDを取得
        String game_id = holder.getGameId();

        // Making a request to url and getting response
        String match_save_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/game/" + game_id;

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        params.put("opposition_team_id", opposition_team_id);
        // Sent like any other Integer, through toString, as "basketball_game_3pt=<value>".
        params.put("basketball_game_3pt", basketball_game_3pt);
        params.put("lineups", lineups);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // Same game path and PUT method as the soccer update overload.
        matchUpdate = makeServiceCall(context, match_save_url, "PUT", param);

        return matchUpdate;

    }

    //----------------------------------------------------------------------------------
	//試合一括削除
    //----------------------------------------------------------------------------------
    public static String deleteMatches(Context context, List<Map<String, Object>> games) {

        String matchDelete;

        //インスタンスを取得
        DataHolder holder = DataHolder.getInstance();

        //Homeから格納したTeamIDを取得
        int team_id = holder.getTeamId();

        // Making a request to url and getting response
        String match_delete_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/soccer/game";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The list of game maps becomes "games[0][key]=v&games[1][key]=v..." in list order, one
        // index per game.
        params.put("games", games);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // DELETE on the team's game collection, carrying the encoded list as its body.
        matchDelete = makeServiceCall(context, match_delete_url, "DELETE", param);

        return matchDelete;

    }

    //----------------------------------------------------------------------------------
	//試合リスト画面
    //----------------------------------------------------------------------------------
    public static String getContactsMatchList(Context context, int team_id, String search_text) {

        // Lists scheduled games for an explicit team id rather than the DataHolder one.
        String matchList;

        //調査用
        Log.d("####TeamId", String.valueOf(team_id));

        // Making a request to url and getting response
        String match_list_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/soccer/game/schedule";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // A null search_text would reach value.toString() in buildParam, so callers pass a string,
        // possibly empty, which encodes as "search_text=".
        params.put("search_text", search_text);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // The search text is handed to HttpHandler with a GET; how it is placed on the request is
        // decided there.
        matchList = makeServiceCall(context, match_list_url, "GET", param);

        return matchList;

    }

    //----------------------------------------------------------------------------------
	//終了済み試合リスト画面
    //----------------------------------------------------------------------------------
    public static String getContactsScoreList(Context context, int team_id, String search_text) {

        String scoreList;

        // Making a request to url and getting response
        String score_list_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/soccer/game/finished";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("search_text", search_text);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // Same shape as the schedule list but on the "finished" path.
        scoreList = makeServiceCall(context, score_list_url, "GET", param);

        return scoreList;

    }

    //----------------------------------------------------------------------------------
	//スコア選手情報
    //----------------------------------------------------------------------------------
    public static String putScoreMember(Context context, Integer opposition, String game_id, List<Map<String, Object>> lineups) {

        // Replaces the member list of one side of a game; opposition picks the side.
        String tabSave;

        // Making a request to url and getting response
        String tab_save_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/member";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("opposition", opposition);
        params.put("lineups", lineups);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // Logs the full encoded lineup string, which is useful for checking the indexed key
        // format.
        Log.d("!!!InputLineupsParam", String.valueOf(param));

        // PUT; postScoreMember sends the same body with POST to the same path, and the method is
        // the only difference between them.
        tabSave = makeServiceCall(context, tab_save_url, "PUT", param);

        return tabSave;

    }

    //----------------------------------------------------------------------------------
	//スコア選手情報
    //----------------------------------------------------------------------------------
    public static String postScoreMember(Context context, Integer opposition, String game_id, List<Map<String, Object>> lineups) {

        String tabSave;

        // Making a request to url and getting response
        String tab_save_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/member";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("opposition", opposition);
        params.put("lineups", lineups);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // POST variant of putScoreMember with an identical body.
        tabSave = makeServiceCall(context, tab_save_url, "POST", param);

        return tabSave;

    }

    //----------------------------------------------------------------------------------
	//スコア入力WEB
    //----------------------------------------------------------------------------------
    public static String getContactsWeb(Context context, String game_id) {

        String startWeb;

        // Making a request to url and getting response
        String start_web_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/web";

        // GET with no body on the game's "web" path.
        startWeb = makeServiceCall(context, start_web_url, "GET", "");

        return startWeb;

    }

    //----------------------------------------------------------------------------------
	//スコア開始
    //----------------------------------------------------------------------------------
    public static String getContactsStart(Context context, String game_id) {

        String startList;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/start";

        // POST with an empty body; the server response is returned unchanged or mapped by
        // makeServiceCall.
        startList = makeServiceCall(context, start_list_url, "POST", "");

        return startList;

    }

    //----------------------------------------------------------------------------------
	//スコア中断
    //----------------------------------------------------------------------------------
    public static String getContactsInterrupt(Context context, String game_id) {

        String startList;

        // Making a request to url and getting response
        String interrup_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/stop";

        // Posts to the "stop" path, not the "log/stop" one used by getScoreEditStop.
        startList = makeServiceCall(context, interrup_url, "POST", "");

        return startList;

    }

    //----------------------------------------------------------------------------------
	//スコア試合開始
    //----------------------------------------------------------------------------------
    public static String getContactsMatchStart(Context context, String game_id, Integer opp) {

        String startList;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/gamestart";

        // Diamond form of the same ordered map; the body is just "opposition=<opp>".
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("opposition", opp);

        String param = buildParam(params);

        // PUT to the "gamestart" path.
        startList = makeServiceCall(context, start_list_url, "PUT", param);

        return startList;

    }

    //----------------------------------------------------------------------------------
	//スコア試合終了
    //----------------------------------------------------------------------------------
    public static String getContactsMatchFinish(Context context, String game_id) {

        String startList;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/gameset";

        // PUT with an empty body to the "gameset" path.
        startList = makeServiceCall(context, start_list_url, "PUT", "");

        return startList;

    }

    //----------------------------------------------------------------------------------
	//スコア画面
    //----------------------------------------------------------------------------------
    public static String getContactsQuater(Context context, String game_id, Integer half, Integer half_progress, Integer pk_opposition) {

        String quaterDetail;

        // Making a request to url and getting response
        String quater_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/gameprogress";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Keys go in this order: half, half_progress, pk_opposition.
        params.put("half", half);
        params.put("half_progress", half_progress);
        params.put("pk_opposition", pk_opposition);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        // PUT to "gameprogress"; the response may be a reason-code string rather than JSON, as
        // with any call through makeServiceCall.
        quaterDetail = makeServiceCall(context, quater_url, "PUT", param);

        return quaterDetail;

    }

    //----------------------------------------------------------------------------------
    // チーム詳細一括取得＆ホーム更新
    //----------------------------------------------------------------------------------
    public static String getProfileTeamDetail(Context context) {

        // Stays null when anything in the try block throws: a null profile response, or a
        // reason-code string such as "4000" that is not JSON.
        String profile = null;

        try {

            // チーム詳細保存データ取得
            final String prefName = "profile";
            // The "profile" preferences hold the team array saved by the previous successful run,
            // used as a cache keyed by team id.
            SharedPreferences prefer = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String jsonPrefTeams = prefer.getString("teams", null);
            JSONArray prefTeams = null;
            if (jsonPrefTeams != null) {
                // A corrupt cached string throws here, and the method then returns null instead of
                // fetching fresh data.
                prefTeams = new JSONArray(jsonPrefTeams);
            }

            // プロフィール取得
            String jsonProfileTeam = HttpHelper.getProfileTeam(context);
            JSONObject profileTeam = new JSONObject(jsonProfileTeam);
            // The profile must contain a "teams" array; its entries drive one detail fetch each
            // unless the cache can serve them.
            JSONArray teams = profileTeam.getJSONArray("teams");
            // Built from scratch on every run, so teams no longer in the profile drop out of both
            // the result and the cache.
            JSONArray result = new JSONArray();
            for (int i = 0; i < teams.length(); ++i) {
                // The per-team try means a team whose JSON fails to parse is skipped and absent
                // from the result, while the other teams still load.
                try {
                    JSONObject team = teams.getJSONObject(i);
                    int team_id = team.getInt("team_id");
                    String last = team.getString("last_update_at");

                    // 前回取得済みで更新日が同じ場合は前回保存分を使う
                    if (prefTeams != null) {
                        boolean isMatch = false;
                        for (int j = 0; j < prefTeams.length(); ++j) {
                            JSONObject prefTeam = prefTeams.optJSONObject(j);
                            int pref_team_id = prefTeam.optInt("team_id");
                            // Only the first cached entry with the same id is examined; if its
                            // last_update_at differs, the loop breaks without a match and the
                            // detail is fetched again.
                            if (team_id == pref_team_id) {
                                String pref_last = prefTeam.optString("last_update_at");
                                if (last.equals(pref_last)) {    // 更新日が一致していれば前回取得分のまま
                                    isMatch = true;
                                    // The cached entry already holds team_id, last_update_at and a
                                    // photo file path, so it is reused as is.
                                    result.put(prefTeam);
                                }
                                break;
                            }
                        }
                        // A cache hit skips the network call for this team.
                        if (isMatch)
                            continue;
                    }

                    // 詳細取得
                    String jsonTeamDetail = HttpHelper.getTeamDetail(context, team_id);
                    // A non-JSON detail response, such as a reason-code string, throws
                    // JSONException and drops this team.
                    JSONObject teamDetail = new JSONObject(jsonTeamDetail);

                    // 更新日を付け足して格納
                    teamDetail.put("team_id", team_id);         // 前回データとの突き合わせのため
                    teamDetail.put("last_update_at", last);     // 前回データとの突き合わせのため

                    // When present, team_photo is an object carrying base64 "binval" and "type";
                    // it is replaced below by a local file path so the cache never holds the image
                    // bytes.
                    JSONObject teamPhoto = teamDetail.optJSONObject("team_photo");
                    if (teamPhoto != null) {
                        // The file is named only by the team id, so each refetch overwrites the
                        // previous photo for that team.
                        String filename = Integer.toString(team_id);
                        String binval = teamPhoto.getString("binval");
                        String type = teamPhoto.getString("type");
                        String filepath = writePhoto(context, filename, type, binval);
                        // writePhoto returns null when the data is empty or the write fails, and
                        // JSONObject.put with a null value removes the key, leaving no team_photo.
                        teamDetail.put("team_photo", filepath);
                    } else {
                        // Drops a team_photo that is absent or is not an object, so consumers only
                        // ever see a path string or no key.
                        teamDetail.remove("team_photo");
                    }
                    result.put(teamDetail);
                } catch (JSONException e) {
                }
            }
            // The returned profile carries the merged details in place of the bare team list.
            profileTeam.put("teams", result);

            // アカウント情報を保存
            SharedPreferences.Editor editor = prefer.edit();
            editor.putString("teams", result.toString());

            // コミット
            editor.commit();

            profile = profileTeam.toString();
        } catch (Exception e) {

        }

        return profile;

    }

    //----------------------------------------------------------------------------------
	// プロフィール取得（所属チーム情報）
    //----------------------------------------------------------------------------------
    public static String getProfileTeam(Context context) {

        String profileTeam;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/profile/team";

        // GET with no body; getProfileTeamDetail parses this response and expects a "teams" array.
        profileTeam = makeServiceCall(context, start_list_url, "GET", "");

        return profileTeam;

    }

    //----------------------------------------------------------------------------------
	// チーム検索
    //----------------------------------------------------------------------------------
    public static String searchTeam(Context context, String team_hash) {

        String jsonStr;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/team";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Looks a team up by its team_hash value, sent as the only parameter.
        params.put("team_hash", team_hash);

        //Post送信するパラメーターにmapをセット
        String param = buildParam(params);

        jsonStr = makeServiceCall(context, start_list_url, "GET", param);

        return jsonStr;

    }

    //----------------------------------------------------------------------------------
    // チーム詳細画面
    //----------------------------------------------------------------------------------
    public static String getTeamDetail(Context context, int team_id) {

        String teamDetail;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/team/" + team_id;

        // Used by getProfileTeamDetail once for each team that is not served from the cache.
        teamDetail = makeServiceCall(context, start_list_url, "GET", "");

        return teamDetail;

    }

    //----------------------------------------------------------------------------------
    // 選手詳細画面
    //----------------------------------------------------------------------------------
    public static String getTeamPlayer(Context context, int team_id) {

        String teamPlayer;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/team/" + team_id + "/player";

        // GET on the team's "player" path with no body.
        teamPlayer = makeServiceCall(context, start_list_url, "GET", "");

        return teamPlayer;
    }

    //----------------------------------------------------------------------------------
    // スコア選手情報取得
    //----------------------------------------------------------------------------------
    public static String getScoreMember(Context context, Integer opposition, String game_id) {

        String scoreMember;

        // Making a request to url and getting response
        String start_list_url = "https://api.scorebook.example/service/v1/score/soccer/" + game_id + "/member";

        //Post送信するmapを格納
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // opposition picks which side's members are returned; the body is "opposition=<value>".
        params.put("opposition", opposition);

        String param = buildParam(params);

        scoreMember = makeServiceCall(context, start_list_url, "GET", param);

        return scoreMember;

    }

    //----------------------------------------------------------------------------------
	//URL接続処理(共通化)
    //----------------------------------------------------------------------------------
    private static String makeServiceCall(Context context, String reqUrl, String method, String param) {

        String response;

        // One handler per request, so the status, reason code and message read below belong to
        // this call.
        HttpHandler sh = new HttpHandler();
        // Empty when no login has stored a token; the request is still sent with it.
        String token = getAccessToken(context);
        response = sh.makeServiceCall(reqUrl, method, param, token);
        int statusCode = sh.getStatusCode();
        int reasonCode = sh.getReasonCode();
        // These three values are read right after the call and are not re-read after any retry.
        String messageForDeveloper = sh.getMessageForDeveloper();

        // Only a null response is post-processed; any non-null body is returned as is whatever its
        // HTTP status.
        if (response == null) {

            Log.d("!!!!messageForDeveloper", String.valueOf(messageForDeveloper));
            Log.d("!!!!messageStatusCode", String.valueOf(statusCode));
            Log.d("!!!!messageReasonCode", String.valueOf(reasonCode));

            //フォーマットエラー
            if (messageForDeveloper != null) {
                if (reasonCode == 40025) {
                    response = "40025";

                    //認証〜ログインエラー
                } else if (reasonCode == 4000) {
                    response = "4000";

                    //復旧可能エラー
                } else if (reasonCode == 50029) {
                    response = "50029";

                }
            }

            // Checked independently of the mapping above, so a 403 with one of those codes can
            // still take the branches below.
            if (statusCode == 403) {

                // 4030 is the "access token is invalid" code in getReasonPhrase, and it triggers a
                // token refresh.
                if (reasonCode == 4030) {

                    //リフレッシュトークン認証後のステータスコードを取得
                    String code = getContactsAuthRefresh(context);

                    if (code.equals("200")) {//200:OK 認証成功、ステータスコードを受け取った時
                        // Reloaded because the refresh has just committed a new access token to
                        // preferences.
                        token = getAccessToken(context);
                        // Exactly one retry on the same handler, and its result is returned even
                        // if null, so a second 4030 cannot loop.
                        response = sh.makeServiceCall(reqUrl, method, param, token);
                    }

                } else if (reasonCode == 40373 || reasonCode == 40375 || reasonCode == 40376 || reasonCode == 40371) {//スコア入力遷移判定用
                    // These codes are returned as text, e.g. "40371", so the caller can choose a
                    // score-input screen; getReasonPhrase maps them to score-input state messages.
                    response = String.valueOf(reasonCode);

                } else {
                    // HOMEに切り替える
                    Intent intent = new Intent(context, HomeMenuActivity.class);
                    // Any other 403 clears the task and opens HomeMenuActivity, and the method
                    // still returns the response (null, or a code mapped earlier).
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);

                }
            }

        }

        // This is the status of the first attempt, even when a retry took place.
        Log.d("!!!!StatusCode", String.valueOf(statusCode));
        Log.e(TAG, "Response Lineup from url: " + response);

        // Returns a JSON body, a reason-code string, or null.
        return response;

    }

    //----------------------------------------------------------------------------------
	//パラメータリストにMapを追加
    //----------------------------------------------------------------------------------
    private static String buildParam(Map<String, Object> params) {

        // Produces an application/x-www-form-urlencoded string, e.g. {game_name:"A B",
        // starters:11} gives "game_name=A+B&starters=11", since URLEncoder turns spaces into '+'.
        StringBuilder postData = new StringBuilder();

        // Entries are visited in map order, which is insertion order for the LinkedHashMaps passed
        // in by every caller.
        for (Map.Entry<String, Object> param : params.entrySet()) {

            // Starts empty so an entry whose encoding throws is skipped instead of adding a bare
            // '&'.
            String data = "";

            try {
                String key = param.getKey();
                Object value = param.getValue();

                // Any List value is sent to the map-list overload; the unchecked cast assumes each
                // element is a Map<String, Object>.
                if (value instanceof List) {
                    data = buildParam(key, (List<Map<String, Object>>) value);

                } else {
                    //パラメータをセット
                    data = String.format(Locale.US, "%1$s=%2$s",
                            URLEncoder.encode(key, CHARSET_NAME),
                            URLEncoder.encode(value.toString(), CHARSET_NAME));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Empty pieces are dropped, so an empty list adds no key: {opposition:1, lineups:[]}
            // gives "opposition=1".
            if (!data.isEmpty()) {
                // The '&' goes only between non-empty pieces, so the result never starts or ends
                // with one.
                if (postData.length() != 0) {
                    postData.append('&');
                }
                postData.append(data);
            }
        }

        String result = postData.toString();
        return result;

    }

    //----------------------------------------------------------------------------------
	//パラメータリストにリスト(Map_list)を追加
    //----------------------------------------------------------------------------------
    private static String buildParam(String name, List<Map<String, Object>> list) throws UnsupportedEncodingException {
        // Encodes each element map as name[index][key]=value pairs, e.g. lineups [{player_id:7},
        // {player_id:9}] gives "lineups[0][player_id]=7&lineups[1][player_id]=9".
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < list.size(); index++) {
            Map<String, Object> map = list.get(index);
            // Pair order within one index follows the element map's own iteration order.
            Iterator<String> keysItr = map.keySet().iterator();
            while (keysItr.hasNext()) {
                // A separator goes before every pair except the very first, including across
                // element boundaries.
                if (sb.length() != 0) {
                    sb.append('&');
                }
                String key = keysItr.next();
                Object value = map.get(key);
                // Only name, key and value are URL-encoded; the square brackets stay literal, and
                // Locale.US keeps the %d index in ASCII digits.
                String data = String.format(Locale.US, "%1$s[%2$d][%3$s]=%4$s",
                        URLEncoder.encode(name, CHARSET_NAME),
                        index,
                        URLEncoder.encode(key, CHARSET_NAME),
                        URLEncoder.encode(value.toString(), CHARSET_NAME));
                sb.append(data);
            }
        }
        // An empty list yields "", which buildParam then skips.
        return sb.toString();
    }

    //----------------------------------------------------------------------------------
    //パラメータリストにリスト(List)を追加
    //----------------------------------------------------------------------------------
    private static String buildListParam(String name, List list) throws UnsupportedEncodingException {
        // Like the map-list overload but accepts mixed elements: Map elements give
        // name[index][key]=value and any other element gives name[index]=value from its toString.
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < list.size(); index++) {
            Object object = list.get(index);
            if (object instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) object;
                Iterator<String> keysItr = map.keySet().iterator();
                while (keysItr.hasNext()) {
                    if (sb.length() != 0) {
                        sb.append('&');
                    }
                    String key = keysItr.next();
                    Object value = map.get(key);
                    String data = String.format(Locale.US, "%1$s[%2$d][%3$s]=%4$s",
                            URLEncoder.encode(name, CHARSET_NAME),
                            index,
                            URLEncoder.encode(key, CHARSET_NAME),
                            URLEncoder.encode(value.toString(), CHARSET_NAME));
                    sb.append(data);
                }
            } else {
                // Scalar element form: an element "x" at index 2 under name "ids" encodes as
                // "ids[2]=x".
                String data = String.format(Locale.US, "%1$s[%2$d]=%3$s",
                        URLEncoder.encode(name, CHARSET_NAME),
                        index,
                        URLEncoder.encode(object.toString(), CHARSET_NAME));
                sb.append(data);
            }
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------
	//アクセストークン取得
    //----------------------------------------------------------------------------------
    private static String getAccessToken(Context context) {
        // Shares the "login_data_prefer" file that login and refresh write to.
        SharedPreferences pref = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // Falls back to an empty string when no token is stored, and that empty token is sent as
        // is.
        String token = pref.getString("accessToken", "");
        return token;
    }

    //----------------------------------------------------------------------------------
    //Base64の画像データをファイルに保存してパスを返す
    //----------------------------------------------------------------------------------
    private static String writePhoto(Context context, String filename, String type, String base64) {

        // Returns null when the data is null or empty (TextUtils.isEmpty covers both) or when the
        // write fails; the caller turns null into a removed team_photo key.
        String filepath = null;
        if (!TextUtils.isEmpty(base64)) {

            // Base64.decode throws IllegalArgumentException on malformed input, which escapes to
            // the outer catch in getProfileTeamDetail.
            byte[] bin = Base64.decode(base64, Base64.DEFAULT);
            File dir = new File(getPhotoPath(context));
            if (!dir.exists()) {
                // The mkdirs result is ignored; if the directory is still missing, the write below
                // fails and null is returned.
                dir.mkdirs();
            }

            // The name carries no extension, so the image type is not recoverable from the path.
            File file = new File(dir, filename);
            if (writeToDisk(bin, file)) {
                filepath = file.getAbsolutePath();
            }
        }

        return filepath;
    }

    //----------------------------------------------------------------------------------
    //画像保存先ディレクトリのパス
    //----------------------------------------------------------------------------------
    private static String getPhotoPath(Context context) {
        // App-private internal storage, with the images in its "photo" subdirectory.
        String file_path = context.getFilesDir().getAbsolutePath();
        return file_path + File.separator + "photo";
    }

    //----------------------------------------------------------------------------------
    // ファイル書き込み
    //----------------------------------------------------------------------------------
    private static boolean writeToDisk(byte[] bin, File file) {
        // True only when write and flush both succeed and the close does not throw.
        boolean result = false;
        OutputStream outputStream = null;
        try {
            // FileOutputStream truncates an existing file, so an older photo for the same team is
            // replaced.
            outputStream = new FileOutputStream(file);
            outputStream.write(bin);
            outputStream.flush();

            result = true;

        } catch (IOException e) {

        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // A failed close turns an otherwise good write into a failure.
                result = false;
            }
        }
        return result;
    }

    //----------------------------------------------------------------------------------
    //エラーコード対応文言関数
    //----------------------------------------------------------------------------------
    public static String getReasonPhrase(String reasonCode) {

        // Accepts the code strings that makeServiceCall returns; text that is not a number, and
        // null, both end in the catch and give "".
        String phrase = "";

        try {
            int code = Integer.parseInt(reasonCode);
            // e.g. "4030" parses to 4030 and yields the invalid-access-token message from the int
            // overload.
            phrase = getReasonPhrase(code);
        } catch (Exception ignored) {

        }

        return phrase;
    }

    //----------------------------------------------------------------------------------
	//エラーコード対応文言関数
    //----------------------------------------------------------------------------------
    public static String getReasonPhrase(final int reasonCode) {

        String phrase;

        // A linear chain of exact matches; codes not listed, including 40025, yield the empty
        // string.
        if (reasonCode == 2000) {
            // 2000 maps to a "no error" text, so a non-empty phrase does not by itself mean a
            // failure.
            phrase = "エラーなし";
        } else if (reasonCode == 4000) {
            phrase = "不正なリクエストです。";
        } else if (reasonCode == 4030) {
            phrase = "アクセストークンが無効です。";
        } else if (reasonCode == 4040) {
            phrase = "このAPIは存在しません。";
        } else if (reasonCode == 4041) {
            phrase = "リソースが存在しません。";
        } else if (reasonCode == 4050) {
            phrase = "サポートしていないHTTPメソッドです。";
        } else if (reasonCode == 4090) {
            phrase = "リソースの現在の状態と衝突するために完了できません。";
        } else if (reasonCode == 4100) {
            phrase = "リソースは入手不可です。";
        } else if (reasonCode == 5000) {
            phrase = "サーバーエラーが発生しました。";
        } else if (reasonCode == 5001) {
            phrase = "通話リクエストを通知できません。";
        } else if (reasonCode == 5030) {
            phrase = "現在、このAPIは利用できません。";
        } else if (reasonCode == 5031) {
            phrase = "只今、混雑しているため通話できません。";
        } else if (reasonCode == 40320) {
            phrase = "対象チームに所属していません。";
        } else if (reasonCode == 40321) {
            phrase = "対象チームの管理者権限がありません。";
        } else if (reasonCode == 40330) {
            phrase = "チームの所属上限数に達しています。";
        } else if (reasonCode == 40331) {
            phrase = "所属チームに参加申請を送ることはできません。";
        } else if (reasonCode == 40370) {
            // The 4037x group covers score-input states; 40371, 40373, 40375 and 40376 are the
            // codes makeServiceCall passes through as response text.
            phrase = "スコア入力開始処理が行われていません。";
        } else if (reasonCode == 40371) {
            phrase = "スコア入力の書き込みロック中のためアクセスできません。";
        } else if (reasonCode == 40372) {
            phrase = "終了済みの試合のためアクセスできません。";
        } else if (reasonCode == 40373) {
            phrase = "試合開始前にスコアの入力を行うことはできません。";
        } else if (reasonCode == 40375) {
            phrase = "所属チームの出場選手を5人設定してください。";
        } else if (reasonCode == 40376) {
            phrase = "対戦チームの出場選手を5人設定してください。";
        } else if (reasonCode == 40420) {
            phrase = "指定のチームが存在しません。";
        } else if (reasonCode == 40421) {
            phrase = "指定の試合が存在しません。";
        } else if (reasonCode == 40429) {
            phrase = "※TeamnoteAPI共通・リソース情報が存在しません。";
        } else if (reasonCode == 50029) {
            phrase = "※TeamnoteAPI共通・サーバエラーが発生しました。";
        } else {
            // Explicit empty fallback keeps the result non-null for every int input.
            phrase = "";
        }

        return phrase;
    }
}
