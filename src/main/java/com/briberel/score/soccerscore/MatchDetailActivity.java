/*
 * Shows one match's details and sends the user on to member lists, score entry or match editing.
 * onCreate reads the game id and own team name and abbreviation from the DataHolder singleton,
 * clears both stored lineups and wires the buttons. onResume starts a background load that fetches
 * the match JSON, stores both lineups in DataHolder and, on success, replaces the shared data map
 * and fills the views. The button handlers read that map only when clicked. An int "refresh_flg"
 * in the "match_list_refresh_flg" preferences is set by the back button; onResume reacts to it by
 * restarting this activity.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchDetailActivity extends Activity{

    /**
     * Log tag used when the match JSON cannot be parsed.
     */
    public static final String TAG = MatchDetailActivity.class.getSimpleName();


    /**
     * Copied from DataHolder in onCreate and stored under "game_id" in each successfully loaded
     * map.
     */
    String game_id;

    /**
     * Starts empty and is replaced whole in onPostExecute, never edited in place; until a load
     * succeeds every get returns null, so the click handlers pass null extras.
     */
    HashMap<String, String> data = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_detailmatch);

        // These values are read once per creation; changes made to the holder later are not
        // reflected in the team name and abbreviation views.
        DataHolder holder = DataHolder.getInstance();
        game_id = holder.getGameId();
        String team_name = holder.getTeamName();
        String team_abbr = holder.getTeamAbbr();

        // DataHolder保持しているクラスの初期化
        holder.setLineups(null, false);
        // Both lineups are cleared, false for own team and true for the opponent (the same flags
        // setLineups uses), so the member lists show no lineup from an earlier match until the
        // load stores fresh ones.
        holder.setLineups(null, true);

        //チーム名、チーム略称表示
        TextView tv_team_name = (TextView)findViewById(R.id.team1_name);
        tv_team_name.setText(team_name);

        TextView tv_team_abbr = (TextView)findViewById(R.id.team1_abbr);
        tv_team_abbr.setText(team_abbr);

        //戻るボタンクリック時の動き
        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mode 0 is MODE_PRIVATE, so this is the same preferences file that onResume
                // reads.
                SharedPreferences prefer = getSharedPreferences("match_list_refresh_flg", 0);
                SharedPreferences.Editor editor = prefer.edit();

                // 一覧画面更新を実施
                editor.putInt("refresh_flg", 1);
                // commit writes synchronously, so the flag is already stored when finish returns
                // control to the previous screen.
                editor.commit();

                finish();
            }
        });


        Button btn_member_list = (Button)findViewById(R.id.member_list_myteam);
        btn_member_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MemberListActivity.class);
                // false asks MemberListActivity for the own team's list.
                intent.putExtra("opposition", false);
                startActivity(intent);
            }
        });

        Button btn_member_list_opp = (Button)findViewById(R.id.member_list_opposition);
        btn_member_list_opp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MemberListActivity.class);
                // true selects the opponent; the team name is null if the detail load has not
                // succeeded yet.
                intent.putExtra("opposition", true);
                intent.putExtra("opposition_team_name", data.get("game_opposition"));
                startActivity(intent);
            }
        });


        //ボタンを取得
        Button scoreadd = (Button) findViewById(R.id.socreadd);
        //ボタンを押したときに処理
        scoreadd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), SlideScoreActivity.class);

                //データ送信
                intent.putExtra("straters", data.get("starters"));
                intent.putExtra("ex", data.get("ex"));
                intent.putExtra("pk", data.get("pk"));
                intent.putExtra("opp_team_abbr", data.get("opposition_team_abbr"));
                startActivity(intent);
            }
        });

        // 編集ボタン押下時のイベント
        TextView tv_edit_btn = (TextView) findViewById(R.id.register_edit_btn);
        tv_edit_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String game_name = data.get("game_name");
                String cup_name = data.get("cup_name");
                String game_start_datetime = data.get("game_start_datetime");
                String place_name = data.get("place_name");
                String game_opposition = data.get("game_opposition");
                String opposition_team_abbr = data.get("opposition_team_abbr");
                String starters = data.get("starters");
                String ex = data.get("ex");
                String pk = data.get("pk");

                // Every field of the loaded map except status, ids and team name is forwarded so
                // the register screen can be prefilled. The button is shown only for status "0".
                Intent intent = new Intent(getApplicationContext(), MatchRegisterActivity.class);
                //データ送信
                intent.putExtra("game_name", game_name);
                intent.putExtra("cup_name", cup_name);
                intent.putExtra("game_start_datetime", game_start_datetime);
                intent.putExtra("place_name", place_name);
                intent.putExtra("game_opposition", game_opposition);
                intent.putExtra("opposition_team_abbr", opposition_team_abbr);
                intent.putExtra("starters", starters);
                intent.putExtra("ex", ex);
                intent.putExtra("pk", pk);
                // Sent as the string "1", not as an int extra.
                intent.putExtra("update_status", "1");
                startActivity(intent);
            }
        });

        // Children of both toggle layouts are made unclickable, so the extra-time and PK settings
        // can be shown here but not changed; their state is set later by toggleView.
        LinearLayout toggle_layout = findViewById(R.id.toogle_layout);
        disableClick(toggle_layout);
        LinearLayout toggle_layout_pk =  findViewById(R.id.toogle_layout_pk);
        disableClick(toggle_layout_pk);

    }


    /**
     * Inflates R.menu.my; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    /**
     * No items are handled here; every selection goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The task is an anonymous inner class and so keeps a reference to this activity; that is what
     * the suppressed lint check reports.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadContactsMatchDetail() {
        // Runs one fetch per call: doInBackground parses into loadedData off the UI thread, then
        // onPostExecute publishes it and updates views on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            // ステータス定数定義
            // 終了済み
            private static final String GAME_STATUS_FINISHED = "-1";
            // 未開始
            private static final String GAME_STATUS_PREPARING = "0";
            // 開始済・終了未済
            private static final String GAME_STATUS_STARTED = "1";

            // 画面が読む data は書き換えず、読み込んだものは onPostExecute で差し替える
            HashMap<String, String> loadedData = new HashMap<>();

            // No setup is done before the fetch; the buttons were already hidden by onResume.
            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The application context is passed to the HTTP helper rather than the activity.
                Context context = getApplicationContext();

                String jsonMatchDetail = HttpHelper.getContactsMatchDetail(context);
                // A null response skips parsing and returns false, which leads to the failure
                // toast.
                if(jsonMatchDetail != null){
                    // Stays FALSE if parsing throws, so the catch block can return it.
                    Boolean result = Boolean.FALSE;

                    try {
                        Log.d("@@@JSONResponse!!!!!!!", String.valueOf(jsonMatchDetail));
                        JSONObject jsonObj = new JSONObject(jsonMatchDetail);

                        // getString and getInt throw JSONException when a key is missing, and
                        // getInt also throws on a non-numeric value; either case returns false.
                        String game_name = jsonObj.getString("game_name");
                        String game_status = jsonObj.getString("game_status");
                        String game_start_datetime = jsonObj.getString("game_date");
                        String cup_name = jsonObj.getString("cup_name");
                        String place_name = jsonObj.getString("place_name");
                        String game_opposition = jsonObj.getString("opposition_team_name");
                        String opposition_team_abbr = jsonObj.getString("opposition_team_abbr");
                        String opposition_team_id = jsonObj.getString("opposition_team_id");
                        Integer starters = jsonObj.getInt("starters");
                        Integer ex = jsonObj.getInt("ex");
                        Integer pk = jsonObj.getInt("pk");

                        // 自チーム、相手チームのメンバー登録情報取得
                        JSONArray lineups = jsonObj.getJSONArray("lineups");
                        // Lineups reach DataHolder here, before the rest of the parse finishes; if
                        // "opposition_lineups" is then missing, the own lineup is already stored
                        // even though the result is false.
                        setLineups(lineups, false);

                        JSONArray opposition_lineups = jsonObj.getJSONArray("opposition_lineups");
                        setLineups(opposition_lineups, true);

                        loadedData.put("game_id", game_id);
                        loadedData.put("game_name", game_name);
                        loadedData.put("game_status", game_status);
                        loadedData.put("game_start_datetime", game_start_datetime);
                        loadedData.put("cup_name", cup_name);
                        loadedData.put("place_name", place_name);
                        loadedData.put("game_opposition", game_opposition);
                        loadedData.put("opposition_team_abbr", opposition_team_abbr);
                        loadedData.put("opposition_team_id", opposition_team_id);
                        // Counts are kept as strings, for example 11 becomes "11", and parsed back
                        // in onPostExecute.
                        loadedData.put("starters", String.valueOf(starters));
                        loadedData.put("ex", String.valueOf(ex));
                        loadedData.put("pk", String.valueOf(pk));

                    }catch (JSONException e){
                        Log.e(TAG, "Couldn't get json from server.");
                        e.printStackTrace();
                        return result;
                    }
                    // Reached only after every field parsed and both lineups were stored.
                    result = Boolean.TRUE;
                    return result;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // Publishing the whole map at once means click handlers see either the old map
                    // or a complete new one.
                    data = loadedData;

                    String res_gameopp_name = data.get("game_opposition");
                    String gameopp;
                    // Names longer than 10 characters keep their first 9 characters plus "…". For
                    // example, a 12-character name becomes 9 + 1 = 10 characters. A name of
                    // exactly 10 characters is shown whole.
                    if(res_gameopp_name.length() > 10){
                        String str = res_gameopp_name.substring(0, 9);
                        String strt = str.concat("…");
                        gameopp = strt;
                    }else{
                        gameopp = data.get("game_opposition");
                    }

                    //試合名
                    TextView tvngame_name = (TextView)findViewById(R.id.game_name);
                    tvngame_name.setText(data.get("game_name"));

                    //大会名
                    TextView tvmatch_name = (TextView)findViewById(R.id.match_name);
                    tvmatch_name.setText(data.get("cup_name"));

                    //試合開始時間
                    TextView tvstart_time = (TextView)findViewById(R.id.start_time);
                    tvstart_time.setText(data.get("game_start_datetime"));

                    //試合会場
                    TextView tvplace_name = (TextView)findViewById(R.id.place_name);
                    tvplace_name.setText(data.get("place_name"));

                    //対戦相手チーム名
                    TextView tvteam_name = (TextView)findViewById(R.id.team2_name);
                    tvteam_name.setText(gameopp);

                    //相手チーム略称
                    TextView tvteam_abbr = (TextView)findViewById(R.id.team2_abbr);
                    tvteam_abbr.setText(data.get("opposition_team_abbr"));

                    //延長あり
                    SettingsToggle toggle_ex = (SettingsToggle) findViewById(R.id.toogle_view_ex);
                    // Each round-trip parse cannot fail, because the stored strings came from
                    // getInt.
                    toggle_ex.toggleView(Integer.parseInt(data.get("ex")));

                    //PKあり
                    SettingsToggle toggle_pk = (SettingsToggle) findViewById(R.id.toogle_view_pk);
                    toggle_pk.toggleView(Integer.parseInt(data.get("pk")));

                    //人数
                    TextView tv_players = (TextView) findViewById(R.id.number_of_players);
                    // For example, starters 11 is shown as "11人制".
                    tv_players.setText(Integer.parseInt(data.get("starters")) + "人制");

                    // ■リクエストステータス制御
                    String game_status = data.get("game_status");
                    Button scoreadd = (Button)findViewById(R.id.socreadd);
                    // Any status other than "-1" re-enables score entry, including values that
                    // match none of the constants.
                    if(!GAME_STATUS_FINISHED.equals(game_status)) {
                        scoreadd.setEnabled(true);
                        scoreadd.setVisibility(View.VISIBLE);
                    }

                    // 編集ボタンが未開始状態のときだけ有効
                    TextView tv_edit_btn = (TextView) findViewById(R.id.register_edit_btn);
                    // Only status "0" reveals the edit button; otherwise it stays hidden as
                    // onResume left it.
                    if(GAME_STATUS_PREPARING.equals(game_status)) {
                        tv_edit_btn.setVisibility(View.VISIBLE);
                    }

                } else {
                    // On failure the map is not replaced and the score and edit buttons stay
                    // hidden.
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。",
                            Toast.LENGTH_LONG).show();
                }
            }

            /**
             *　メンバー登録情報セットメソッド
             * @param jsonarray メンバー登録情報のJSONArrayオブジェクト
             * @param opposition 相手チームフラグ、true状態なら相手チームフラグとしてsetLineupsする
             * @throws JSONException
             */
            private void setLineups(JSONArray jsonarray, boolean opposition) throws JSONException {
                // A null array is neither processed nor stored; the holder keeps the null set in
                // onCreate.
                if(jsonarray!=null) {

                    // 1件づつ処理を行う
                    for (int i = 0; i < jsonarray.length(); i++) {

                        // Each element is changed in place, so the array later stored in
                        // DataHolder carries these changes.
                        JSONObject jsonObject = jsonarray.optJSONObject(i);

                        // 姓と名を連結した氏名をセット
                        String last_name = jsonObject.optString("lineup_last_name");
                        String first_name = jsonObject.optString("lineup_first_name");
                        // The parts are joined with no separator, and a missing part is read as an
                        // empty string by optString; for example, "Yamada" and "Taro" give
                        // "YamadaTaro".
                        String name = last_name + first_name;
                        jsonObject.put("lineup_name", name);

                        // 背番号が-1の場合は背番号を表示しないようにjsonObjectから削除
                        int uniform_number = jsonObject.optInt("lineup_uniform_number", -1);
                        if(uniform_number == -1) {
                            jsonObject.remove("lineup_uniform_number");
                        }
                    }

                    // DataHolder保持しているクラスに実データをセット
                    DataHolder holder = DataHolder.getInstance();
                    // Stored under the same flag the caller passed: false for own team, true for
                    // the opponent.
                    holder.setLineups(jsonarray, opposition);

                }
            }
        }.execute();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The reload runs only when the window has no focus at this point. Both buttons are hidden
        // first so they can't be used before the status check in onPostExecute shows them again.
        if (!hasWindowFocus()) {

            //ボタンを取得
            Button scoreadd = (Button) findViewById(R.id.socreadd);
            scoreadd.setEnabled(false); //無効化
            scoreadd.setVisibility(View.INVISIBLE);

            //試合詳細画面表示時は「編集」ボタンを非表示にする。※取得後に表示
            TextView tv_edit_btn = (TextView) findViewById(R.id.register_edit_btn);
            tv_edit_btn.setVisibility(View.INVISIBLE);
            // 試合詳細取得処理
            loadContactsMatchDetail();
        }

        // 更新フラグが立っている場合、一旦画面を閉じた後、再表示することで起動時と同じ状態にする
        SharedPreferences pref = getSharedPreferences("match_list_refresh_flg", MODE_PRIVATE);
        // The key is missing until a back press writes it, so 0 is the default.
        Integer pref_refresh_flg = pref.getInt("refresh_flg", 0);
        if(pref_refresh_flg == 1) {

            // 更新フラグをリセット
            SharedPreferences.Editor editor = pref.edit();
            // The flag is reset before restarting so the new instance's onResume does not see 1
            // and restart again.
            editor.putInt("refresh_flg",0);
            editor.commit();

            //最初のactivity
            Intent intent = getIntent();

            //アプリの画面遷移の時のアニメーションを切る
            overridePendingTransition(0, 0);
            // The activity is restarted with its own launching intent. Turning off animations here
            // and around finish makes the restart look like a refresh rather than a screen change.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            //現在のアクティビティを消す
            finish();

            //アプリの画面遷移の時のアニメーションを切る
            overridePendingTransition(0, 0);

            //アクティビティをはじめから
            startActivity(intent);
        }

    }

    /**
     * Walks the tree depth first and makes every descendant unclickable; the given layout's own
     * clickable state is left unchanged.
     */
    private void disableClick( ViewGroup layout) {
        for ( int i = 0; i < layout.getChildCount(); i++ ) {
            View child = layout.getChildAt( i );
            child.setClickable( false );
            if ( child instanceof ViewGroup ) {
                disableClick(( ViewGroup ) child );
            }
        }
    }

}
