/*
 * Shows the opposing team's starting rows for one game, lets the user pick a substitute's uniform
 * number and position for each row, and posts the resulting substitutions. onCreate reads the game
 * id, lineup and starter count from DataHolder, builds one table row per starter through fillTable
 * and fillRow2, and getMember then loads the opponent lineup over HTTP and fills each row by its
 * grid_index. Tapping a row's substitute button runs openDialog for the number and then
 * openPositionDialog for the position, whose OK stores the choice in backArray and, through
 * setMember, in the numbers map keyed by row index. The save button rejects duplicate numbers with
 * isOverlapPlayers and otherwise runs loadContactsTabSave, which posts the collected entries and
 * closes the screen on success.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabTwoActivity extends Activity {

    public static final String TAG = TabTwoActivity.class.getSimpleName();
    private String game_id;
    private String opp_team_abbr;
    /**
     * Lineup held by DataHolder for this game; findMemberFromLineups searches it by lineup_id.
     */
    private JSONArray lineups;
    /**
     * Both hold the starter count: rowCount sets how many table rows are built, and starters picks
     * the default position arrays in onCreate.
     */
    private Integer rowCount, starters;
    /**
     * Position code chosen in the position dialog (1 GK, 2 DF, 3 MF, 4 FW), or 0 when the row's
     * position text is empty or unknown; openPositionDialog and its buttons write it, and its OK
     * handler passes it to setMember.
     */
    private Integer in_lineup_position = 0;
    /**
     * Opponent lineup array parsed from the server reply in getMember; openDialog reads an entry
     * from it by row index.
     */
    private JSONArray Members;
    /**
     * Points at the same array as Members once at least one entry has been read; checkOverlap
     * collects its lineup_uniform_number values.
     */
    private JSONArray object_save;
    private JSONObject member;
    /**
     * Default position code per row, indexed like the table rows, set in onCreate for 4 to 11
     * starters.
     */
    private int postion_select[] ;
    /**
     * Position names parallel to postion_select, so position_default[i] names the code in
     * postion_select[i]; openPositionDialog uses it to prefill a row with no position shown.
     */
    private String position_default[];
    //相手チーム関数
    private ViewHolder vh = new ViewHolder();
    /**
     * Holds each row's views in four lists filled in row order by fillTable, so the same index
     * reaches the same row's name, number field, substitute button and position.
     */
    private class ViewHolder {
        private List<TextView> oppmemberList = new ArrayList<TextView>();
        private List<EditText> oppbackNumList = new ArrayList<EditText>() ;
        private List<TextView> oppsubStitueList = new ArrayList<TextView>() ;
        private List<TextView> opppostiionList = new ArrayList<TextView>() ;
    }
    //    生成ボタンフラッグ
    private boolean registered = false;
    /**
     * Row index to a map holding the uniform number picked in this screen, as a string under
     * lineup_uniform_number; checkOverlap tests new numbers against it, and a later pick for the
     * same row replaces the entry.
     */
    private Map<Integer, Object> backArray = new HashMap<>();
    private JSONArray curtMembers,curtMembers1;
    /**
     * Set by openDialog from the Members entry at the tapped row.
     */
    private JSONObject object_fill = new JSONObject();

    /**
     * Row index to the substitution entry built by setMember when a pick is confirmed;
     * loadContactsTabSave posts the entries whose in_lineup_position is not 0.
     */
    private Map<Integer, Map<String, Object>> numbers = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabtwo);
        // DataHolder must supply the starter count before any rows are built, since fillTable
        // loops over rowCount.
        DataHolder holder = DataHolder.getInstance();
        game_id = holder.getGameId();
        lineups = holder.getLineups(true);
        rowCount = holder.getStarters();
        starters = rowCount;
        // Team abbreviation passed with the launching intent, shown in the save button label.
        opp_team_abbr = getIntent().getStringExtra("opp_team_abbr");
        // タブ保存ボタンの読み込み
        TextView btn_tab_save = findViewById(R.id.tab_save_btn);
        // Removing the transformation method shows the label exactly as set, without a caps or
        // other transformation from the style.
        btn_tab_save.setTransformationMethod(null);
        btn_tab_save.setText(opp_team_abbr + "の交代を保存");
        //函数が呼ばれる
        fillTable();
        //    保存ボタンのクルック動作
        btn_tab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    // 選手の重複がないかどうかをチェックする
                if( isOverlapPlayers() ) {
                    // Duplicate numbers stop the save with a modal alert whose OK only closes it;
                    // the return leaves the button enabled.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
                    builder.setMessage("選手が重複しています。")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;

                }
                    // The button is disabled before the request so repeated taps cannot start a
                    // second save; loadContactsTabSave enables it again when the request ends.
                    TextView btn_tab_save = (TextView) findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(false);
                    loadContactsTabSave();
                }
        });

