/*
 * Lists the games of the team whose id DataHolder holds, lets the user filter them by search text,
 * and copies a tapped game into the match registration screen. loadContactsScoreList fetches and
 * parses the games on a background thread. On success it swaps them in on the UI thread and calls
 * MatchCopy, which builds the adapter through NoneCheckBox and wires row taps. A tap stores the
 * game id in DataHolder, then loadContactsMatchDetail fetches the detail, hands both lineups to
 * DataHolder, fills the shared data map, and starts MatchRegisterActivity with copy flags.
 * score_list and scoreList must stay parallel, because a tapped row position indexes the JSON
 * array.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreListCopyActivity extends Activity {

    private String TAG = ScoreListActivity.class.getSimpleName();
    private static final int REQUEST_CODE_SCORE_CHECK = 12;

    /**
     * Raw games array from the last successful load; row positions from the list index into it, so
     * it must always be replaced together with scoreList.
     */
    JSONArray score_list;
    /**
     * One map per game, in the same order as score_list, holding the display-ready strings that
     * the adapter binds by key.
     */
    ArrayList<HashMap<String, String>> scoreList;
    ArrayList<HashMap<String, String>> matchList;
    /**
     * Scratch fields reset for every parsed game; each stays null when that game has no PK score,
     * and the adapter reads that null as no shootout.
     */
    private String team_pk_score;
    private String opposition_team_pk_score;
    /**
     * Rebuilt by NoneCheckBox after every successful load, so it always wraps the scoreList
     * assigned just before.
     */
    SimpleAdapter mAdapter;

    private boolean copy_status = false;
    private boolean delete_stauts = false;

    /**
     * Set in onCreate and cleared in onDestroy; getInstance hands it out, so callers must expect
     * null.
     */
    static ScoreListCopyActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title request above must come before setContentView, because Android throws when
        // a window feature is requested after content is set.
        setContentView(R.layout.activity_scorelist);

        instance = this;

        scoreList = new ArrayList<>();

        final ListView score_list = (ListView)findViewById(R.id.score_list_itemlist);

        // The first load uses an empty search text; results arrive asynchronously, so the list
        // stays empty until the task posts.
        loadContactsScoreList("");

        /**
         * ヘッダー - コントロール
         */
        final ImageView cancel = (ImageView) findViewById(R.id.cancel);
        final ImageView delete = (ImageView) findViewById(R.id.delete);

        // Both header icons start hidden on this copy screen.
        cancel.setVisibility(View.INVISIBLE);
        delete.setVisibility(View.INVISIBLE);

        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText("試合コピー");

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button search_btn = (Button) findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so each search uses the current text and
                // replaces the list only if that fetch succeeds.
                EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();

                loadContactsScoreList(search_text);
            }
        });

    }

    /**
     * Fetches the games for DataHolder's team id filtered by search_text, parses each into a row
     * map off the UI thread, and on success swaps the lists and rebuilds the list view; on failure
     * the old list stays and a toast is shown.
     */
    private void loadContactsScoreList(final String search_text) {
        new AsyncTask<Void, Void, Boolean>() {

            // 表示中のリストは書き換えず、読み込んだものは onPostExecute で差し替える
            JSONArray loadedGames;
            ArrayList<HashMap<String, String>> loadedList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // The team name comes from DataHolder, not from the response, so every row shows
                // the same own-team name.
                DataHolder holder = DataHolder.getInstance();
                int team_id = holder.getTeamId();
                String team_name = holder.getTeamName();

                Context context = getApplicationContext();
                // A null response is treated like a network failure and makes the task return
                // false.
                String jsonStr = HttpHelper.getContactsScoreList(
                        context,
                        team_id,
                        search_text
                );

                if (jsonStr != null) {
                    try {
                        // The raw response is stored before parsing, so DataHolder keeps it even
                        // when a later key is missing and parsing fails.
                        holder.setScoreList(jsonStr);

                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Getting JSON Array node
                        loadedGames = jsonObj.getJSONArray("games");
                        // looping through All Games
                        loadedList = new ArrayList<HashMap<String, String>>();
                        // A missing required key makes getString throw JSONException, which
                        // abandons the whole list rather than skipping one game.
                        for (int i = 0; i < loadedGames.length(); i++) {
                            JSONObject c = loadedGames.getJSONObject(i);

                            String game_id = c.getString("game_id");
                            String game_name = c.getString("game_name");
                            String game_start_datetime = c.getString("game_date");
                            String cup_name = c.getString("cup_name");
                            String place_name = c.getString("place_name");
                            String game_opposition = c.getString("opposition_team_name");
                            String chat_db_key = c.getString("chat_room_key");
                            String score_count = c.getString("team_score");
                            String opposition_score_count = c.getString("opposition_team_score");

                            // PKスコアは任意
                            team_pk_score = null;
                            opposition_team_pk_score = null;
                            // has() guards the optional keys; a game without them keeps null in
                            // both fields, and that null is still put into the map.
                            if (c.has("team_pk_score")) {
                                team_pk_score = c.getString("team_pk_score");
                            }
                            if (c.has("opposition_team_pk_score")) {
                                opposition_team_pk_score = c.getString("opposition_team_pk_score");
                            }

                            HashMap<String, String> data = new HashMap<>();

                            // ここで文字数指定
                            String cupname;
                            String res_cup_name = cup_name;
                            // Names longer than 10 characters are cut to their first 9 plus an
                            // ellipsis, so the 12-character ABCDEFGHIJKL becomes ABCDEFGHI…, 10
                            // characters in all; a name of exactly 10 is kept whole.
                            if (res_cup_name.length() > 10) {
                                String ss = res_cup_name.substring(0, 9);
                                cupname = ss.concat("…");
                            } else {
                                cupname = cup_name;
                            }
                            String gamename = game_name;
                            String teamname;
                            // The same 10-character rule applies to the own team name and, below,
                            // to the opponent name.
                            String res_team_name = team_name;
                            if (res_team_name.length() > 10) {
                                String ss = res_team_name.substring(0, 9);
                                teamname = ss.concat("…");
                            } else {
                                teamname = team_name;
                            }
                            String gameopposition;
                            String res_opp_name = game_opposition;
                            if (res_opp_name.length() > 10) {
                                String ss = res_opp_name.substring(0, 9);
                                gameopposition = ss.concat("…");
                            } else {
                                gameopposition = game_opposition;
                            }
                            // The keyword joins the untruncated cup and opponent names with a
                            // single space.
                            String keyword = res_cup_name + " " + res_opp_name;

                            data.put("team_name", teamname);
                            data.put("game_id", game_id);
                            data.put("game_name", gamename);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cupname);
                            data.put("place_name", place_name);
                            data.put("game_opposition", gameopposition);
                            data.put("chat_db_key", chat_db_key);
                            data.put("score_count", score_count);
                            data.put("opposition_score_count", opposition_score_count);

                            data.put("team_pk_score", team_pk_score);
                            data.put("opposition_team_pk_score", opposition_team_pk_score);
                            data.put("keyword", keyword);

                            loadedList.add(data);
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "Couldn't get json from server.");
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Both fields are assigned here on the UI thread and together, so the adapter
                // never sees a half-filled list and positions stay aligned with the JSON array.
                if (result) {
                    score_list = loadedGames;
                    scoreList = loadedList;

                    View bottom = findViewById(R.id.bottomlayout1);
                    if (bottom.getVisibility() != View.GONE) {
                    }

                    // MatchCopy builds a new adapter over the just-assigned scoreList, so it must
                    // run after the two assignments.
                    MatchCopy();


                    ImageView cancel = (ImageView) findViewById(R.id.cancel);

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //スコアリスト場面に再誘導する。　コピーのキャンセルボタン処理
                            finish();
                            // Finishing and then starting ScoreListActivity puts a new list screen
                            // on top rather than just returning to the screen below.
                            Intent intent = new Intent(getApplicationContext(), ScoreListActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    // 失敗時
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }


        }.execute();
    }

    /**
     * Hides the bottom layout, rebuilds the adapter and makes a row tap start copying that game.
     */
    private void MatchCopy() {

        //下のLayoutを非表示にする
        findViewById(R.id.bottomlayout1).setVisibility(View.GONE);

        NoneCheckBox();

        final ListView lv = (ListView) findViewById(R.id.score_list_itemlist);

        lv.setAdapter(mAdapter);

        // 選択アイテムの取得
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // コピー元の試合の情報を取得
                try {
                    // position indexes score_list directly, which works only because score_list
                    // and scoreList hold the same games in the same order.
                    JSONObject json_data = score_list.getJSONObject(position);

                    DataHolder holder = DataHolder.getInstance();
                    // The id must be in DataHolder before the detail load starts, because that
                    // task reads it back with getGameId when it fills data.
                    holder.setGameId(json_data.getString("game_id"));
                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }

                // Runs even when the id could not be read, in which case DataHolder still holds
                // whatever game id it had before.
                loadContactsMatchDetail();
            }

        });

    }

    /**
     * Creates mAdapter, which binds eight row keys to view ids by their matching positions in the
     * two arrays, and overrides getView to toggle the PK block and colour the scores.
     */
    private void NoneCheckBox() {
        mAdapter = new SimpleAdapter(
                this,
                scoreList,
                R.layout.score_list_item,
                new String[]{"game_start_datetime", "game_name", "team_name", "score_count", "opposition_score_count", "game_opposition", "team_pk_score", "opposition_team_pk_score"},
                new int[]{R.id.game_start_datetime, R.id.game_name, R.id.place1, R.id.point1, R.id.point2, R.id.place2, R.id.team_pk_score, R.id.opposition_team_pk_score}
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Reads the same scoreList the adapter was built over, since the field is assigned
                // before NoneCheckBox runs.
                HashMap<String, String> data = scoreList.get(position);

                String check_pk = data.get("team_pk_score");
                String check_opp_pk = data.get("opposition_team_pk_score");
                // The PK block is shown only when both PK scores are present; if either is
                // missing, the row shows the plain score bar.
                if (check_pk != null && check_opp_pk != null) {

                    TextView scorebar = (TextView) view.findViewById(R.id.scorebar);

                    LinearLayout pk_score = (LinearLayout) view.findViewById(R.id.pk_score);
                    // Both branches set both visibilities because rows are recycled through
                    // convertView, and a reused row would otherwise keep the previous game's
                    // layout.
                    pk_score.setVisibility(View.VISIBLE);
                    scorebar.setVisibility(View.GONE);
                    // 色分け
                    TextView tv_mypkcount = (TextView) view.findViewById(R.id.team_pk_score);
                    TextView tv_opppkcount = (TextView) view.findViewById(R.id.opposition_team_pk_score);

                    // PK values must be integer strings; Integer.valueOf throws
                    // NumberFormatException otherwise.
                    Integer pk_count = Integer.valueOf(check_pk);
                    Integer opp_pk_count = Integer.valueOf(check_opp_pk);
                    // Winner red, loser blue: PK 5 to 4 paints the own count red and the
                    // opponent's blue, 3 to 5 the reverse, and 4 to 4 paints both black.
                    if (pk_count > opp_pk_count) {
                        // 赤>青
                        tv_mypkcount.setTextColor(Color.parseColor("#f52035"));
                        tv_opppkcount.setTextColor(Color.parseColor("#0f59ed"));
                    } else if (opp_pk_count > pk_count) {
                        tv_mypkcount.setTextColor(Color.parseColor("#0f59ed"));
                        tv_opppkcount.setTextColor(Color.parseColor("#f52035"));
                    } else {
                        // 無(引き分け)は黒。
                        tv_mypkcount.setTextColor(Color.parseColor("#000000"));
                        tv_opppkcount.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    TextView scorebar = (TextView) view.findViewById(R.id.scorebar);

                    LinearLayout pk_score = (LinearLayout) view.findViewById(R.id.pk_score);
                    pk_score.setVisibility(View.GONE);
                    scorebar.setVisibility(View.VISIBLE);
                }

                // Regular scores are coloured the same way: 2 to 0 gives own red and opponent
                // blue, 1 to 3 the reverse, 1 to 1 both black; non-numeric scores throw here too.
                Integer score_count = Integer.valueOf(data.get("score_count"));
                Integer opposition_score_count = Integer.valueOf(data.get("opposition_score_count"));

                // 色分け
                TextView tv_myteamcount = (TextView) view.findViewById(R.id.point1);
                TextView tv_oppteamcount = (TextView) view.findViewById(R.id.point2);

                if (score_count > opposition_score_count) {
                    // 赤>青
                    tv_myteamcount.setTextColor(Color.parseColor("#f52035"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#0f59ed"));
                } else if (opposition_score_count > score_count) {
                    tv_myteamcount.setTextColor(Color.parseColor("#0f59ed"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#f52035"));
                } else {
                    // 無(引き分け)は黒。
                    tv_myteamcount.setTextColor(Color.parseColor("#000000"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#000000"));
                }

                return view;
            }
        };
    }

    /**
     * Shared by the detail task's background and UI steps; each load overwrites the same keys, so
     * the map holds the most recently fetched detail.
     */
    HashMap<String, String> data = new HashMap<>();

    /**
     * Fetches the selected game's detail, stores both lineups and their temporary copies in
     * DataHolder, fills data, and on success opens MatchRegisterActivity prefilled as a copy; on
     * failure it shows a toast.
     */
    private void loadContactsMatchDetail() {

        new AsyncTask<Void, Void, Boolean>() {
            private static final String GAME_STATUS_FINISHED = "-1";
            private static final String GAME_STATUS_PREPARING = "0";
            private static final String GAME_STATUS_STARTED = "1";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                Context context = getApplicationContext();
                // No game id is passed to this request; the row click has already put the chosen
                // id in DataHolder by this point.
                String jsonMatchDetail = HttpHelper.getContactsMatchDetailCopy(context);


                if (jsonMatchDetail != null) {
                    try {

                        Log.d("@@@JSONResponse", String.valueOf(jsonMatchDetail));

                        JSONObject jsonObj = new JSONObject(jsonMatchDetail);

                        String game_name = jsonObj.getString("game_name");
                        String game_status = jsonObj.getString("game_status");
                        String game_start_datetime = jsonObj.getString("game_date");
                        String cup_name = jsonObj.getString("cup_name");
                        String place_name = jsonObj.getString("place_name");
                        String game_opposition = jsonObj.getString("opposition_team_name");
                        String opposition_team_abbr = jsonObj.getString("opposition_team_abbr");
                        String opposition_team_id = jsonObj.getString("opposition_team_id");
                        // getInt throws JSONException when starters, ex or pk is missing or not
                        // numeric, which fails the whole load.
                        Integer starters = jsonObj.getInt("starters");
                        Integer ex = jsonObj.getInt("ex");
                        Integer pk = jsonObj.getInt("pk");

                        JSONArray lineups = jsonObj.getJSONArray("lineups");
                        // Own and opposition lineups go to DataHolder with the opposition flag
                        // false and true, after each entry gains a combined name.
                        setLineups(lineups, false);
                        JSONArray opposition_lineups = jsonObj.getJSONArray("opposition_lineups");
                        setLineups(opposition_lineups, true);

                        // The game id comes from DataHolder, set by the row click, not from the
                        // response.
                        String game_id = DataHolder.getInstance().getGameId();   // 読込は試合IDで
                        data.put("game_id", game_id);
                        data.put("game_name", game_name);
                        data.put("game_status", game_status);
                        data.put("game_start_datetime", game_start_datetime);
                        data.put("cup_name", cup_name);
                        data.put("place_name", place_name);
                        data.put("game_opposition", game_opposition);
                        data.put("opposition_team_abbr", opposition_team_abbr);
                        data.put("opposition_team_id", opposition_team_id);
                        // The counts are turned into strings because data holds only strings and
                        // the extras later read them from there.
                        data.put("starters", String.valueOf(starters));
                        data.put("ex", String.valueOf(ex));
                        data.put("pk", String.valueOf(pk));

                        // 選手一覧（一時保存用）
                        JSONArray lineups_temporary = jsonObj.getJSONArray("lineups");
                        // Each own-team entry gets lineup_name as last name then first name with
                        // no separator, so parts A and B give AB; unlike setLineups, getString
                        // throws here if either part is missing.
                        for( int i = 0; i < lineups_temporary.length(); i++ )
                        {
                            JSONObject itemArr = (JSONObject) lineups_temporary.get(i);
                            String last_name = itemArr.getString("lineup_last_name");
                            String first_name = itemArr.getString("lineup_first_name");
                            itemArr.put("lineup_name", last_name + first_name);
                            lineups_temporary.put(i, itemArr);
                        }
                        DataHolder holder_lineups_temp = DataHolder.getInstance();
                        holder_lineups_temp.setLineupsTemporary(lineups_temporary, false);

                        JSONArray opposition_lineups_temporary = jsonObj.getJSONArray("opposition_lineups");
                        // The opposition temporary lineup is stored without this loop's name step.
                        holder_lineups_temp.setLineupsTemporary(opposition_lineups_temporary, true);

                    } catch (final JSONException e) {
                        Log.e(TAG, "Couldn't get json from server.");
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {

                    String game_name = data.get("game_name");
                    String cup_name = data.get("cup_name");
                    String game_start_datetime = data.get("game_start_datetime");
                    String place_name = data.get("place_name");
                    String game_opposition = data.get("game_opposition");
                    String opposition_team_abbr = data.get("opposition_team_abbr");
                    String starters = data.get("starters");
                    String ex = data.get("ex");
                    String pk = data.get("pk");

                    //試合登録画面へ遷移
                    Intent intent = new Intent(getApplicationContext(), MatchRegisterActivity.class);

                    intent.putExtra("game_name", game_name);
                    intent.putExtra("cup_name", cup_name);
                    intent.putExtra("game_start_datetime", game_start_datetime);
                    intent.putExtra("place_name", place_name);
                    intent.putExtra("game_opposition", game_opposition);
                    intent.putExtra("opposition_team_abbr", opposition_team_abbr);
                    intent.putExtra("starters", starters);
                    intent.putExtra("ex", ex);
                    intent.putExtra("pk", pk);
                    // コピー状態判別
                    intent.putExtra("copy_status", "1");

                    // A second flag set to 1 beside copy_status; game_id and opposition_team_id
                    // stay in data and are not passed as extras.
                    intent.putExtra("score_list_status", "1");

                    startActivity(intent);

                } else {
                    // 失敗時
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }

            // 選手一覧 DataHolderに取り込みさせるメソッド
            private void setLineups(JSONArray array, boolean opposition) throws JSONException {

                if (array == null) { return; }

                // Entries are changed in place, and the same array object is what DataHolder
                // receives; optString lets a missing name part add nothing instead of throwing.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);

                    String strLineupLastName = obj.optString("lineup_last_name");
                    String strLineupFirstName = obj.optString("lineup_first_name");
                    String name = strLineupLastName + strLineupFirstName;

                    obj.put("lineup_name", name);

                    // optInt falls back to -1 when the key is absent or not a number; a -1,
                    // whether defaulted or sent, removes the key so the entry carries no uniform
                    // number.
                    int uniform_number = obj.optInt("lineup_uniform_number", -1);
                    if (uniform_number == -1)
                        obj.remove("lineup_uniform_number");
                }

                // DataHolderにセット
                DataHolder holder = DataHolder.getInstance();
                holder.setLineups(array, opposition);
            }

        }.execute();
    }

    /**
     * 画面端末のBackKeyで発火。
     */
    @Override
    public void onBackPressed() {

        // Back only closes this screen, without opening a new list screen as the cancel handler
        // does.
        finish();
    }

    public static ScoreListCopyActivity getInstance() {

        // Returns null before any instance was created and after the current one is destroyed.
        return instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 閉じた画面を静的フィールドに残さない
        if (instance == this) {
            instance = null;
        }
    }

}
