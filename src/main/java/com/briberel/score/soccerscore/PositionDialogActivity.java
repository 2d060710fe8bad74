/*
 * Lets the user pick a field position (GK, DF, MF or FW) for a player placed in a lineup grid slot
 * and sends that change to the server. onCreate reads the uniform number, grid slot, side flag and
 * the optional member JSON and outgoing-player data from the launching Intent. It takes the game
 * id and starter count from the DataHolder singleton and pre-fills the text field with a suggested
 * position. The four position buttons set in_lineup_position, which the OK handler's background
 * task reads to build a one-entry lineup list; it posts that list when opposition is 1 and puts it
 * otherwise, closing the dialog on success or showing a toast on failure.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionDialogActivity extends Activity {

    /**
     * Uniform number of the incoming player; it is sent only on the opposition 1 path, as
     * in_lineup_uniform_number.
     */
    private String uniform_num;
    /**
     * Lineup id and position code ("1" to "4") of the player being replaced, set only when the
     * Intent carries them; when present, the position code takes precedence over the grid default.
     */
    private String out_lineup_id;
    private String out_lineup_position;
    /**
     * Side flag parsed from a string extra: 1 selects the post path keyed by uniform number, and
     * any other value selects the put path keyed by the member JSON's lineup_id.
     */
    private Integer opposition;
    private String game_id;
    private Integer starters;
    /**
     * Grid slot as a string; it is parsed and used as an index into postion_select and
     * position_default, so it must lie between 0 and starters minus 1.
     */
    private String grid_index;
    /**
     * Position code for each grid slot at the current starter count, where 1 to 4 mean GK, DF, MF
     * and FW, the same mapping the buttons use; with 7 starters, slot 4 gives 3 (MF).
     */
    private int[] postion_select;
    /**
     * Label for each slot, parallel to postion_select.
     */
    private String[] position_default;
    private String member;
    /**
     * 0 means no position button has been tapped yet; after a tap it holds 1 to 4.
     */
    private Integer in_lineup_position = 0;
    /**
     * Parsed from the "member" extra and left null when that extra is absent or not valid JSON.
     */
    private JSONObject job_member;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_position_demo);

        final EditText edinput = (EditText) this.findViewById(R.id.posinput);
        final Button pos1 = (Button) this.findViewById(R.id.pos1);
        final Button pos2 = (Button) this.findViewById(R.id.pos2);
        final Button pos3 = (Button) this.findViewById(R.id.pos3);
        final Button pos4 = (Button) this.findViewById(R.id.pos4);
        final Button modal_close = (Button) this.findViewById(R.id.modal_close);
        final Button modal_ok = (Button) this.findViewById(R.id.modal_ok);


        Intent my_intent = this.getIntent();


        uniform_num = my_intent.getStringExtra("uniform_num");
        grid_index = my_intent.getStringExtra("grid_index");
        // The extra must be present and numeric, or Integer.valueOf throws NumberFormatException.
        opposition = Integer.valueOf(my_intent.getStringExtra("opposition"));
        if (getIntent().hasExtra("member")) {
            String json_member = getIntent().getExtras().getString("member");
            try {
                job_member = new JSONObject(json_member);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (my_intent.hasExtra("out_lineup_id")) {
            out_lineup_id = my_intent.getStringExtra("out_lineup_id");
        }
        if (my_intent.hasExtra("out_lineup_position")) {
            out_lineup_position = my_intent.getStringExtra("out_lineup_position");
        }

        DataHolder holder = DataHolder.getInstance();
        game_id = holder.getGameId();
        starters = holder.getStarters();

        // Only starter counts from 4 to 11 have a layout, and the length switch below depends on
        // one having been chosen.
        switch (starters) {
            case 4:
                // With 4 starters there is one GK and three MF and no DF or FW slot.
                postion_select = new int[]{1,3,3,3};
                break;
            case 5:
                postion_select = new int[]{1,2,3,3,4};
                break;
            case 6:
                postion_select = new int[]{1,2,2,3,3,4};
                break;
            case 7:
                postion_select = new int[]{1,2,2,2,3,3,4};
                break;
            case 8:
                postion_select = new int[]{1,2,2,2,3,3,3,4};
                break;
            case 9:
                postion_select = new int[]{1,2,2,2,3,3,3,3,4};
                break;
            case 10:
                postion_select = new int[]{1,2,2,2,2,3,3,3,3,4};
                break;
            case 11:
                postion_select = new int[]{1,2,2,2,2,3,3,3,3,4,4};
                break;
            default:
                break;
        }

        Integer position_index = Integer.parseInt(grid_index);

        // Labels are keyed by array length, which equals the starter count, so slot i's label
        // matches code postion_select[i]; with 5 starters, slot 4 is code 4 and "FW".
        switch (postion_select.length) {
            case 4:
                position_default = new String[]{"GK", "MF", "MF", "MF"};
                break;
            case 5:
                position_default = new String[]{"GK", "DF", "MF", "MF", "FW"};
                break;
            case 6:
                position_default = new String[]{"GK", "DF", "DF", "MF", "MF", "FW"};
                break;
            case 7:
                position_default = new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "FW"};
                break;
            case 8:
                position_default = new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "MF", "FW"};
                break;
            case 9:
                position_default = new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW"};
                break;
            case 10:
                position_default = new String[]{"GK", "DF", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW"};
                break;
            case 11:
                position_default = new String[]{"GK", "DF", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW", "FW"};
                break;
        }

        // Still the initial 0 at this point, because no button can have been tapped yet, so the
        // field is always pre-filled here.
        if (in_lineup_position == 0) {
            if (out_lineup_position != null) {
                String position = "";
                // Turns the outgoing player's code into its label; an unknown code leaves the
                // field empty.
                switch (out_lineup_position) {
                    case "1":
                        position = "GK";
                        break;
                    case "2":
                        position = "DF";
                        break;
                    case "3":
                        position = "MF";
                        break;
                    case "4":
                        position = "FW";
                        break;
                    default:
                        break;
                }
                edinput.setText(position);
            } else {
                // Grid default for the slot; with 9 starters, slot 8 shows "FW".
                String position = position_default[position_index];
                edinput.setText(position);
            }


        }


        // Each button shows its label and records its code; saving reads only in_lineup_position,
        // never the text field's contents.
        pos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edinput.setText("GK");
                in_lineup_position = 1;
            }
        });
        pos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edinput.setText("DF");
                in_lineup_position = 2;
            }
        });
        pos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edinput.setText("MF");
                in_lineup_position = 3;
            }
        });
        pos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edinput.setText("FW");
                in_lineup_position = 4;
            }
        });

        modal_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionDialogActivity.this.finish(); // 画面を閉じる
            }
        });

        modal_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog stays open until the background task reports success.
                loadContactsTabSave(); // 保存できたら画面を閉じる
            }
        });
    }

    /**
     * ラインナップの変更を送信する
     */
    @SuppressLint("StaticFieldLeak")
    private void loadContactsTabSave() {
        // Builds the lineup entry on the UI thread in onPreExecute, sends it off the UI thread in
        // doInBackground, then closes the dialog or shows a toast in onPostExecute, touching the
        // activity's fields at each step.
        new AsyncTask<Void, Void, Boolean>() {

            // Holds at most one entry, and this list is the request body.
            private List<Map<String, Object>> lineups = new ArrayList<>();
            private Map<Integer, Object> numbers = new HashMap<>();
            // Becomes "4000" when the server's raw response is exactly that string.
            String error_status = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The own side is identified by uniform number, the other side by lineup_id taken
                // from the member JSON.
                if (opposition.equals(1)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("grid_index", grid_index);
                    map.put("in_lineup_uniform_number", uniform_num);

                    // Position is resolved in this order: a tapped button, then the outgoing
                    // player's code (kept as a String), then the grid default; with no tap, no
                    // outgoing player, 11 starters and slot 9, this sends 4.
                    if (in_lineup_position.equals(0)) {
                        if (out_lineup_position != null) {
                            map.put("in_lineup_position", out_lineup_position);
                        } else {
                            int index = Integer.valueOf(grid_index);
                            map.put("in_lineup_position", postion_select[index]);
                        }

                    } else {

                        map.put("in_lineup_position", in_lineup_position);
                    }
                    if (out_lineup_position != null) {
                        // Outgoing fields are included only when supplied, converted to Integer.
                        map.put("out_lineup_position", Integer.valueOf(out_lineup_position));
                    }
                    if (out_lineup_id != null) {
                        map.put("out_lineup_id", Integer.valueOf(out_lineup_id));
                    }
                    lineups.add(map);
                } else {
                    // Without member JSON no entry is added, and an empty list is sent.
                    if (job_member !=null){
                        try {
                            Log.d("@@@@job_member@@@@", String.valueOf(job_member));
                            // getString throws JSONException when a key is missing, which skips
                            // adding the entry.
                            JSONObject jsonObj = new JSONObject(String.valueOf(job_member));
                            jsonObj.getString("lineup_uniform_number");
                            String lineup_id = jsonObj.getString("lineup_id");
                            Map<String, Object> map = new HashMap<>();
                            map.put("grid_index", grid_index);
                            map.put("in_lineup_id", lineup_id);

                            if (in_lineup_position.equals(0)) {
                                if (out_lineup_position != null) {
                                    map.put("in_lineup_position", out_lineup_position);
                                } else {
                                    int index = Integer.valueOf(grid_index);
                                    map.put("in_lineup_position", postion_select[index]);
                                }
                            } else {
                                map.put("in_lineup_position", in_lineup_position);
                            }
                            if (out_lineup_position  != null) {
                                map.put("out_lineup_position", Integer.valueOf(out_lineup_position));
                            }
                            if (out_lineup_id != null) {
                                map.put("out_lineup_id", Integer.valueOf(out_lineup_id));
                            }
                            lineups.add(map);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {

                // Application context is handed to the HTTP helper instead of the activity.
                Context context = getApplicationContext();
                String response = null;
                Log.d("!!!!!ErrorLineupSave", String.valueOf(lineups));
                if (opposition.equals(1)) {
                    response = HttpHelper.postScoreMember(context, 1, game_id, lineups);
                } else {
                    Log.d("!!!!Lineups", String.valueOf(lineups));
                    response = HttpHelper.putScoreMember(context, 0, game_id, lineups);
                }
                // A null response counts as failure. Any other response is accepted only if it
                // parses as a JSON object, and its content is not otherwise inspected. A bare
                // "4000" fails to parse, so it returns false with error_status set, and the
                // "already playing" toast is shown.
                if (response != null) {
                    if ("4000".equals(response)) {
                        error_status = "4000";
                    }
                    try {
                        Log.d("Response JSONTAP!!", String.valueOf(new JSONObject(response)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("!!!!!Error", String.valueOf(e));
                        return false;
                    }

                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    PositionDialogActivity.this.finish();
                } else {
                    // A "4000" failure shows the already-playing message; every other failure
                    // shows the connection message.
                    if (error_status == "4000") {
                        Toast.makeText(getApplicationContext(), "既に出場しています。", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Returns defaultValue when val is null or not an integer.
            private int parseInt(String val, int defaultValue) {
                try {
                    return Integer.parseInt(val);
                } catch (Exception e) {
                }
                return defaultValue;
            }
        }.execute();
    }
}