//        ポジションの選択
        switch (starters){
            // Codes per row: for 5 starters row 0 is GK, row 1 DF, rows 2 and 3 MF, and row 4 FW.
            // This runs after fillTable, but getMember's onPostExecute is posted to the main
            // thread and cannot run before onCreate returns, so setMember finds the array already
            // set.
            case 4:postion_select = new int[]{1,3,3,3}; break;
            case 5:postion_select = new int[]{1,2,3,3,4}; break;
            case 6:postion_select = new int[]{1,2,2,3,3,4}; break;
            case 7:postion_select = new int[]{1,2,2,2,3,3,4}; break;
            case 8:postion_select = new int[]{1,2,2,2,3,3,3,4}; break;
            case 9:postion_select = new int[]{1,2,2,2,3,3,3,3,4}; break;
            case 10:postion_select = new int[]{1,2,2,2,2,3,3,3,3,4}; break;
            case 11:postion_select = new int[]{1,2,2,2,2,3,3,3,3,4,4}; break;
            default: break;
        }
        // Keyed on the array length, which equals starters, so each name array lines up with
        // postion_select entry for entry.
        switch (postion_select.length){
            case 4:position_default = new String[]{"GK","MF","MF","MF"}; break;
            case 5:position_default = new String[]{"GK","DF","MF","MF","FW"}; break;
            case 6:position_default = new String[]{"GK","DF","DF","MF","MF","FW"}; break;
            case 7:position_default = new String[]{"GK","DF","DF","DF","MF","MF","FW"}; break;
            case 8:position_default = new String[]{"GK","DF","DF","DF","MF","MF","MF","FW"}; break;
            case 9:position_default = new String[]{"GK","DF","DF","DF","MF","MF","MF","MF","FW"}; break;
            case 10:position_default = new String[]{"GK","DF","DF","DF","DF","MF","MF","MF","MF","FW"}; break;
            case 11:position_default = new String[]{"GK","DF","DF","DF","DF","MF","MF","MF","MF","FW","FW"}; break;
            default: break;
        }
    }
//  相手先タブの函数
    public void fillTable(){
        // Builds every row first and then looks the views up again by their row tags; both loops
        // run rowCount times, so list index j is row j.
        TableLayout table = findViewById(R.id.substitue_two_tl);
        for(int i = 0; i < rowCount; i++) {
            fillRow2(table, i);
        }
        TableLayout tl = findViewById(R.id.substitue_two_tl);
        for( int j = 0 ; j < rowCount ; j++ ) {
            // 対戦相手
            String rowtag_member = "member_row_opp_" + j;
            String rowtag_backnum = "backnum_row_opp_" + j;
            String rowtag_sub = "sub_row_opp_" + j;
            String rowtag_position = "back_position_row_" + j;
            vh.oppmemberList.add((TextView) tl.findViewWithTag(rowtag_member));
            vh.oppbackNumList.add((EditText) tl.findViewWithTag(rowtag_backnum));
            vh.oppsubStitueList.add((TextView) tl.findViewWithTag(rowtag_sub));
            vh.opppostiionList.add((TextView) tl.findViewWithTag(rowtag_position));
        }
        // Loading starts only after the lists exist, because its callback writes into them by
        // grid_index.
        getMember();
    }

    // 相手活動の行の取得
    public void fillRow2( TableLayout table, int noRow ){
        // The tags carry the row number so fillTable can find these views with findViewWithTag;
        // they must match the strings built there.
        String rowtag_member = "member_row_opp_" + noRow;
        String rowtag_backnum = "backnum_row_opp_" + noRow;
        String rowtag_sub = "sub_row_opp_" + noRow;
        String rowtag_position = "back_position_row_" + noRow;
        TableLayout tl = findViewById(R.id.substitue_two_tl);
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the table as parent for its layout params but not attached, so addView
        // below attaches it once.
        View fullRow = inflater.inflate( R.layout.row_table_2, tl, false );
        TextView bt_sub = fullRow.findViewById(R.id.substitute_num_opp);//相手活動　交代ボタン
        bt_sub.setTag(rowtag_sub);
        TextView tv_member = fullRow.findViewById(R.id.member_opp);//相手活動　選手名称
        tv_member.setTag(rowtag_member);
        TextView tv_position = fullRow.findViewById(R.id.back_position_opp);//相手活動　位置
        tv_position.setTag(rowtag_position) ;
        EditText ed_back_num1 = fullRow.findViewById(R.id.back_num_opp);//相手活動　背番号
        ed_back_num1.setTag(rowtag_backnum);
        // The row index is captured for the listener and passed as a string, which openDialog and
        // openPositionDialog parse back with Integer.parseInt.
        final int finalI1 = noRow;
        bt_sub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDialog(String.valueOf(finalI1));

            }
        });

        table.addView(fullRow);
    }
