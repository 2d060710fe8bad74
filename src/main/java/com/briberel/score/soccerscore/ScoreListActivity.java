/*
 * Lists the team's games with their scores, loaded in the background through
 * HttpHelper.getContactsScoreList and optionally filtered by the search box text.
 * loadContactsScoreList parses the "games" array into one map per game and shortens long names. On
 * success it swaps the new list into scoreList and rebuilds the adapter through
 * ClickShowDetailMode and NoneCheckBox. Tapping a row opens ScoreCheckActivity for a result, and
 * its return reloads the list with the current search text. A popup menu opens the copy or delete
 * screens only when the last load found games, and the static instance exposes the live screen
 * through getInstance.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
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

public class ScoreListActivity extends Activity {
    /** Debug */
    private String TAG = ScoreListActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this screen, so
     * destroying an older screen does not erase a newer one's reference.
     */
    static ScoreListActivity instance;
    /**
     * onActivityResult reloads the list only for this request code.
     */
    private static final int REQUEST_CODE_SCORE_CHECK = 12;
    private boolean copy_status = false;
    HashMap<String, String> data = new HashMap<String, String>();
    private boolean delete_stauts = false;
    private int team_id;
    /**
     * Written for each game in the parsing loop and reset to null first, so a game without a PK
     * value does not inherit the previous game's value.
     */
    private String team_pk_score;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scorelist);
        // Published before the first load so getInstance works while the screen is alive.
        instance = this;
        matchList = new ArrayList<HashMap<String, String>>();
        // Starts empty and is replaced only by a successful load, so a failed first load leaves an
        // empty list.
        scoreList = new ArrayList<HashMap<String, String>>();


        ListView view1 = (ListView) findViewById(R.id.score_list_itemlist);
        // The first load uses empty search text, the same value onRestart passes.
        loadContactsScoreList("");

        ImageView cancel = (ImageView)findViewById(R.id.cancel);
        ImageView delete = (ImageView)findViewById(R.id.delete);
        // The cancel and delete icons start hidden.
        cancel.setVisibility(View.INVISIBLE);
        delete.setVisibility(View.INVISIBLE);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText("スコアリスト");

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 検索ボタンをクリックした時
        Button search_btn = (Button) findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is read at click time, and its result replaces the list only when the
                // background task succeeds.
                EditText ed_search = (EditText)findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                loadContactsScoreList(search_text);
            }
        });

        final TextView menu = (TextView)findViewById(R.id.menu);
        // The arrow shows "up" while the popup is closed; opening it shows "down", and onDismiss
        // restores "up".
        menu.setBackgroundResource(R.drawable.up);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menu.getBackground().equals(R.drawable.up)){
                    menu.setBackgroundResource(R.drawable.down);
                }else {
                    menu.setBackgroundResource(R.drawable.down);
                }
                PopupMenu popup = new PopupMenu(ScoreListActivity.this , menu);
                popup.getMenuInflater().inflate(R.menu.menu_example, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.match_copy:
                                // score_list holds the games array from the last parse and is null
                                // until a load has parsed. Opening the menu before that, or after
                                // a load with no games, shows the "no games to copy" dialog
                                // instead of the copy screen.
                                if (score_list == null || score_list.length()==0){
                                    TextView menu = (TextView)findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ScoreListActivity.this);
                                    AlertDialog dialog = builder.setMessage("コピーする試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })

                                            .show();
                                    // Returning true here marks the item as handled without
                                    // opening the copy screen.
                                    return true;
                                }else {
                                    //クリックした時
                                    Intent intent = new Intent(getApplicationContext(), ScoreListCopyActivity.class);
                                    // The copy screen starts without extras.
                                    startActivity(intent);
                                }
                                // Without this break the copy case would fall through and also
                                // open the delete screen.
                                break;
                            case R.id.match_delete:
                                // Uses the same null-or-empty rule as copy, with its own message.
                                if (score_list == null || score_list.length()==0) {
                                    TextView menu = (TextView)findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(ScoreListActivity.this);
                                    AlertDialog dialog = builder.setMessage("削除する試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })

                                            .show();
                                    return true;
                                }else {
                                    Intent intent = new Intent(getApplicationContext(), ScoreListDeleteActivity.class);
                                    startActivity(intent);
                                }

                        }
                        // Every menu item is reported as handled.
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

                    @Override
                    public void onDismiss(PopupMenu menuitem) {
                        menu.setBackgroundResource(R.drawable.up);
                    }
                });
                popup.show();
            }
        });

    }


    //--- リクエストコード ---//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from the score screen, including the back
        // button, refreshes the list with the text still in the search box.
        if (requestCode == REQUEST_CODE_SCORE_CHECK) {
            EditText ed_search = (EditText)findViewById(R.id.ed_search);
            String search_text = ed_search.getText().toString();
            if (search_text !=null) {
                loadContactsScoreList(search_text);
            }else {
                loadContactsScoreList("");
            }
        }

    }

    ArrayList<HashMap<String, String>> matchList;
    JSONArray match_list;
    private String opposition_team_pk_score;
    ArrayList<HashMap<String, String>> scoreList;
    /**
     * Parsed on the worker thread in doInBackground and later read on the UI thread in
     * onPostExecute and the menu handlers.
     */
    JSONArray score_list;

    /**
     * Starts a new AsyncTask on each call; search_text goes unchanged to HttpHelper, and only the
     * UI is touched in onPostExecute.
     */
    private void loadContactsScoreList(final String search_text) {

        new AsyncTask<Void, Void, Boolean>() {

            // 表示中のリストは書き換えず、読み込んだリストは onPostExecute で差し替える
            ArrayList<HashMap<String, String>> loadedList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();


            }

            @Override
            protected Boolean doInBackground(Void... arg0) {

                // The team id and name come from the shared DataHolder singleton.
                DataHolder dataHolder = DataHolder.getInstance();

                int team_id = dataHolder.getTeamId();
                String team_name = dataHolder.getTeamName();

                Context context = getApplicationContext();
                // A null response makes doInBackground return false, which shows the failure
                // toast.
                String jsonStr = HttpHelper.getContactsScoreList(context,team_id,search_text);
                if (jsonStr != null) {
                    try {
                        //球蹴ナビ情報取得
                        dataHolder.setScoreList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // A missing or non-array "games" key throws JSONException, so the load
                        // counts as failed.
                        score_list = jsonObj.getJSONArray("games");
                        loadedList = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < score_list.length(); i++) {
                            JSONObject c = score_list.getJSONObject(i);

                            // getString throws if any of these keys is missing, so one incomplete
                            // game fails the whole load. The PK keys are optional and checked with
                            // has.
                            String game_id = c.getString("game_id");
                            String game_name = c.getString("game_name");
                            String game_start_datetime = c.getString("game_date");
                            String cup_name = c.getString("cup_name");
                            String place_name = c.getString("place_name");
                            String game_opposition = c.getString("opposition_team_name");
                            String chat_db_key = c.getString("chat_room_key");
                            String score_count = c.getString("team_score");
                            String opposition_score_count = c.getString("opposition_team_score");

                            team_pk_score = null;
                            opposition_team_pk_score = null;

                            if (c.has("team_pk_score")){
                                team_pk_score= c.getString("team_pk_score");
                            }
                            if (c.has("opposition_team_pk_score")){
                                opposition_team_pk_score= c.getString("opposition_team_pk_score");
                            }

                            // tmp hash map for single match
                            HashMap<String, String> data = new HashMap<String, String>();

                            String res_cup_name = cup_name;

                            // Names longer than 10 characters keep their first 9 plus an ellipsis.
                            // For example, "ABCDEFGHIJK" (11) becomes "ABCDEFGHI…" (10). A name of
                            // exactly 10 characters is kept whole.
                            if (res_cup_name.length() >10) {
                                String str = res_cup_name.substring(0,9);
                                cup_name = str.concat("…");;
                            }

                            // team_name is declared outside the loop, so the first game shortens
                            // it. At 10 characters it is left as is for later games.
                            if (team_name.length()> 10) {
                                String str = team_name.substring(0,9);
                                team_name = str.concat("…");;
                            }

                            String res_opp_name = game_opposition;

                            if (res_opp_name.length()>10) {
                                String str = res_opp_name.substring(0,9);
                                game_opposition = str.concat("…");;
                            }

                            String res_team_name = team_name;
                            // The keyword is built from the uncut cup and opponent names joined by
                            // a space, not from the shortened display names.
                            String keyword = res_cup_name + " " + res_opp_name;
                            // adding each child node to HashMap key => value
                            data.put("team_name",team_name);
                            data.put("game_id", game_id);
                            data.put("game_name", game_name);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cup_name);
                            data.put("place_name", place_name);
                            data.put("game_opposition", game_opposition);
                            data.put("chat_db_key",chat_db_key);
                            data.put("score_count", score_count);
                            data.put("opposition_score_count", opposition_score_count);
                            // A null value is stored when the game has no PK score; getView tests
                            // for that null.
                            data.put("team_pk_score",team_pk_score);
                            data.put("opposition_team_pk_score",opposition_team_pk_score);

                            if (team_name.length()>10) {
                                String str = res_team_name.substring(0,9);
                                team_name = str.concat("…");;
                            }else {
                                team_name = res_team_name;
                            }

                            data.put("team_name",team_name);
                            data.put("keyword",keyword);
                            // adding match to score list
                            loadedList.add(data);

                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "Couldn't get json from server.");
                        e.printStackTrace();
                        return false;
                    }
                    // Also returns true for an empty games array, which then shows an empty list.
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // The list is swapped only on success; on failure the previous list and
                    // adapter stay on screen.
                    scoreList = loadedList;
                    View bottom = findViewById(R.id.bottomlayout1);
                    if (bottom.getVisibility()!=View.GONE){
                    }
                    // The adapter is rebuilt from the new scoreList, which keeps row positions and
                    // list indexes in step.
                    ClickShowDetailMode();
                    // With no games, the cancel and delete icons are hidden again.
                    if(score_list.length() == 0){
                        ImageView cancel = (ImageView)findViewById(R.id.cancel);
                        ImageView delete = (ImageView)findViewById(R.id.delete);
                        cancel.setVisibility(View.INVISIBLE);
                        delete.setVisibility(View.INVISIBLE);

                    }
                    // Cancel closes this screen and starts a fresh ScoreListActivity, which loads
                    // again with empty search text.
                    ImageView cancel = (ImageView)findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            Intent intent = new Intent(getApplicationContext(), ScoreListActivity.class);
                            startActivity(intent);
                        }
                    });

                } else {
                    // Shown both for a null response and for a parse error.
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }
    /**
     * A new adapter is built on each successful load by NoneCheckBox.
     */
    SimpleAdapter mAdapter;

    /**
     * Hides the bottom layout, builds the adapter, attaches it and wires row taps. position
     * indexes scoreList directly because the adapter was built on that same list.
     */
    private void ClickShowDetailMode() {
        findViewById(R.id.bottomlayout1).setVisibility(View.GONE);
        NoneCheckBox();

        ListView lv = (ListView)findViewById(R.id.score_list_itemlist);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                //クリックした時
                String game_id = scoreList.get(position).get("game_id");
                Intent intent = new Intent(getApplicationContext(), ScoreCheckActivity.class);
                intent.putExtra(ScoreCheckActivity.EXTRA_GAME_ID, game_id);
                // Started for a result so that returning triggers the reload in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_SCORE_CHECK);

            }
        });

}
    /**
     * The key array and the view id array pair by index, so "team_name" fills place1,
     * "score_count" fills point1 and "game_opposition" fills place2.
     */
    private void NoneCheckBox() {

        mAdapter = new SimpleAdapter(
                this, scoreList,R.layout.score_list_item,
                new String[]{"game_start_datetime","game_name","team_name", "score_count", "opposition_score_count", "game_opposition", "team_pk_score", "opposition_team_pk_score"},
                new int[]{R.id.game_start_datetime, R.id.game_name, R.id.place1, R.id.point1, R.id.point2,R.id.place2,R.id.team_pk_score,R.id.opposition_team_pk_score})
        {
            //レイアウトを変更する場合
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super binds the text; the code below only switches the PK and score bar views
                // and sets score colours.
                View view = super.getView(position, convertView, parent);
                HashMap<String, String> data = scoreList.get(position);
                Integer score_count, opposition_score_count;
                String check_pk = data.get("team_pk_score");
                String check_opp_pk = data.get("opposition_team_pk_score");

                // The PK row is shown only when both PK values are present; otherwise the plain
                // score bar is shown. Each branch sets both visibilities because recycled rows
                // keep the previous row's state.
                if (check_pk!= null && check_opp_pk!= null){
                    TextView scorebar = (TextView)view.findViewById(R.id.scorebar);
                    LinearLayout pk_score = (LinearLayout)view.findViewById(R.id.pk_score);
                    pk_score.setVisibility(View.VISIBLE);
                    scorebar.setVisibility(View.GONE);

                    TextView tv_mypkcount = (TextView)view.findViewById(R.id.team_pk_score);
                    TextView tv_opppkcount = (TextView)view.findViewById(R.id.opposition_team_pk_score);

                    // PK values must parse as integers; a non-numeric string throws
                    // NumberFormatException while the row is drawn.
                    Integer pk_count = Integer.valueOf(check_pk);
                    Integer opp_pk_count = Integer.valueOf(check_opp_pk);

                    // The higher count gets #f52035 and the lower #0f59ed, and equal counts both
                    // get #000000. For example, PK 4 to 3 colours the own side #f52035 and the
                    // opponent #0f59ed.
                    if (pk_count>opp_pk_count){
                        tv_mypkcount.setTextColor(Color.parseColor("#f52035"));
                        tv_opppkcount.setTextColor(Color.parseColor("#0f59ed"));
                    }else if (opp_pk_count > pk_count) {
                        tv_mypkcount.setTextColor(Color.parseColor("#0f59ed"));
                        tv_opppkcount.setTextColor(Color.parseColor("#f52035"));
                    }else {
                        tv_mypkcount.setTextColor(Color.parseColor("#000000"));
                        tv_opppkcount.setTextColor(Color.parseColor("#000000"));
                    }
                }else {
                    TextView scorebar = (TextView)view.findViewById(R.id.scorebar);
                    LinearLayout pk_score = (LinearLayout)view.findViewById(R.id.pk_score);
                    pk_score.setVisibility(View.GONE);
                    scorebar.setVisibility(View.VISIBLE);

                }

                // The regular score uses the same colour rule on every row, whether or not PK
                // values exist.
                score_count = Integer.valueOf(data.get("score_count"));
                opposition_score_count =Integer.valueOf(data.get("opposition_score_count"));

                TextView tv_myteamcount = (TextView)view.findViewById(R.id.point1);
                TextView tv_oppteamcount = (TextView)view.findViewById(R.id.point2);

                if (score_count>opposition_score_count){
                    tv_myteamcount.setTextColor(Color.parseColor("#f52035"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#0f59ed"));
                }else if (opposition_score_count>score_count) {
                    tv_myteamcount.setTextColor(Color.parseColor("#0f59ed"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#f52035"));
                }else {
                    tv_myteamcount.setTextColor(Color.parseColor("#000000"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#000000"));
                }
                return view;
            }
        };

   }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A return to this screen reloads with empty search text, even if the search box still
        // holds text.
        loadContactsScoreList("");

    }
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns null before the first onCreate and after the current screen is destroyed.
     */
    public static ScoreListActivity getInstance() {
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
