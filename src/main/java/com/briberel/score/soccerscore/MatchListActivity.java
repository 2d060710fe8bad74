/*
 * Shows the current team's matches in a list, loaded from the server on a background task and
 * reloaded whenever the screen comes back to the front. `loadContactsList` reads the team from
 * `DataHolder`, fetches JSON through `HttpHelper` and parses each game into a map of display
 * strings. Only `onPostExecute` publishes the results, storing them in `match_list` and
 * `matchList` and rebuilding the adapter. A failed load opens the team-change screen instead. A
 * popup menu opens the delete or copy screens only when matches exist, and tapping a row stores
 * its game id in `DataHolder` before opening the detail screen.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListActivity extends Activity{
    private String TAG = ScoreListActivity.class.getSimpleName();

    /**
     * Display rows, one map per game. The whole list is replaced on each successful load and then
     * copied into the adapter.
     */
    ArrayList<HashMap <String,String>>matchList;
    final ArrayList<Integer> list = new ArrayList<>();

    FilterableAdapter mAdapter;
    /**
     * Raw games array, kept in the same order as `matchList`, so a clicked row's position indexes
     * it. It is null until the first successful load.
     */
    JSONArray match_list;
    private String copy_status = "";
    private String status_delete = "0";
    HashMap <String,String> data = new HashMap<String,String>();
    private String score_list_status = "";
    public static Context contextOfApplication;

    /**
     * Written on the background thread from `DataHolder` and read in `onPostExecute` when the load
     * fails, to hand the team to the team-change screen.
     */
    private Integer team_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchlist);

        matchList = new ArrayList<>();
        // Starts the asynchronous load before the listeners below are wired up. The list fills in
        // later on the main thread, once `onPostExecute` runs.
        loadContactsList("");
        TextView tvtitle = (TextView) findViewById(R.id.title);
        tvtitle.setText("試合リスト");
        Intent intent_get = getIntent();
        // Null when the starting intent carries no such extra.
        score_list_status = intent_get.getStringExtra("score_list_status");

        final TextView menu = (TextView) findViewById(R.id.menu);
        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View bottom = findViewById(R.id.bottomlayout1);
        final ImageView view1 = (ImageView) findViewById(R.id.delete);
        final Button addmatch = (Button) findViewById(R.id.addmatch);
        addmatch.setVisibility(View.VISIBLE);
        // Initial state: bottom bar hidden and add button shown. `ClickShowDetailMode` applies the
        // same state again after every load.
        bottom.setVisibility(View.GONE);
        menu.setBackgroundResource(R.drawable.up);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.getBackground().equals(R.drawable.up)) {
                    menu.setBackgroundResource(R.drawable.down);

                } else {
                    menu.setBackgroundResource(R.drawable.down);
                }
                // A fresh popup is built and inflated on each tap, anchored to the menu view. Its
                // dismiss listener below puts the up arrow back.
                PopupMenu popup = new PopupMenu(MatchListActivity.this, menu);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_example, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.match_delete:
                                // Checks the array from the last successful load. Before the first
                                // load finishes it is still null, so the user gets this dialog
                                // rather than the delete screen.
                                if(match_list == null || match_list.length()==0) {
                                    TextView menu = (TextView) findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(MatchListActivity.this)
                                            .setMessage("削除する試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                                else{
                                    // Starts the delete screen with no extras in the intent.
                                    Intent matchlist_intent = new Intent(getApplicationContext(), MatchListDeleteActivity.class);
                                    startActivity(matchlist_intent);
                               }
                                break;
                            case R.id.match_copy:
                                if(match_list == null || match_list.length()==0) {
                                    TextView menu = (TextView) findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(MatchListActivity.this)
                                            .setMessage("コピーする試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();
                                }
                                else{
                                    Intent matchlist_intent = new Intent(getApplicationContext(), MatchListCopyActivity.class);
                                    startActivity(matchlist_intent);
                                }
                                break;
                        }
                        // Returns true for every item, so the click counts as consumed even for
                        // ids not handled above.
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

                    public void onDismiss(PopupMenu menuitem) {
                        menu.setBackgroundResource(R.drawable.up);
                    }
                });
                popup.show();


            }
        });


        Button search_btn = (Button) findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();

                // 検索条件をセット
                loadContactsList(search_text);

            }
        });

        addmatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent matchregsiter_intent = new Intent(getApplicationContext(), MatchRegisterActivity.class);
                // Opens the register screen with copy status "0". The menu's copy entry goes to a
                // different activity.
                matchregsiter_intent.putExtra("copy_status", "0");
                startActivity(matchregsiter_intent);

            }
        });


    }

    /**
     * Builds the list adapter from the parsed match data
     * */

    private void NoneCheckBox(){

        // The adapter gets a copy of `matchList`, so swapping `matchList` later has no effect
        // until this runs again. The key and view-id arrays pair up by index, e.g. "team_name"
        // fills `myteam_name`; keys such as "game_id" and "keyword" are stored but not bound to a
        // view.
        mAdapter = new FilterableAdapter(
                this,
                new ArrayList<Map<String, String>>(matchList),
                R.layout.match_list_item,
                new String[] { "game_start_datetime", "cup_name","game_name","team_name", "game_opposition" },
                new int[] { R.id.game_start_datetime,R.id.cup_name,R.id.game_name, R.id.myteam_name,R.id.game_opp }
        ) {};

    }


    private void loadContactsList(final String search_text) {
        // `doInBackground` runs off the main thread and writes only the task's own fields plus
        // `team_id`. The UI-facing fields are assigned together in `onPostExecute`.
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
                Boolean returnVal = true;
                new HttpHandler();

                DataHolder holder = DataHolder.getInstance();
                // `team_id` is assigned here on the worker thread, before the request is made with
                // it.
                team_id = holder.getTeamId();
                String team_name = holder.getTeamName();
                final Context context = getApplicationContext();
                // Making a request to the server and getting the response
                String jsonStr = HttpHelper.getContactsMatchList(context,team_id , search_text);


                // A null response takes the `false` path, which leads to the team-change screen.
                if (jsonStr != null) {
                    try {
                        // The raw JSON is stored in `DataHolder` before parsing, so the holder
                        // keeps it even if parsing below throws.
                        holder.setMatchList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        loadedGames = jsonObj.getJSONArray("games");
                        loadedList = new ArrayList<HashMap<String, String>>();
                        // looping through all games
                        for (int i = 0; i < loadedGames.length(); i++) {
                            // Each `getString` throws `JSONException` when its key is missing.
                            // That aborts the whole load rather than skipping one game.
                            JSONObject c = loadedGames.getJSONObject(i);

                            String game_id = c.getString("game_id");
                            String game_name = c.getString("game_name");
                            String game_start_datetime = c.getString("game_date");
                            String cup_name = c.getString("cup_name");
                            String place_name = c.getString("place_name");
                            String game_opposition = c.getString("opposition_team_name");
                            String chat_db_key = c.getString("chat_room_key");
                            // `get` plus `String.valueOf` accepts any JSON type here. The value is
                            // only logged.
                            String game_status = String.valueOf(c.get("game_status"));

                            Log.d("!!!!!!!!!GameSt", game_status);
                            HashMap<String, String> data = new HashMap<String,String>();


                            String cupname = "";

                            // Names longer than 10 characters are cut to 9 plus an ellipsis
                            if(cup_name.length()>10) {
                                // Example: a 12-character name becomes its first 9 characters plus
                                // "…", 10 characters in all. A name of exactly 10 characters stays
                                // as it is.
                                cupname = cup_name.substring(0, 9).concat("…");
                            } else cupname = cup_name;

                            String gamename =game_name;

                            // `team_name` is shared across iterations. The first pass trims it to
                            // 10 characters, so later passes leave it alone.
                            if(team_name.length()>10) {
                                team_name = team_name.substring(0, 9);
                                team_name = team_name.concat("…");
                                }

                            String teamname = team_name;

                            String gameopposition = game_opposition;
                            if(game_opposition.length()>10) {
                                gameopposition = game_opposition.substring(0, 9).concat("…");
                            }


                            // Search keyword uses the full, untruncated names
                            String keyword = cup_name +" "+ game_opposition;

                            data.put("team_name",teamname);
                            data.put("game_id",game_id);
                            data.put("game_name",gamename);

                            data.put("game_start_datetime",game_start_datetime);
                            data.put("cup_name",cupname);
                            data.put("place_name",place_name);
                            data.put("game_opposition",gameopposition);
                            data.put("chat_db_key",chat_db_key);

                            // Stored with each row but not bound to any view by the adapter in
                            // this class.
                            data.put("keyword",keyword);

                            loadedList.add(data);


                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "Couldn't get json from server.");

                        e.printStackTrace();
                        // A parse failure is handled exactly like a missing response.
                        returnVal = false;
                    }
                } else {
                    //JSONデータを取得できなかった際に起動

                    //返り値をfalseにする
                    returnVal = false;
                }
                return returnVal;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // Both are assigned together so that row positions in the new adapter line up
                    // with indexes into the raw array.
                    match_list = loadedGames;
                    matchList = loadedList;
                    /**
                     * Updating parsed JSON data into ListView
                     * */

                    View bottom = findViewById(R.id.bottomlayout1);
                    if(bottom.getVisibility()!=View.GONE){
                    }
                    // Rebuilds the adapter from the freshly assigned `matchList` and attaches it
                    // to the list view.
                    ClickShowDetailMode();
                    final ImageView cancel_btn_img = (ImageView) findViewById(R.id.cancel);
                    cancel_btn_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishes and starts a new instance of this screen, which loads the
                            // list again from scratch.
                            finish();
                            Intent intent = new Intent(getApplicationContext(), MatchListActivity.class);
                            startActivity(intent);
                        }
                    });


                }
                 else{
                    //チーム変更画面へ移行させる
                    Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                    // Passes the `team_id` read during this load's background work.
                    intent.putExtra("team_id", team_id);
                    startActivity(intent);
                    // Finishing after starting the next screen means Back will not return to this
                    // failed list.
                    finish();

                }
            }
        }.execute();
    }

    private void ClickShowDetailMode(){

        final View bottom = findViewById(R.id.bottomlayout1);
        Button addmatch = (Button) findViewById(R.id.addmatch);
        bottom.setVisibility(View.GONE);
        addmatch.setVisibility(View.VISIBLE);
        TextView tvtitle = (TextView) findViewById(R.id.title);

        if(tvtitle.getText()=="試合コピー"){
            addmatch.setVisibility(View.GONE);
        }
        else{
            addmatch.setVisibility(View.VISIBLE);

        }
        // Must run after `matchList` is assigned, because the adapter copies the list at creation
        // time.
        NoneCheckBox();
        ListView lv = (ListView) findViewById(R.id.match_list_itemlist);
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new ListView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Uses the row position directly as the index into the raw array.
                    JSONObject json_data = match_list.getJSONObject(position);
                    DataHolder holder = DataHolder.getInstance();
                    holder.setGameId(json_data.getString("game_id"));
                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }
                // Starts the detail screen even when the lookup above failed. In that case
                // `DataHolder` keeps whatever game id it already held.
                Intent intent = new Intent(MatchListActivity.this, MatchDetailActivity.class);
                startActivity(intent);
            }
        });
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Another screen can set this flag to request a reload. It is reset to 0 and committed
        // synchronously before the restart, so the new instance does not restart again.
        SharedPreferences pref = this.getSharedPreferences("match_list_refresh_flg", MODE_PRIVATE);
        Integer pref_refresh_flg = pref.getInt("refresh_flg", 0);
        if (pref_refresh_flg == 1 ) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("refresh_flg", 0);
            editor.commit();

            // Restart this activity without animation to reload the list
            final Intent intent = getIntent();
            // Zero transitions before and after `finish`, together with the no-animation flag,
            // make the restart look seamless.
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            // Reuses the original intent, so extras such as "score_list_status" carry over to the
            // new instance.
            startActivity(intent);
        }
    }


    public static Context getContextOfApplication()
    {
        return contextOfApplication;
    }

    @Override
    public void onBackPressed() {
        // Only finishes the screen, without calling the superclass.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads with an empty search whenever the screen returns from another activity. Text
        // still in the search box is not reapplied.
        loadContactsList("");
    }




}