//  選手情報を取得して表示する。
    @SuppressLint("StaticFieldLeak")
    private void getMember() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // 1 selects the opposing side, as in the save request.
                Integer opposition = 1;
                boolean result;
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getScoreMember(context,opposition,game_id);
                // A null reply counts as failure and leaves the table unfilled.
                if (jsonStr == null) {
                    result = false;
                } else {
                    try {
                        // getJSONArray throws when lineups is missing or not an array; the catch
                        // then reports false.
                        Members = new JSONObject(jsonStr).getJSONArray("lineups");
                        Log.d(TAG, "lineups=" +Members.toString());
                        result = Members == null ? false : true;
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        result = false;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Runs on the main thread, so it may update the row views.
                    for (int i = 0; i < Members.length(); i++) {
                        JSONObject object = Members.optJSONObject(i);
                        Log.d("!!!!Memberjson", String.valueOf(object));
                        // Reassigned to the same array on each pass; with an empty array it stays
                        // null and checkOverlap finds no loaded numbers.
                        object_save = Members;
                        if (object != null) {
                            int id = object.optInt("lineup_id", -1);

                            int pos = object.optInt("lineup_position", -1);
                            int grid_index = object.optInt("grid_index", -1);
                            try {
                                // The current id and position are copied to out_ keys on the same
                                // object; after setMember tags the row with it,
                                // loadContactsTabSave reads them back as the outgoing player.
                                object.put("out_lineup_id", id);
                                object.put("out_lineup_position", pos);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            // Entries without lineup_id read as -1 and are skipped. grid_index
                            // chooses the row, so it has to lie between 0 and rowCount - 1 for the
                            // list lookups.
                            if (id >= 0) {
                                member = findMemberFromLineups(id);
                                // With flg_ok false only the name and position are shown, and no
                                // substitution entry is built. pos becomes in_pos, so the loaded
                                // position is shown; a missing position (-1) leaves the text
                                // unchanged, and 0 falls back to the row default.
                                setMember(grid_index, object, false, pos, -1);
                                setBackNum(grid_index, object);
                            }
                        }
                    }
                }

                super.onPostExecute(result);
            }
        }.execute();
    }
//  linupsのチェック
    private JSONObject findMemberFromLineups(int lineup_id) {
        // Linear scan returning the first entry whose lineup_id matches, or null; entries that are
        // not objects or lack lineup_id (read as -1) never match a non-negative id.
        JSONObject result = null;
        for( int i = 0 ; i < lineups.length() ; i++ ) {
            JSONObject object = lineups.optJSONObject(i);
            if(object != null) {
                int id = object.optInt("lineup_id", -1);
                if( id == lineup_id ) {
                    result = object;
                    break;
                }
            }
        }
        return result;
    }
