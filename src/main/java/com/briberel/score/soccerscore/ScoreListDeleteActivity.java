/*
 * Shows the team's games as a checkable list and lets the user pick games to delete. onCreate
 * shows the cancel and delete controls and starts loadContactsScoreList. That method fetches the
 * games JSON off the main thread for the DataHolder team id and the search text, saves the raw
 * JSON in DataHolder, builds one display map per game, and on success swaps in scoreList and calls
 * ClickOnCheckMode. ClickOnCheckMode builds the adapter through ShowCheckBox and keeps param_id,
 * the selected game ids, in step with row taps and the delete button's enabled state. The delete
 * button asks for confirmation, and deleteDialogClickListener passes param_id to
 * MyAdapterScore.deleteCheckItems.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreListDeleteActivity extends Activity {
    private static final int REQUEST_CODE_SCORE_CHECK = 12;
    /**
     * Scratch values for the game being parsed, written on the background thread; they are reset
     * to null for every game, so a game without PK keys stores null and getView then shows the
     * plain score bar.
     */
    private String team_pk_score, opposition_team_pk_score;


    /**
     * scoreList holds the rows on screen; it is replaced as a whole in onPostExecute and is not
     * edited in place.
     */
    ArrayList<HashMap<String, String>> scoreList,matchList;
    JSONArray score_list;
    HashMap<String, String> data = new HashMap<String, String>();
    SimpleAdapter mAdapter;
    private boolean copy_status = false;

    /**
     * Game ids, as strings, chosen for deletion; additions skip ids already present, and while it
     * is empty the delete button stays disabled.
     */
    List<String> param_id = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scorelist);

        matchList = new ArrayList<>();
        scoreList = new ArrayList<>();

        ListView view =(ListView)findViewById(R.id.score_list_itemlist);
        //read json data
        loadContactsScoreList("");
        ImageView cancel =(ImageView)findViewById(R.id.cancel);
        ImageView delete = (ImageView)findViewById(R.id.delete);
        cancel.setVisibility(View.VISIBLE);
        delete.setVisibility(View.VISIBLE);
        findViewById(R.id.cancel_label).setVisibility(View.VISIBLE);
        findViewById(R.id.delete_label).setVisibility(View.VISIBLE);

        TextView title = (TextView)findViewById(R.id.title) ;
        title.setText("試合削除");

        TextView tvmodoru = (TextView)findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button search_btn = (Button)findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                // param_id is not cleared here, so selections survive a search and getView
                // re-checks any row whose game id is still selected.
                loadContactsScoreList(search_text);
            }
        });



        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ScoreListDeleteActivity.this);
                System.out.println("End!!");
                // Both branches show the same confirmation; only when CheckItems() returns false
                // is an empty param_id rejected with an error first.
                if (!MyAdapterScore.CheckItems()) {
                    if (param_id.isEmpty()){
                        Dialog errDialog = DialogHelper.alert(ScoreListDeleteActivity.this, "削除する試合を選択してください。").create();
                        errDialog.show();
                        return;
                    }
                    builder.setMessage("選択した試合を削除しますか？")
                            .setPositiveButton("はい",deleteDialogClickListener)
                            .setNegativeButton("いいえ", deleteDialogClickListener).show();
                } else {
                    builder.setMessage("選択した試合を削除しますか？")
                            .setPositiveButton("はい",deleteDialogClickListener)
                            .setNegativeButton("いいえ", deleteDialogClickListener).show();
                }
            }
        });

    }

    private void loadContactsScoreList(final String search_text)
    {
        // Network access and JSON parsing run in doInBackground; the UI is touched only in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, Boolean>() {

            // 表示中のリストは書き換えず、読み込んだリストは onPostExecute で差し替える
            ArrayList<HashMap<String, String>> loadedList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // Stays false when the HTTP helper returns null or parsing throws, which sends
                // onPostExecute to the error toast.
                Boolean success = false;


                // Get Contacts
                DataHolder holder = DataHolder.getInstance();
                int team_id = holder.getTeamId();
                String team_name = holder.getTeamName();
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getContactsScoreList(context, team_id, search_text);
                if ( jsonStr != null ) {
                    try {
                        // The raw JSON is stored before parsing; ClickOnCheckMode reads it back to
                        // map row positions to game ids.
                        holder.setScoreList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        score_list = jsonObj.getJSONArray("games");
                        // A fresh list for each load, so the shown rows are not changed from the
                        // background thread.
                        loadedList = new ArrayList<HashMap<String, String>>(); // reset contacts info

                        for (int i = 0; i < score_list.length(); i++) {
                            JSONObject game = score_list.getJSONObject(i);

                            String game_id = game.getString("game_id");

                            String game_name = game.getString("game_name");

                            String game_start_datetime = game.getString("game_date");
                            String cup_name = game.getString("cup_name");
                            String place_name = game.getString("place_name");
                            String game_opposition = game.getString("opposition_team_name");
                            String chat_db_key = game.getString("chat_room_key");

                            String score_count = game.getString("team_score");
                            String opposition_score_count = game.getString("opposition_team_score");

                            team_pk_score = null;
                            opposition_team_pk_score = null;
                            if (game.has("team_pk_score")) {
                                team_pk_score = game.getString("team_pk_score");
                            }
                            if (game.has("opposition_team_pk_score")) {
                                opposition_team_pk_score = game.getString("opposition_team_pk_score");
                            }

                            // A new map per game, so no two rows share one map.
                            HashMap<String, String> data = new HashMap<String, String>();

                            // Names over 10 characters are cut to their first 9 plus an ellipsis,
                            // e.g. a 12-character cup name becomes 9 characters + "…", 10 in all.
                            String res_cup_name = cup_name;//大会名（試合）
                            if (res_cup_name.length() > 10) {
                                String str = res_cup_name.substring(0, 9);
                                cup_name = str.concat("…");
                            }

                            // team_name is declared outside the loop, so once the first game
                            // shortens it, later games see the 10-character value and leave it as
                            // it is.
                            String res_team_name = team_name; //自チーム名
                            if (res_team_name.length() > 10) {
                                String str = res_team_name.substring(0, 9);
                                team_name = str.concat("…");
                            }

                            String res_opp_name = game_opposition;//対戦相手
                            if (res_opp_name.length() > 10) {
                                String str = res_opp_name.substring(0, 9);
                                game_opposition = str.concat("…");
                            }

                            // The search key is built from the full, untruncated cup and opponent
                            // names.
                            String keyword = res_cup_name + " " + res_opp_name;//検索キー（大会名＋相手チーム名）

                            data.put("team_name", team_name);
                            data.put("game_id", game_id);
                            if (game_name.length() > 10) {
                                String str = game_name.substring(0, 9);
                                game_name = str.concat("…");
                            }
                            data.put("game_name", game_name);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cup_name);
                            data.put("place_name", place_name);
                            data.put("game_opposition", game_opposition);
                            data.put("chat_db_key", chat_db_key);
                            data.put("score_count", score_count);
                            data.put("opposition_score_count", opposition_score_count);
                            data.put("team_pk_score", team_pk_score);
                            data.put("opposition_team_pk_score", opposition_team_pk_score);

                            String res_team = team_name;//自チーム名
                            if (res_team.length() > 10) {
                                String str = res_team_name.substring(0, 9);
                                team_name = str.concat("…");
                            }

                            data.put("team_name", team_name);
                            data.put("keyword", keyword);
                            loadedList.add(data);//スコアリスト追加
                        }
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // Swapped in on the main thread just before the adapter that reads it is
                    // built.
                    scoreList = loadedList;

                    // Populate list
                    View bottomlayout = findViewById(R.id.bottomlayout1);



                    if(bottomlayout.getVisibility()!=View.GONE){

                    }
                    // Rebuilds the adapter and the check-tracking on every successful load,
                    // including after a search.
                    ClickOnCheckMode();

                    // Change listener
                    ImageView cancel =(ImageView)findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                } else {
                    // Show error
                    Toast.makeText(getApplicationContext(),"情報取得に失敗しました。回線状態をご確認ください。",Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
    /**
     * Sets the list up for selection: builds the adapter, binds row taps to the check state and
     * param_id, and sets the delete button's first state. keyVal and scoreList both come from the
     * JSON string saved in doInBackground, so index i in keyVal is the game id of row i.
     */
    private void ClickOnCheckMode(){


        ImageView cancel =(ImageView)findViewById(R.id.cancel);
        final ImageView delete = (ImageView)findViewById(R.id.delete);

        ShowCheckBox();

        DataHolder holder = DataHolder.getInstance();
        String jsonScoreList = holder.getScoreList();
        final ArrayList<String> keyVal = new ArrayList<>();//試合IDリスト

        if (jsonScoreList != null) {
            Log.d("@@@@MatchList@@@@", jsonScoreList);
            try {
                JSONObject jsonObj = new JSONObject(jsonScoreList);
                JSONArray games = jsonObj.getJSONArray("games");

                for (int i = 0; i < games.length(); i++) {
                    JSONObject jsn = games.getJSONObject(i);
                    String  jsnstr= jsn.getString("game_id");
                    keyVal.add(jsnstr);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        final ListView listView = (ListView) findViewById(R.id.score_list_itemlist);

        // mAdapter has just been replaced by ShowCheckBox.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                CheckBox cb = (CheckBox) view.findViewById(R.id.check);
                // The checkbox itself is not clickable (see getView), so a tap on the row flips it
                // here.
                cb.setChecked(!(cb.isChecked()));

                if (cb.isChecked()) {
                    MyAdapterScore.itemChecked.set(position, true);
                    MyAdapterScore.positionChecked.set(position, position);

                    // Each check sweeps every position marked in itemChecked and adds its game id
                    // unless it is already present; the loop stops at whichever list is shorter.
                    for (int i = 0; i < keyVal.size() && i < MyAdapterScore.itemChecked.size(); i++) {

                        if (!MyAdapterScore.itemChecked.get(i)) {
                            continue;
                        }
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        map.put("game_id", Integer.valueOf(keyVal.get(i).toString()));


                        if (param_id.contains(keyVal.get(i))){
                            continue;
                        }

                        param_id.add(keyVal.get(i));

                    }

                }else if(!cb.isChecked()){

                    MyAdapterScore.itemChecked.set(position, false);
                    // Looks up the unchecked row's game id and removes every copy of it from
                    // param_id.
                    String check_game_id =scoreList.get(position).get("game_id");

                    while (param_id.contains(check_game_id)){
                        param_id.remove(check_game_id);
                    }

                }
                // The delete button is enabled exactly when at least one game id is selected.
                if (param_id.isEmpty()){
                    delete.setEnabled(false);
                    delete.setBackgroundResource(R.drawable.delete_disable);
                }else{
                    delete.setEnabled(true);
                    delete.setBackgroundResource(R.drawable.delete);
                }
            }

        });

        // Sets the button's state before any tap, so selections kept from an earlier load leave it
        // enabled.
        if (!MyAdapterScore.CheckItems()) {
            if (param_id.isEmpty()){
                delete.setEnabled(false);
                delete.setBackgroundResource(R.drawable.delete_disable);
            }else{
                delete.setEnabled(true);
                delete.setBackgroundResource(R.drawable.delete);
            }
        }else{
            if (param_id.isEmpty()){
                delete.setEnabled(false);
                delete.setBackgroundResource(R.drawable.delete_disable);
            }else{
                delete.setEnabled(true);
                delete.setBackgroundResource(R.drawable.delete);
            }
        }


    }

    /**
     * Builds a MyAdapterScore whose key and view id arrays are parallel, e.g. "team_name" fills
     * R.id.place1. The overridden getView adds the checkbox state, the PK area and the win/loss
     * colours.
     */
    private void ShowCheckBox(){

            mAdapter = new MyAdapterScore(this, scoreList,
                    R.layout.score_list_item_check, new String[]{"game_start_datetime", "game_name", "team_name", "score_count", "opposition_score_count", "game_opposition", "team_pk_score", "opposition_team_pk_score"},
                    new int[]{R.id.game_start_datetime, R.id.game_name, R.id.place1, R.id.point1, R.id.point2, R.id.place2, R.id.team_pk_score, R.id.opposition_team_pk_score}) {
                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {

                    final View view = super.getView(position, convertView, parent);
                    String check_game_id = String.valueOf(scoreList.get(position).get("game_id"));

                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
                    // Keeps taps away from the checkbox so the list's item click handles the
                    // toggling.
                    checkBox.setClickable(false);

                    // Restores the checked mark on rows whose game id is selected, e.g. after a
                    // search reload or when a view is rebound.
                    if (param_id.contains(check_game_id)) {
                        checkBox.setChecked(true);
                    }
                    // Refreshes the delete button each time a row is bound.
                    ImageView delete = (ImageView)findViewById(R.id.delete);
                    if (param_id.isEmpty()){
                        delete.setEnabled(false);
                        delete.setBackgroundResource(R.drawable.delete_disable);
                    }else{
                        delete.setEnabled(true);
                        delete.setBackgroundResource(R.drawable.delete);

                    }

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        }
                    });
                    HashMap<String, String> data = scoreList.get(position);
                    String check_pk = data.get("team_pk_score");
                    String check_opp_pk = data.get("opposition_team_pk_score");


                    // The PK area is shown only when both PK scores are present; otherwise the
                    // plain score bar is shown.
                    if (check_pk != null && check_opp_pk != null) {

                        TextView scorebar = (TextView) view.findViewById(R.id.scorebar);
                        LinearLayout pk_score = (LinearLayout) view.findViewById(R.id.pk_score);
                        pk_score.setVisibility(View.VISIBLE);
                        scorebar.setVisibility(View.GONE);

                        TextView tv_mypkcount = (TextView) view.findViewById(R.id.team_pk_score);
                        TextView tv_opppkcount = (TextView) view.findViewById(R.id.opposition_team_pk_score);

                        // Integer.valueOf throws NumberFormatException if the server sends a
                        // non-numeric score.
                        Integer pk_count = Integer.valueOf(check_pk);
                        Integer opp_pk_count = Integer.valueOf(check_opp_pk);

                        // The higher count is red, the lower blue, a tie black; e.g. PK 4 to 3
                        // makes the own count red and the opponent's blue.
                        if (pk_count > opp_pk_count) {
                            tv_mypkcount.setTextColor(Color.parseColor("#f52035"));
                            tv_opppkcount.setTextColor(Color.parseColor("#0f59ed"));

                        } else if (opp_pk_count > pk_count) {
                            tv_mypkcount.setTextColor(Color.parseColor("#0f59ed"));
                            tv_opppkcount.setTextColor(Color.parseColor("#f52035"));
                        } else {
                            tv_mypkcount.setTextColor(Color.parseColor("#000000"));
                            tv_opppkcount.setTextColor(Color.parseColor("#000000"));
                        }

                    } else {
                        TextView scorebar = (TextView) view.findViewById(R.id.scorebar);
                        LinearLayout pk_score = (LinearLayout) view.findViewById(R.id.pk_score);
                        pk_score.setVisibility(View.GONE);
                        scorebar.setVisibility(View.VISIBLE);
                    }

                    // The regular score uses the same rule, e.g. 1 to 1 leaves both counts black.
                    Integer score_count = Integer.valueOf(data.get("score_count"));
                    Integer opposition_score_count = Integer.valueOf(data.get("opposition_score_count"));

                    TextView tv_myteamcount = (TextView) view.findViewById(R.id.point1);
                    TextView tv_oppteamcount = (TextView) view.findViewById(R.id.point2);

                    if (score_count > opposition_score_count) {
                        tv_myteamcount.setTextColor(Color.parseColor("#f52035"));
                        tv_oppteamcount.setTextColor(Color.parseColor("#0f59ed"));

                    } else if (opposition_score_count > score_count) {
                        tv_myteamcount.setTextColor(Color.parseColor("#0f59ed"));
                        tv_oppteamcount.setTextColor(Color.parseColor("#f52035"));
                    } else {
                        tv_myteamcount.setTextColor(Color.parseColor("#000000"));
                        tv_oppteamcount.setTextColor(Color.parseColor("#000000"));

                    }

                    return view;
                }
            };

    }
    @Override
    public void onBackPressed(){
        finish();
    }

    /**
     * "はい" passes the selected game ids to MyAdapterScore.deleteCheckItems; "いいえ" does nothing,
     * and the dialog closes on either button.
     */
    DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {

                case DialogInterface.BUTTON_POSITIVE:
                    MyAdapterScore.deleteCheckItems(param_id);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

}
