/*
 * Lets the user pick matches of the current team and confirm their deletion. On create it starts a
 * background load that fetches the team's match list for a search text and turns each game into a
 * display map with shortened names. On success it swaps that list in and builds a checkbox list;
 * on failure it opens MathchChangeActivity with the team id and closes. Each row tap toggles a
 * checkbox and keeps param_id, the list of selected game ids, in step with MyAdapter's static
 * check flags, and param_id decides whether the delete image is enabled. The confirm dialog hands
 * param_id to MyAdapter.deleteCheckItems.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListDeleteActivity extends Activity {

    /**
     * Last "games" array parsed; it is written on the background thread of the load task.
     */
    JSONArray match_list = null;

    /**
     * Rows currently shown, indexed by list position; it is replaced only on the UI thread after a
     * load succeeds, so a failed or running load leaves it as it was.
     */
    ArrayList<HashMap<String, String>> matchList;
    FilterableAdapter mAdapter;
    /**
     * Selected game ids as strings. A search does not clear it, so getView re-checks rows whose
     * ids reappear. The contains checks keep each id in it at most once.
     */
    List<String> param_id = new ArrayList<>();
    /**
     * Filled from DataHolder inside the background load; it is only read again when the load
     * fails, to tell the team chooser which team was active.
     */
    private Integer team_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchlist);

        matchList = new ArrayList<HashMap<String, String>>();
        // First load uses an empty search text; the list appears only when the task finishes,
        // after onCreate has returned.
        loadContactsList("");

        TextView title = (TextView)findViewById(R.id.title);
        title.setText("試合削除");

        final ImageView ok_btn_img = (ImageView)findViewById(R.id.delete);
        ImageView cancel_btn_img = (ImageView)findViewById(R.id.cancel);
        Button addmatch = (Button)findViewById(R.id.addmatch);
        addmatch.setVisibility(View.GONE);
        cancel_btn_img.setVisibility(View.VISIBLE);
        ok_btn_img.setVisibility(View.VISIBLE);
        findViewById(R.id.cancel_label).setVisibility(View.VISIBLE);
        findViewById(R.id.delete_label).setVisibility(View.VISIBLE);
        addmatch.setVisibility(View.GONE);

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button search_btn = (Button)findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A search only reloads the list; param_id keeps earlier selections.
                EditText ed_search = (EditText)findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                loadContactsList(search_text);
            }
        });

        ok_btn_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MatchListDeleteActivity.this);
                System.out.println("End!!");
                // Only when CheckItems() is false and param_id is empty does the user get the
                // "select a match" alert; every other combination opens the same confirm dialog.
                if (MyAdapter.CheckItems() == false) {
                    if (param_id.isEmpty()) {
                        DialogHelper.alert(MatchListDeleteActivity.this, "削除する試合を選択してください。").show();
                    } else {
                        builder.setMessage("選択した試合を削除しますか？")
                                .setPositiveButton("はい", deleteDialogClickListener)
                                .setNegativeButton("いいえ", deleteDialogClickListener).show();
                    }
                } else {
                    builder.setMessage("選択した試合を削除しますか？")
                            .setPositiveButton("はい", deleteDialogClickListener)
                            .setNegativeButton("いいえ", deleteDialogClickListener).show();
                }

            }
        });
    }

    /**
     * Each call starts a new task; the last one to finish decides the list shown, because
     * onPostExecute replaces matchList and rebuilds the adapter.
     */
    private void loadContactsList(final String search_text) {
        new AsyncTask<Void, Void, Boolean>() {

            // 表示中のリストは書き換えず、読み込んだリストは onPostExecute で差し替える
            ArrayList<HashMap<String, String>> loadedList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                HttpHandler sh = new HttpHandler();

                // Get the current team id and name.
                DataHolder mydata = DataHolder.getInstance();
                // Written from the worker thread; read in onPostExecute on the failure path.
                team_id = mydata.getTeamId();
                String team_name = mydata.getTeamName();

                // Getting JSON String From URL

                Context context = getApplicationContext();

                // A null response counts as failure and sends the user to the team chooser.
                String jsonStr = HttpHelper.getContactsMatchList(context, team_id, search_text);

                if (jsonStr != null) {
                    try {

                        // The raw JSON is stored before parsing so that ClickOnCheckMode can read
                        // the game ids in the same order as the rows built here.
                        mydata.setMatchList(jsonStr);

                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        match_list = jsonObj.getJSONArray("games");
                        loadedList = new ArrayList<HashMap<String, String>>();

                        // looping through all games
                        for (int i = 0; i < match_list.length(); i++) {
                            // Every key below is read with getString, so one game missing a key
                            // throws JSONException and fails the whole load rather than skipping
                            // that game.
                            JSONObject c = match_list.getJSONObject(i);

                            String game_id = c.getString("game_id");
                            String game_name = c.getString("game_name");
                            String game_start_datetime = c.getString("game_date");
                            String cup_name = c.getString("cup_name");
                            String place_name = c.getString("place_name");
                            String game_opposition = c.getString("opposition_team_name");
                            String chat_db_key = c.getString("chat_room_key");

                            Log.d("!!!!!!!!!GameSt", String.valueOf(c.get("game_status")));

                            HashMap<String, String> data = new HashMap<String, String>();

                            String cupname;
                            // Names over 10 characters keep their first 9 plus an ellipsis, so an
                            // 11-character name becomes 10 characters; a name of exactly 10 stays
                            // whole.
                            if (cup_name.length() > 10) {
                                String cup = cup_name.substring(0, 9);
                                cupname = cup.concat("…");
                            } else {
                                cupname = cup_name;
                            }
                            String teamname;
                            // The team name comes from DataHolder and is the same on every row.
                            if (team_name.length() > 10) {
                                String team = team_name.substring(0, 9);
                                teamname = team.concat("…");
                            } else {
                                teamname = team_name;
                            }
                            String gameopposition;
                            if (game_opposition.length() > 10) {
                                String opp = game_opposition.substring(0, 9);
                                gameopposition = opp.concat("…");
                            } else {
                                gameopposition = game_opposition;
                            }

                            // The keyword keeps the full names
                            String keyword = cup_name + " " + game_opposition;

                            // adding each child node to HashMap key => value
                            data.put("team_name", teamname);
                            data.put("game_id", game_id);
                            data.put("game_name", game_name);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cupname);
                            data.put("place_name", place_name);
                            data.put("game_opposition", gameopposition);
                            data.put("chat_db_key", chat_db_key);
                            data.put("keyword", keyword);
                            // adding match to the match list
                            loadedList.add(data);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        // A parse failure returns false, which leads to the team chooser instead
                        // of an empty list.
                        return false;
                    }
                    return true;
                } else {
                    return false;

                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                // Success: the freshly built list becomes the shown list before the adapter is
                // rebuilt from it.
                if (result) {
                    matchList = loadedList;
                    View bottom = findViewById(R.id.bottomlayout1);
                    if (bottom.getVisibility()!=View.GONE){
                    }
                    // Rebuilds the adapter and the row click handler for the new list.
                    MatchListDeleteActivity.this.ClickOnCheckMode();
                    ImageView cancel_btn_img = (ImageView) findViewById(R.id.cancel);
                    ImageView view = (ImageView) findViewById(R.id.delete);
                    Button button = (Button) findViewById(R.id.addmatch);
                    // Cancel closes the screen without touching the selection.
                    cancel_btn_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                } else {
                    // Failure path: the team chooser is opened with the last team id and this
                    // screen finishes.
                    Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                    intent.putExtra("team_id",team_id);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Builds a new MyAdapter, reads the game ids from the JSON stored in DataHolder, and installs
     * the row click handler that keeps param_id and the delete image in step.
     */
    private void ClickOnCheckMode() {

        final ImageView ok_btn_img = (ImageView)findViewById(R.id.delete);
        ShowCheckBox();

        // Collect the game ids from the stored match list
        DataHolder mydata = DataHolder.getInstance();
        String jsonMatchList = mydata.getMatchList();
        // keyVal[i] is the game id of row i because it is read from the same stored JSON, in the
        // same order, as the rows.
        final ArrayList<String> keyVal = new ArrayList<>();
        if(jsonMatchList != null) {
            Log.d("@@@@MatchList@@@@", jsonMatchList);
            JSONArray game_id = null;
            try {
                JSONObject jsonObj = new JSONObject(jsonMatchList);
                game_id = jsonObj.getJSONArray("games");
                for (int i = 0; i < game_id.length(); i++) {
                    String jsn = game_id.getJSONObject(i).getString("game_id");
                    keyVal.add(jsn);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        final ListView listView = (ListView) findViewById(R.id.match_list_itemlist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.check);
                // The checkbox itself is not clickable, so this row tap is the only way its state
                // changes.
                cb.setChecked(!cb.isChecked());
                if (cb.isChecked()) {
                    MyAdapter.itemChecked.set(position,true);
                    MyAdapter.positionChecked.set(position,position);
                    // Rescans every flag up to the shorter of the two lists and adds the id of
                    // each checked row. For example, with rows 0 and 2 flagged, ids keyVal[0] and
                    // keyVal[2] are added and any already present are skipped.
                    for(int i = 0; i < keyVal.size() && i < MyAdapter.itemChecked.size(); i++) {
                        if(MyAdapter.itemChecked.get(i)) {
                            Map<String, Integer> cuserIds = new HashMap<>();
                            cuserIds.put("game_id", Integer.valueOf(keyVal.get(i)));
                            if (!param_id.contains(keyVal.get(i))) {
                                param_id.add(keyVal.get(i));
                            }
                        }
                    }
                } else if(!cb.isChecked()) {
                    MyAdapter.itemChecked.set(position,false);
                    // Unchecking removes this row's id, looked up in matchList, and the loop
                    // removes every copy of it.
                    String check_game_id = matchList.get(position).get("game_id");
                    while (param_id.contains(check_game_id)) {
                        param_id.remove(check_game_id);
                    }
                }
                // Delete is enabled exactly when at least one id is selected.
                if (param_id.isEmpty()) {
                    ok_btn_img.setEnabled(false);
                    ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                } else {
                    ok_btn_img.setEnabled(true);
                    ok_btn_img.setBackgroundResource(R.drawable.delete);
                }
            }
        });

        // Whatever CheckItems() returns, the delete image starts disabled exactly when param_id is
        // empty, so selections kept across a search leave it enabled.
        if (MyAdapter.CheckItems() == false) {
            if (param_id.isEmpty()) {
                ok_btn_img.setEnabled(false);
                ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
            } else {
                ok_btn_img.setEnabled(true);
                ok_btn_img.setBackgroundResource(R.drawable.delete);
            }
        } else {
            if(param_id.isEmpty()){
                ok_btn_img.setEnabled(false);
                ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
            } else {
                ok_btn_img.setEnabled(true);
                ok_btn_img.setBackgroundResource(R.drawable.delete);
            }
        }
    }

    private void ShowCheckBox() {
        // The adapter gets its own copy of matchList and maps the five keys to the row's text
        // views.
        mAdapter = new MyAdapter(
                this,
                new ArrayList<HashMap<String, String>>(matchList),
                R.layout.match_list_item_check,
                new String[] { "game_start_datetime", "cup_name", "game_name", "team_name", "game_opposition" },
                new int[] { R.id.game_start_datetime, R.id.cup_name, R.id.game_name, R.id.myteam_name, R.id.game_opp }){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The id is read from matchList by position; ShowCheckBox runs right after
                // matchList is replaced, so positions line up.
                String game_id = String.valueOf(matchList.get(position).get("game_id"));
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.check);
                // Not clickable, so taps on the box fall through to the list's item click handler.
                checkBox.setClickable(false);
                // Restores the check for ids picked earlier, for example before a search reloaded
                // the list.
                if (param_id.contains(game_id)) {
                    checkBox.setChecked(true);
                }
                // The delete image state is refreshed each time a row is drawn.
                ImageView ok_btn_img = (ImageView)findViewById(R.id.delete);
                if (param_id.isEmpty()) {
                    ok_btn_img.setEnabled(false);
                    ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                } else {
                    ok_btn_img.setEnabled(true);
                    ok_btn_img.setBackgroundResource(R.drawable.delete);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });
                return view;
            }
        };
    }

    /**
     * Shared by the Yes and No buttons of the confirm dialog; the which argument tells them apart.
     */
    DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes passes the selected game ids to MyAdapter.deleteCheckItems; No does
                    // nothing, and the dialog closes either way.
                    MyAdapter.deleteCheckItems(param_id);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Back finishes this screen and returns no result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