//  選手名をフォーム上に表示する。
    private void setMember(int index, JSONObject object,boolean flg_ok,Integer in_pos,Integer uni_num) {
        // Shows one row's player and position, and with flg_ok true also records the row's
        // substitution in numbers. in_pos is a position code from 1 to 4, or 0 to fall back to the
        // loaded or default position; uni_num is -1 when no number was chosen.
        TextView member = vh.oppmemberList.get(index);
        // The tag is the lineup object set by an earlier call, turned into JSON text; a row with
        // no tag gives the text null, so the parse below fails and the values stay -1.
        String obj = String.valueOf(member.getTag());
        Integer lineup_position = -1;
        if (flg_ok){
            Integer  lineup_id = -1;
            Integer grid_index = -1;
            Integer pos = -1;
            try {
                JSONObject object_tag = new JSONObject(obj);
                // The casts expect whole numbers; a missing key throws JSONException, which leaves
                // that value and the later ones at -1.
                lineup_id = (Integer) object_tag.get("lineup_id");
                lineup_position = (Integer) object_tag.get("lineup_position");
                grid_index = (Integer) object_tag.get("grid_index");
                pos = (Integer) object_tag.get("lineup_position");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // optInt gives 0, not -1, when lineup_id is missing, so in_lineup_id is still written
            // in that case.
            Integer id = -1;
            if (object != null) {
                id = object.optInt("lineup_id");
            }
            try {
                if(id != -1){
                    object.put("in_lineup_id", id);
                }
                if(lineup_id != -1){
                }

                if(pos != -1){
                }
                   // Keys are added only for known values. Example: a row loaded with lineup_id
                   // 12, lineup_position 3 and grid_index 2, confirmed with number 8 and code 2,
                   // gives out_lineup_position 3, grid_index 2, out_lineup_id 12,
                   // in_lineup_uniform_number 8 and in_lineup_position 2.
                   Map<String, Object> person = new HashMap<>();
                if(pos != -1){
                    person.put("out_lineup_position", pos);
                }
                if(grid_index != -1){
                    person.put("grid_index", grid_index);
                }else {
                    // Without a grid_index from the tag, the row index is sent.
                    person.put("grid_index", index);
                }
                if(lineup_id != -1){
                    person.put("out_lineup_id", lineup_id);
                }
                if(uni_num != -1){
                    person.put("in_lineup_uniform_number", uni_num);
                }
                // in_pos 0 means no position was picked: the tagged position is used, else the
                // row's default code, so an untagged row 0 gets 1 (GK).
                if(in_pos == 0){
                    if(lineup_position == -1){
                        person.put("in_lineup_position",postion_select[index]);
                    }else {
                        person.put("in_lineup_position",lineup_position);
                    }
                }else {
                    person.put("in_lineup_position",in_pos);
                }
                // One entry per row; confirming the same row again replaces it.
                numbers.put(index, person);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
//      Display members on screen
        if (object != null) {
            // Runs only for a non-null object; with null, the name and tag stay as they are, so a
            // later flg_ok call still reads the tag set when the lineup loaded.
            String lastName = object.optString("lineup_last_name");
            String firstName = object.optString("lineup_first_name");
            vh.oppmemberList.get(index).setText(lastName+firstName);
            // The tag becomes the lineup object itself; String.valueOf on it later yields its JSON
            // text.
            vh.oppmemberList.get(index).setTag(object);
        }
        // Resolution order: in_pos when non-zero, else the tagged position, else the code named by
        // the current position text, else the row default. A row showing DF with in_pos 0 and no
        // tagged position resolves to 2 and shows DF again.
        Integer backposition = 0;
        if(in_pos == 0){
            if(lineup_position == -1){
                if(!vh.opppostiionList.get(index).getText().equals("")){
                    String backpos = (String) vh.opppostiionList.get(index).getText();
                    switch (backpos){
                        case "GK": backposition = 1;break;
                        case "DF": backposition = 2;break;
                        case "MF": backposition = 3;break;
                        case "FW": backposition = 4;break;
                        default:break;
                    }
                }
                else {
                    backposition = postion_select[index];
                }
            }else {
                backposition = lineup_position;
            }
        }else{
            backposition = in_pos;
        }
//      ポジション名を表示する

        switch (backposition){
            // Codes outside 1 to 4 leave the position text unchanged.
            case 1:vh.opppostiionList.get(index).setText("GK");break;
            case 2:vh.opppostiionList.get(index).setText("DF");break;
            case 3:vh.opppostiionList.get(index).setText("MF");break;
            case 4:vh.opppostiionList.get(index).setText("FW");break;
            default:break;
        }
    }
//  交代情報のJSONObjectを作成する
    private JSONObject getSubstituteLineup(Integer out_pos,Integer grid_index,String uni_num,Integer out_id,Integer in_pos) {
        // Packs one substitution into a JSONObject under the same keys that setMember puts in
        // numbers; a put that throws is logged and the partly filled object is still returned.
        JSONObject person = new JSONObject();
        try {
            person.put("out_lineup_position", out_pos);
            person.put("grid_index", grid_index);
            person.put("in_lineup_uniform_number", uni_num);
            person.put("out_lineup_id", out_id);
            person.put("in_lineup_position", in_pos);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return person;
    }
//  背番号をフォーム上に表示する。
    private void setBackNum(int index,JSONObject object) {
        // Shows the loaded uniform number in the row's field and tags the field with the
        // lineup_id; a missing number shows as empty text, and a null object leaves the field
        // untouched.
        EditText backNum = vh.oppbackNumList.get(index);
        if (object != null) {
            int id = object.optInt("lineup_id");
            String uniformNumber = object.optString("lineup_uniform_number");
            backNum.setText(uniformNumber);
            backNum.setTag(id);
        }
    }
//  背番号のモードボタン
    private void openDialog(final String param) {
        // Builds a numeric keypad dialog for the row given by param; each digit button appends its
        // digit only while the entry has at most two characters, so the keypad builds numbers of
        // one to three digits.
        final Dialog dialog_mem = new Dialog(this);
        dialog_mem.setContentView(R.layout.dialog_demo);
        EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);
        dialog_mem.show();
        dialog_mem.findViewById(R.id.num1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                // Length 2 still passes and takes a third digit; at 3 the tap is ignored.
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "1");
                }

            }
        });
        dialog_mem.findViewById(R.id.num2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "2");
                }
            }
        });
        dialog_mem.findViewById(R.id.num3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "3");
                }
            }
        });
        dialog_mem.findViewById(R.id.num4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "4");
                }
            }
        });
        dialog_mem.findViewById(R.id.num5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "5");
                }
            }
        });
        dialog_mem.findViewById(R.id.num6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "6");
                }
            }
        });
        dialog_mem.findViewById(R.id.num7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "7");
                }
            }
        });
        dialog_mem.findViewById(R.id.num8).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "8");
                }
            }
        });
        dialog_mem.findViewById(R.id.num9).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "9");
                }
            }
        });
        dialog_mem.findViewById(R.id.num0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);

                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length() <= 2){
                    edinput.setText(str + "0");
                }
            }
        });
        dialog_mem.findViewById(R.id.modal_clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);
                edinput.setText("");
            }
        });
        dialog_mem.findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_mem.dismiss();
            }
        });

        dialog_mem.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input shows an alert and keeps the dialog open; a number already in use
                // shows an alert, clears the input and also keeps it open.
                if (!TextUtils.isEmpty(edinput.getText())) {
                    String check;
                    check = String.valueOf(edinput.getText());
//                    背番号重複できない方式
                    if(checkOverlap(check)){
                        DialogHelper.alert(TabTwoActivity.this, R.string.msg_back_number_identical)
                                .setPositiveButton("OK", null)
                                .show();
                        edinput.setText("");
                        return;
                    }
                }
                else {
                    DialogHelper.alert(TabTwoActivity.this, R.string.msg_no_back_number)
                            .setPositiveButton("OK", null)
                            .show();
                    return ;
                }
                Integer uni_num = -1;
                EditText tv_member = vh.oppbackNumList.get(Integer.parseInt(param));
                if (!TextUtils.isEmpty(((EditText) edinput).getText())) {
                    // Members is null when loading failed, so object_fill is null then;
                    // optJSONObject also gives null past the end of the array.
                    object_fill = Members == null ? null : Members.optJSONObject(Integer.parseInt(param));
                    EditText edinput  = (EditText)dialog_mem.findViewById(R.id.numinput);
                    // Parses the typed text into the number later stored in backArray and sent as
                    // in_lineup_uniform_number.
                    uni_num = Integer.valueOf( String.valueOf(edinput.getText()));
                    Log.d("!!!!Memberjson", String.valueOf(object_fill));
                }
                // The position dialog opens with the number just taken; the keypad is dismissed
                // only after that.
                openPositionDialog(String.valueOf(((EditText) edinput).getText()), param,null,uni_num);
                dialog_mem.dismiss();
            }
        });
    }

