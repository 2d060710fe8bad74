/*
 * Shows the team's matches so one can be picked as a template for a new match. On creation, and
 * again on each search, a background task fetches the list for the team id held in DataHolder and
 * shortens long names for display. It then swaps the new data into match_list and matchList on the
 * UI thread and rebuilds the list adapter. Tapping a row stores that game's id in DataHolder, and
 * a second task fetches its details, saves both lineups into DataHolder and passes the match
 * fields to MatchRegisterActivity with copy_status "1". A static instance lets other screens reach
 * the open activity.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListCopyActivity extends Activity {
    /**
     * Filled by the detail task's background step and read in its onPostExecute; the same map is
     * reused across taps, so each detail load overwrites the same keys.
     */
    HashMap<String, String> data = new HashMap<>();

    /**
     * Written from the list task's background thread and read in its onPostExecute, where a failed
     * load passes it on to the change screen.
     */
    private Integer team_id;
    /**
     * Raw games array behind the rows on screen; row clicks index into it by position, so it must
     * stay in the same order as matchList.
     */
    JSONArray match_list;

    ArrayList<HashMap<String, String>> matchList;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null once this screen has
     * been destroyed.
     */
    static MatchListCopyActivity instance;

    /**
     * Rebuilt on every successful list load, replacing the previous adapter.
     */
    FilterableAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchlist);

        instance = this;

        // Starts empty so the field is not null before the first load finishes; no adapter is
        // attached until then.
        matchList = new ArrayList<HashMap<String, String>>();

        // Empty search text requests the list without a search term; the request runs in the
        // background and returns before the views below are wired.
        loadContactsList("");

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText("試合コピー");
        //チーム選択欄と[+]ボタンを非表示
        View btmlayout1 = this.findViewById(R.id.bottomlayout1);
        Button btnaddmatch = (Button) findViewById(R.id.addmatch);
        btmlayout1.setVisibility(View.GONE);
        btnaddmatch.setVisibility(View.GONE);

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button search_btn = (Button) findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();

                // Each press starts a new task; when several overlap, whichever finishes last
                // decides what the list shows.
                loadContactsList(search_text);


            }
        });
    }

    // 試合一覧を表示する.
    private void loadContactsList(String search_text) {
        // Parsing happens off the UI thread and only onPostExecute touches views and the shared
        // lists, so a failed or malformed response leaves the current list as it was.
        new AsyncTask<Void, Void, Boolean>() {

            // 表示中のリストは書き換えず、読み込んだものは onPostExecute で差し替える
            JSONArray loadedGames;
            ArrayList<HashMap<String, String>> loadedList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                new HttpHandler();
                //試合一覧をAPIから取得
                DataHolder object = DataHolder.getInstance();

                team_id = object.getTeamId();
                String team_name = object.getTeamName();

                Context context = getApplicationContext();


                // A null response makes the task return false, which sends the user to the change
                // screen.
                String jsonStr = HttpHelper.getContactsMatchList(context, team_id, search_text);

                if (jsonStr != null) {
                    try {
                        // The raw response is stored in DataHolder before parsing, so it is kept
                        // even when parsing later fails.
                        object.setMatchList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        loadedGames = jsonObj.getJSONArray("games");
                        loadedList = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < loadedGames.length(); i++) {
                            JSONObject c = loadedGames.getJSONObject(i);

                            // getString throws when a key is absent, so one game missing any of
                            // these fields fails the whole load and sends the user to the change
                            // screen.
                            String game_id = c.getString("game_id");
                            String game_name = c.getString("game_name");
                            String game_start_datetime = c.getString("game_date");
                            String cup_name = c.getString("cup_name");
                            String place_name = c.getString("place_name");
                            String game_opposition = c.getString("opposition_team_name");
                            String chat_db_key = c.getString("chat_room_key");

                            // c.get also throws on a missing game_status, so that key is required
                            // too even though its value is only logged.
                            Log.d("!!!!!!!!!GameSt", String.valueOf(c.get("game_status")));



                            // tmp hash map for single match
                            HashMap<String, String> data = new HashMap<>();

                            String cupname;
                            String res_cup_name;
                            res_cup_name =cup_name;
                            //cup_name更新。全角10文字より大きい場合は9文字に全角...をプラスする
                            if(res_cup_name.length() > 10){
                                cupname = res_cup_name.substring(0, 9).concat("…");
                            }else{
                                cupname = cup_name;
                            }
                            String gamename = game_name;
                            String teamname;
                            String res_team_name;
                            res_team_name =team_name;
                            //team_name更新。全角10文字より大きい場合は9文字に全角...をプラスする
                            if(res_team_name.length() > 10){
                                teamname = res_team_name.substring(0, 9).concat("…");
                            }else{
                                teamname = team_name;
                            }

                            String gameopposition;
                            String res_opp_name;
                            res_opp_name =game_opposition;
                            //game_opp更新。全角10文字より大きい場合は9文字に全角...をプラスする
                            if(res_opp_name.length() > 10){
                                gameopposition = res_opp_name.substring(0, 9).concat("…");
                            }else{
                                gameopposition = game_opposition;
                            }

                            // 検索用キーワードは省略前の名前で作る
                            String keyword = res_cup_name + " " + res_opp_name;

                            // adding each child node to HashMap key => value
                            data.put("team_name", teamname);
                            data.put("game_id", game_id);
                            data.put("game_name", gamename);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cupname);
                            data.put("place_name", place_name);
                            data.put("game_opposition", gameopposition);
                            data.put("chat_db_key", chat_db_key);

                            // Not among the keys NoneCheckBox binds to views; it only travels with
                            // the row, e.g. cup "Spring Cup" and opponent "Eagles" give "Spring
                            // Cup Eagles".
                            data.put("keyword", keyword);

                            // adding match to match list
                            loadedList.add(data);

                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        return false;
                    }

                    return true;
                } else {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // Both lists are replaced together on the UI thread so row positions and
                    // match_list indexes refer to the same games.
                    match_list = loadedGames;
                    matchList = loadedList;
                    View btmlayout1 = findViewById(R.id.bottomlayout1);
                    if (btmlayout1.getVisibility() != View.GONE) {
                    }


                    //試合一覧のListViewにデータ表示させるメソッド
                    ClickShowDetailMode();

                    //キャンセルタップで試合一覧画面へ戻る
                    ImageView cancel_btn_img = (ImageView) findViewById(R.id.cancel);
                    // The listener is reattached on each successful load; it closes this screen
                    // and opens the match list as a new activity.
                    cancel_btn_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            finish();
                            Intent intent = new Intent(getApplicationContext(), MatchListActivity.class);
                            startActivity(intent);
                        }
                    });

                } else {
                    //取得に失敗した場合は試合変更画面へ遷移
                    Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                    // team_id here is whatever the background step read from DataHolder.
                    intent.putExtra("team_id", team_id);
                    startActivity(intent);
                    finish();
                }

            }

        }.execute();
    }

    /**
     * Builds a fresh adapter from the current matchList, attaches it and sets the row click
     * handler, so it must run after matchList has been replaced.
     */
    private void ClickShowDetailMode() {
        NoneCheckBox();

        final ListView lv = (ListView) findViewById(R.id.match_list_itemlist);

        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択した試合の詳細を取得してコピー画面へ
                JSONObject json_data;
                try {
                    // The position is used directly as an index into match_list, relying on the
                    // rows keeping the array's order. If reading the row throws, the exception is
                    // swallowed, the stored game id stays unchanged and the detail load still
                    // runs.
                    json_data = match_list.getJSONObject(position);
                    DataHolder object = DataHolder.getInstance();
                    object.setGameId(json_data.getString("game_id"));
                } catch (final JSONException e) {

                }
                // Runs after the game id has been stored, so the id is already in DataHolder when
                // the detail request is made.
                loadContactsMatchDetail();

            }
        });


    }

    /**
     * The adapter gets its own copy of matchList, so later replacing the field does not change
     * rows already on screen. The five keys map in order onto the five row views; keys such as
     * game_id and keyword are carried but not shown.
     */
    private void NoneCheckBox() {
        mAdapter = new FilterableAdapter(this,
                new ArrayList<>(matchList),   //リストビューに表示させる配列
                R.layout.match_list_item,         //リストビューの項目レイアウト
                new String[]{"game_start_datetime", "cup_name", "game_name", "team_name", "game_opposition"},    //表示データのキーの配列
                new int[]{R.id.game_start_datetime, R.id.cup_name, R.id.game_name, R.id.myteam_name, R.id.game_opp})
//配列をバインド先コンポーネントに対応づける配列
        {


        };

    }

    /**
     * Fetches the selected game's details, stores both lineups in DataHolder and fills data in the
     * background, then opens the register screen on success or shows a toast on failure.
     */
    private void loadContactsMatchDetail() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            private static final String GAME_STATUS_STARTED = "1";
            private static final String GAME_STATUS_FINISHED = "-1";
            private static final String GAME_STATUS_PREPARING = "0";

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                // Only the context is passed; no argument from this class goes into the request.
                String jsonMatchDetail = HttpHelper.getContactsMatchDetailCopy(context);
                if(jsonMatchDetail != null){
                    try{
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
                        // getInt throws unless these are numbers or numeric strings, which fails
                        // the load; they are later stored as text, e.g. 11 becomes "11".
                        Integer starters = jsonObj.getInt("starters");
                        Integer ex = jsonObj.getInt("ex");
                        Integer pk = jsonObj.getInt("pk");

                        JSONArray lineups = jsonObj.getJSONArray("lineups");
                        // The own lineup is stored first with opposition false, then the opposing
                        // lineup with true; a missing lineups or opposition_lineups key throws and
                        // ends the task with false.
                        setLineups(lineups, false);
                        JSONArray opposition_lineups = jsonObj.getJSONArray("opposition_lineups");
                        setLineups(opposition_lineups, true);

                        DataHolder gameid_holder = DataHolder.getInstance();
                        // The id comes from DataHolder, where the row click set it, not from the
                        // response.
                        String game_id = gameid_holder.getGameId();

                        data.put("game_id", game_id);
                        data.put("game_name", game_name);
                        data.put("game_status", game_status);
                        data.put("game_start_datetime", game_start_datetime);
                        data.put("cup_name", cup_name);
                        data.put("place_name", place_name);
                        data.put("game_opposition", game_opposition);
                        data.put("opposition_team_abbr", opposition_team_abbr);
                        data.put("opposition_team_id", opposition_team_id);
                        data.put("starters", String.valueOf(starters));
                        data.put("ex", String.valueOf(ex));
                        data.put("pk", String.valueOf(pk));


                        JSONArray lineups_temporary = jsonObj.getJSONArray("lineups");
                        for (int i = 0; i < lineups_temporary.length(); i++) {


                            JSONObject itemArr = (JSONObject) lineups_temporary.get(i);


                            //苗字と名前をくっつける
                            String last_name = itemArr.getString("lineup_last_name");
                            String first_name = itemArr.getString("lineup_first_name");
                            // Example: last name "A" and first name "B" give lineup_name "AB",
                            // with no separator.
                            itemArr.put("lineup_name", last_name + first_name);

                            // Writes the updated object back at the same index before the array is
                            // stored as the temporary own lineup.
                            lineups_temporary.put(i, itemArr);

                        }

                        DataHolder holder_lineups_temp = DataHolder.getInstance();
                        holder_lineups_temp.setLineupsTemporary(lineups_temporary,false);


                        JSONArray opposition_lineups_temporary = jsonObj.getJSONArray("opposition_lineups");

                        // The name-joining loop above is not applied to this array before it is
                        // stored.
                        holder_lineups_temp.setLineupsTemporary(opposition_lineups_temporary,true);


                    }catch(final JSONException e){
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result){
                    // These values were written into the shared data map by doInBackground just
                    // before this runs.
                    String game_name = data.get("game_name");
                    String cup_name = data.get("cup_name");
                    String game_start_datetime = data.get("game_start_datetime");
                    String place_name = data.get("place_name");
                    String game_opposition = data.get("game_opposition");
                    String opposition_team_abbr = data.get("opposition_team_abbr");
                    String basketball_game_3pt = data.get("basketball_game_3pt");
                    String starters = data.get("starters");
                    String ex = data.get("ex");
                    String pk = data.get("pk");



                        Intent intent = new Intent(getApplicationContext(), MatchRegisterActivity.class);
                            intent.putExtra("game_name", game_name);
                            intent.putExtra("cup_name", cup_name);
                            intent.putExtra("game_start_datetime", game_start_datetime);
                            intent.putExtra("place_name", place_name);
                            intent.putExtra("game_opposition", game_opposition);
                            intent.putExtra("opposition_team_abbr",opposition_team_abbr);
                            intent.putExtra("basketball_game_3pt", basketball_game_3pt);
                            intent.putExtra("starters",starters);
                            intent.putExtra("ex",ex);
                            intent.putExtra("pk", pk);
                        // Marks the launch as a copy with the fixed value "1".
                        intent.putExtra("copy_status", "1");

                        // This screen is not finished here, so it stays on the back stack behind
                        // the register screen.
                        startActivity(intent);




                }else{
                    // Any failure, network or parse, lands here and leaves the user on the list to
                    // try again.
                    Toast.makeText(getApplicationContext(),"情報取得に失敗しました。回線状態をご確認ください。",
                            Toast.LENGTH_LONG).show();

                }

            }

            // Joins each player's last and first name into lineup_name, and drops
            // lineup_uniform_number when it is -1, missing or not numeric, since optInt then falls
            // back to -1; e.g. 7 is kept and -1 is removed. The array is changed in place and then
            // stored in DataHolder, while a null array returns early without storing anything.
            private void setLineups(JSONArray array, boolean opposition) throws JSONException {
                if (array == null) return;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    String last = object.optString("lineup_last_name");
                    String first = object.optString("lineup_first_name");
                    String name = last + first;
                    object.put("lineup_name", name);
                    int number = object.optInt("lineup_uniform_number", -1);
                    if (number == -1) {
                        object.remove("lineup_uniform_number");
                    }
                }

                DataHolder holder = DataHolder.getInstance();
                holder.setLineups(array,opposition);
            }
        }.execute();
    }



    // back key仕様：画面を閉じる
    @Override
    public void onBackPressed() {
        finish();
    }

    //子からインスタンスを返す
    public static MatchListCopyActivity getInstance(){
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