//  背番号重複チェック
    private Boolean checkOverlap(String check_num){
        // True when the number is already used by a loaded player or was picked for any row in
        // this screen.
        List<String> result = new ArrayList<>();
        // Parsing and printing again removes leading zeros, so 07 is compared as 7 against the
        // stored strings; text that is not a number throws NumberFormatException.
        Integer check = Integer.valueOf( check_num);
        if (object_save != null) {
            for (int i = 0; i < object_save.length(); i++) {
                try {
                    // An entry without lineup_uniform_number is logged and skipped.
                    JSONObject temp = object_save.getJSONObject(i);
                    String uni_num = temp.getString("lineup_uniform_number");
                    result.add(uni_num);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The loaded numbers include the player leaving this same row, so reusing that number is
        // also reported.
        if (result.contains(String.valueOf(check))) {
            return true;
        }


        // Numbers picked earlier count too, including the one already chosen for this row, so
        // entering it again is reported.
        for (Map.Entry<Integer, Object> entry : backArray.entrySet()) {
            Map<String,Object> obj_temp = (Map<String, Object> ) entry.getValue();
            if(obj_temp.get("lineup_uniform_number").equals(String.valueOf(check))){
                return true;
            }
        }

        return false;

    }
//  背番号登録時のポジション選択
    private void openPositionDialog(String backnum,final String param,final JSONObject fill_obj,final Integer uni_num) {
        final Dialog dialog_mem = new Dialog(this);
        dialog_mem.setContentView(R.layout.dialog_position_demo);
        // Seeds in_lineup_position from the row's shown position, so pressing OK without a
        // position button keeps it; empty or other text gives 0.
        final String backpos = (String) vh.opppostiionList.get(Integer.parseInt(param)).getText();
        switch (backpos){
            case "GK": in_lineup_position = 1;break;
            case "DF": in_lineup_position = 2;break;
            case "MF": in_lineup_position = 3;break;
            case "FW": in_lineup_position = 4;break;
            default: in_lineup_position = 0; break;
        }
        Integer position_index = Integer.parseInt(param);
        // An empty position prefills the row's default name while the code stays 0, which
        // setMember turns into postion_select at this row, the same position because the two
        // arrays are parallel.
        if(vh.opppostiionList.get(position_index).getText().equals("")){
            EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
            String position = position_default[position_index];
            edinput.setText(position);
        }else {
            EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
            edinput.setText(vh.opppostiionList.get(position_index).getText());

        }

        dialog_mem.show();

        dialog_mem.findViewById(R.id.pos1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
                edinput.setText("GK");
                // Each button sets the shown name and the matching code together.
                in_lineup_position = 1;

            }
        });
        dialog_mem.findViewById(R.id.pos2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
                edinput.setText("DF");
                in_lineup_position = 2;
            }
        });
        dialog_mem.findViewById(R.id.pos3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
                edinput.setText("MF");
                in_lineup_position = 3;
            }
        });
        dialog_mem.findViewById(R.id.pos4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
                edinput.setText("FW");
                in_lineup_position = 4;
            }
        });

        dialog_mem.findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_mem.dismiss();
            }
        });

        dialog_mem.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edinput  = (EditText)dialog_mem.findViewById(R.id.posinput);
                // Records the number for the row in backArray before setMember runs, so
                // checkOverlap sees it on the next pick; the number field then shows uni_num as
                // text.
                EditText et_mem = vh.oppbackNumList.get(Integer.parseInt(param));
                String backNumber = String.valueOf(uni_num);
                Map<String,Object> person = new HashMap<>();
                person.put("lineup_uniform_number",backNumber);
//              背番号の順でリスト登録して、ロックする。
                backArray.put(Integer.parseInt(param),person );
                et_mem.setText( String.valueOf(uni_num) );
                try {
                    // fill_obj may be null, as openDialog passes it; then only numbers and the
                    // field change, and the row's tag keeps the loaded player.
                    if(fill_obj != null){
                        fill_obj.put("lineup_position", in_lineup_position);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // flg_ok true makes setMember build this row's substitution entry from the tag,
                // in_lineup_position and uni_num.
                setMember(Integer.parseInt(param), fill_obj,true,in_lineup_position,uni_num);
                setBackNum(Integer.parseInt(param), fill_obj);
                dialog_mem.dismiss();
            }
        });
    }
//    選手の背番号重複チェック
    private Boolean isOverlapPlayers()
    {
        // Only fields holding one to nine digits take part, so empty fields never clash and nine
        // digits always fit an int; numbers are compared as ints, so 07 and 7 clash.
        Set<Integer> checkNumberHash = new HashSet<>();    // 背番号HASHリスト
        for (int index = 0; index < vh.oppbackNumList.size(); index++)
        {
            EditText backNum = vh.oppbackNumList.get(index);    // 背番号フォーム取得
            if(backNum.getText().toString().matches("\\d{1,9}")){
                if( checkNumberHash.contains( Integer.parseInt(backNum.getText().toString()) ) )
                    return true;

                checkNumberHash.add(Integer.parseInt(backNum.getText().toString()));
            }
        }
        return false;
    }

//  タブの保存
    @SuppressLint("StaticFieldLeak")
    private void loadContactsTabSave() {
        // onPreExecute gathers data from the views and maps on the main thread, doInBackground
        // posts it, and onPostExecute finishes or shows an error.
        new AsyncTask<Void, Void, Boolean>() {
            private boolean api_flg = false;

            // Shadows the activity field of the same name; it holds one map per row, rebuilt from
            // the row's tag and number field.
            private List<Map<String, Object>> lineups = new ArrayList<>();
            private List<Map<String, Object>> changeMembers;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                changeMembers = new ArrayList<>();
                // Rows without a confirmed pick have no entry in numbers and are not sent. An
                // entry whose in_lineup_position is 0 is dropped; every entry carries that key,
                // because setMember puts it on each path.
                for (Map.Entry<Integer, Map<String, Object>> entry : numbers.entrySet()) {
                    Map<String,Object> changeMember = entry.getValue();
                    if (!changeMember.get("in_lineup_position").equals(0)) {
                        changeMembers.add(changeMember);
                    }
                }
                for (int index = 0; index < vh.oppmemberList.size(); index++) {
                    EditText backNum = vh.oppbackNumList.get(index);
                    String number = backNum.getText().toString();
                    TextView member = vh.oppmemberList.get(index);
                    JSONObject object = null;
                    // A row with no tag gives the text null, the parse throws, and the row is
                    // skipped.
                    String obj = String.valueOf(member.getTag());
                    try {
                        object = new JSONObject(obj);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    if(object != null){
                        Map<String,Object> map = new HashMap<>();

                        // out_lineup_id and out_lineup_position come from the keys getMember added
                        // to the tagged object; missing keys read as 0 through optInt.
                        map.put("grid_index",  object.optInt("grid_index"));
                        map.put("out_lineup_id",  object.optInt("out_lineup_id"));
                        map.put("in_lineup_position",  object.optInt("in_lineup_position"));
                        map.put("out_lineup_position",  object.optInt("out_lineup_position"));
                        map.put("in_lineup_uniform_number", number);
                        lineups.add(map);
                    }


                }

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Integer opposition = 1;                       // 1:対戦相手
                boolean result;

                Context context = getApplicationContext();

                Log.d("!!!!!ErrorLineupSave", String.valueOf(lineups));
                Log.d("!!!!!ErrorLineupSave111", String.valueOf(changeMembers));
                // With nothing to send, no request is made and the save counts as successful.
                if (!changeMembers.isEmpty()) {
                    String jsonStr = HttpHelper.postScoreMember(context,opposition, game_id,changeMembers ) ;
                    // Any non-null reply counts as success; its content is not read.
                    if (jsonStr == null){
                        result = false;
                    }
                    else {
                        result = true;
                    }
                } else {
                    result = true;
                }
                return result;
            }
            // Returns the parsed value, or defaultValue when text is not a whole number.
            private int parseInt( String text, int defaultValue ) {
                try {
                    defaultValue = Integer.parseInt( text );
                } catch( Exception ignore ) {
                }

                return defaultValue ;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // On success the activity closes; on failure a toast asks the user to check the
                // connection and the button is enabled again so the save can be retried.
                if (aBoolean) {
                    TextView btn_tab_save = (TextView) findViewById(R.id.tab_save_btn);
                    btn_tab_save.setEnabled(true);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                    findViewById(R.id.tab_save_btn).setEnabled(true);
                }
            }
        }.execute();
    }
}
