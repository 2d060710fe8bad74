/*
 * Shows one team's starting lineup as a table, one row per starter, and lets the user swap a
 * starter for a reserve and then save the swaps. onCreate reads the game id, roster and starter
 * count from DataHolder and builds the rows. It then fetches the current lineup from the server
 * and fills each row by its grid_index. Tapping a row's substitute cell fetches the reserves and
 * shows them in a list dialog, then a position dialog; confirming puts the reserve into the row
 * through setMember, which records the in/out change in numbers. The save button sends the
 * recorded changes and closes the activity on success.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views are reached through the ViewHolder lists, and each list's index is the table row
 * index. The same index is the grid_index sent by the server and the key used in numbers and
 * backArray.
 */
public class TabOneActivity extends Activity {
    public static final String TAG = TabOneActivity.class.getSimpleName();
    private String team_abbr;
    private String game_id;
    /**
     * Number of table rows; onCreate copies it from the starter count.
     */
    private Integer rowCount ;
    private Integer starters;
    /**
     * Default position code for each row, where 1 is GK, 2 is DF, 3 is MF and 4 is FW. setMember
     * uses it when a row has no position yet.
     */
    private int[] postion_select;
    /**
     * Position code picked in the position dialog. It is 0 when the row's label is empty and no
     * button has been pressed.
     */
    private Integer in_lineup_position=0;
    /**
     * Position labels per row, in the same order and with the same codes as postion_select; they
     * prefill the position dialog for a row with no label.
     */
    private String[] position_default;
    private Dialog dialog_member;
    /**
     * Reserve tapped in the list dialog. It is cleared to null whenever either dialog closes, so a
     * stale pick never carries over.
     */
    private JSONObject object_pos;
    /**
     * Set to Members when the reserve list loads, then handed to the save task.
     */
    private JSONArray object_save;
    /**
     * Roster taken from DataHolder; findMemberFromLineups searches it by lineup_id.
     */
    private JSONArray lineups;
    private ViewHolder vh = new ViewHolder();
    /**
     * Chooses which dialog a substitute tap opens: the reserve list when true, the number keypad
     * when false. Nothing shown here changes it.
     */
    private boolean registered = true;
    /**
     * Pending substitutions keyed by row index. A second swap on the same row replaces that row's
     * entry.
     */
    private Map<Integer, Map<String, Object>> numbers = new HashMap<Integer, Map<String, Object>>();
    /**
     * Position of the highlighted reserve in the list dialog; it is reset to -1 each time the
     * dialog opens.
     */
    private Integer mSelectedItem;
    private Boolean mselected = false;
    /**
     * Row index to a map holding the uniform number picked for that row. checkOverlap reads it to
     * refuse a number already placed in another row.
     */
    private Map<Integer, Object> backArray  = new HashMap<Integer,Object>();
    /**
     * Last lineups array read from the server by getMember.
     */
    private JSONArray Members;
    private JSONObject member;
    /**
     * Set when a substitute tap starts loading reserves. It is cleared on load failure or when the
     * reserve dialog is dismissed, so repeated taps start only one load and one dialog.
     */
    private boolean isBusy = false;

    @Override
    @SuppressLint("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        // DataHolder must already hold the game id, lineups and starter count before this screen
        // opens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabone);

        DataHolder holder = DataHolder.getInstance();
        this.game_id = holder.getGameId();
        this.lineups = holder.getLineups(false);
        this.starters = holder.getStarters();
        this.rowCount = this.starters;
        this.team_abbr = this.getIntent().getStringExtra("team_abbr");
        TextView btn_tab_save = (TextView)findViewById(R.id.tab_save_btn);
        btn_tab_save.setTransformationMethod(null);
        btn_tab_save.setText(this.team_abbr+"の交代を保存");
        // fillTable runs before postion_select is set, but that is fine: rows are only filled in
        // getMember's onPostExecute, which runs on the main thread after onCreate returns.
        fillTable();
        btn_tab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap can't send the save twice; the
                // save task turns it back on only on failure.
                TabOneActivity.this.findViewById(R.id.tab_save_btn).setEnabled(false);
                loadContactsTabSave(object_save);
            }
        });
        // Only starter counts 4 to 11 have an entry here. postion_select.length is read on the
        // next switch, so the count is expected in that range. For example, 7 starters gives
        // {1,2,2,2,3,3,4}: one GK, three DF, two MF and one FW.
        switch (this.starters) {
            case 4: this.postion_select = new int[]{1, 3, 3, 3}; break;
            case 5: this.postion_select = new int[]{1, 2, 3, 3, 4}; break;
            case 6: this.postion_select = new int[]{1, 2, 2, 3, 3, 4}; break;
            case 7: this.postion_select = new int[]{1, 2, 2, 2, 3, 3, 4}; break;
            case 8: this.postion_select = new int[]{1, 2, 2, 2, 3, 3, 3, 4}; break;
            case 9: this.postion_select = new int[]{1, 2, 2, 2, 3, 3, 3, 3, 4}; break;
            case 10: this.postion_select = new int[]{1, 2, 2, 2, 2, 3, 3, 3, 3, 4}; break;
            case 11: this.postion_select = new int[]{1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4}; break;
        }
        // The labels are picked by the array's length, so they match the codes row for row. With 7
        // rows, row 3 has code 2 and label "DF".
        switch (this.postion_select.length) {
            case 4: this.position_default= new String[]{"GK", "MF", "MF", "MF"}; break;
            case 5: this.position_default= new String[]{"GK", "DF", "MF", "MF", "FW"}; break;
            case 6: this.position_default= new String[]{"GK", "DF", "DF", "MF", "MF", "FW"}; break;
            case 7: this.position_default= new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "FW"}; break;
            case 8: this.position_default= new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "MF", "FW"}; break;
            case 9: this.position_default= new String[]{"GK", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW"}; break;
            case 10: this.position_default= new String[]{"GK", "DF", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW"}; break;
            case 11: this.position_default= new String[]{"GK", "DF", "DF", "DF", "DF", "MF", "MF", "MF", "MF", "FW", "FW"}; break;

        }
    }

    @SuppressLint("StaticFieldLeak")
    private void getMember(final Integer index){
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b;
                Context context = getApplicationContext();
                Integer opposition = 0;
                // Runs off the main thread. A null response becomes false, and then no row is
                // touched.
                String jsonStr = HttpHelper.getScoreMember(context,opposition,game_id);
                if(jsonStr == null){
                    b = false;
                }else{
                    try {
                        // getJSONArray throws if the key is missing, so a response without
                        // "lineups" takes the catch path and returns false.
                        JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("lineups");
                        Members = jsonArray;
                        Log.d(TAG, "lineups=" + Members.toString());
                        b = Members == null ? false : true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        b = false;
                    }
                }
                return b;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread, so it may touch the row views. Each entry's grid_index
                // picks the row, so it must lie between 0 and rowCount-1 to index the ViewHolder
                // lists.
                if(result){
                    for(int i=0; i<Members.length(); i++){
                        JSONObject object = Members.optJSONObject(i);
                        Log.d("!!!!Memberjson", String.valueOf(object));
                        if(object!=null){
                            int id = object.optInt("lineup_id",-1);
                            int pos = object.optInt("lineup_position",-1);
                            int grid_index = object.optInt("grid_index",-1);
                            try
                            {
                                // The server's lineup_id is copied into in_lineup_id on the
                                // object, which becomes the row's tag. The save step later reads
                                // in_lineup_id from that tag.
                                object.put("in_lineup_id",id);

                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                            // Entries with no lineup_id (read as -1) are skipped. flg_ok is false,
                            // so filling rows from the server records no change in numbers.
                            if(id >= 0) {
                                // Only the member field is updated with the matching roster entry;
                                // the row is drawn from the server object itself.
                                member = findMemberFromLineups(id);
                                // When one row is asked for, only the entry whose grid_index
                                // equals that row is drawn. For example, getMember(2) redraws row
                                // 2 and leaves the other rows alone.
                                if(index!=-1){
                                    if(grid_index==index){
                                        setMember(grid_index, object, false, pos);
                                        setBackNum(grid_index, object);
                                    }
                                }else{
                                    setMember(grid_index, object, false, pos);
                                    setBackNum(grid_index, object);

                                }

                            }
                        }
                    }
                }


                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Builds the rows first so their tagged views exist, then collects them into the ViewHolder
     * lists in row order. The rows must be built before the lookups, or findViewWithTag would
     * return null.
     */
    public void fillTable(){

        TableLayout table = findViewById(R.id.substitue_one_tl);

        for (int i = 0; i < this.rowCount; i++) {
            fillRow2(table, i);
        }
        TableLayout tl = (TableLayout)findViewById(R.id.substitue_one_tl);
        for(int j = 0; j < this.rowCount; j++){

            String rowtag_member = "member_row_" + j;
            String rowtag_backnum = "backnum_row_" + j;
            String rowtag_sub="sub_row_" + j;
            String rowtag_position = "back_position_row_"+ j;
            // Each lookup uses the tag that fillRow2 set on that row, so list index j always
            // matches row j.
            vh.memberList.add((TextView)tl.findViewWithTag(rowtag_member));
            vh.backNumList.add((EditText) tl.findViewWithTag(rowtag_backnum));
            vh.subStitueList.add((TextView) tl.findViewWithTag(rowtag_sub));
            vh.postiionList.add((TextView) tl.findViewWithTag(rowtag_position));

        }
        // Fills the rows with the lineup now stored on the server.
        getMember(-1);

    }
    /**
     * Inflates one row and tags its four views with names that end in the row number, so fillTable
     * can find them later. The inflate call passes false so the row is not attached twice;
     * table.addView attaches it at the end.
     */
    public void fillRow2(TableLayout table, int noRow){

        String rowtag_member = "member_row_" + noRow;
        String rowtag_backnum = "backnum_row_" + noRow;
        String rowtag_sub="sub_row_" + noRow;
        String rowtag_position = "back_position_row_"+ noRow;
        TableLayout tl = (TableLayout)findViewById(R.id.substitue_one_tl);
        LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.
                        LAYOUT_INFLATER_SERVICE);
        View fullRow = inflater.inflate(R.layout.row_table, tl, false);
        TextView bt_sub = (TextView)fullRow.findViewById(R.id.substitute_num);
        bt_sub.setTag(rowtag_sub);
        TextView tv_member = (TextView) fullRow.findViewById(R.id.member);
        tv_member.setTag(rowtag_member);
        TextView tv_back_position = (TextView)fullRow.findViewById(R.id.back_position);
        tv_back_position.setTag(rowtag_position);
        EditText ed_back_num1 =  (EditText)fullRow.findViewById(R.id.back_num);
        ed_back_num1.setTag(rowtag_backnum);
        // The row number is copied into a final local so the click listener can capture it.
        final int finalI = noRow;
        bt_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a reserve load or its dialog is open.
                if(!isBusy) {
                    if (registered) {
                        isBusy = true;
                        loadSubstituteMember(finalI);
                    } else {
                        openDialog(String.valueOf(finalI));
                    }
                }
            }

        });

        table.addView(fullRow);

    }
    /**
     * Linear search of the DataHolder roster. It returns the first entry with a matching
     * lineup_id, or null if there is none.
     */
    private JSONObject findMemberFromLineups(int lineup_id) {

        JSONObject result = null;
        for (int i = 0; i < this.lineups.length(); i++) {

            JSONObject object = this.lineups.optJSONObject(i);
            if(object != null){
                int id = object.optInt("lineup_id",-1);
                if(id == lineup_id){
                    result = object;
                    break;
                }
            }
        }

        return result;
    }

   /**
    * Draws a player into a row and sets the position label. When flg_ok is true it also records
    * the swap in numbers. The row's current tag is the object of the player being replaced. Before
    * any fill, the tag is the plain tag string "member_row_N", which fails to parse as JSON, so
    * the out fields stay -1. object must not be null, because its name fields are read after the
    * flg_ok block.
    */
   private void setMember(int index ,JSONObject object, boolean flg_ok, Integer in_pos){

       TextView member = vh.memberList.get(index);
       String obj = String.valueOf(member.getTag());
       Integer grid_index = -1;
       Integer lineup_position_tag = -1;


           // Only a confirmed swap from the position dialog passes true; server refills pass false
           // and record nothing.
           if(flg_ok) {
               Integer lineup_id = -1;
               try {
                   JSONObject object_tag = new JSONObject(obj);
                   // The outgoing player's id and position come from the parsed tag and become the
                   // out fields of this swap.
                   lineup_id = (Integer) object_tag.get("lineup_id");
                   lineup_position_tag = (Integer) object_tag.get("lineup_position");
                   grid_index = object_tag.optInt("grid_index");

               } catch (JSONException e) {
                   e.printStackTrace();
               }
               if (object != null) {
                   try {
                       int id = object.optInt("lineup_id");
                       if (in_pos == 0) {
                           object.put("in_lineup_position", this.postion_select[0]);
                       } else {
                           object.put("in_lineup_position", in_pos);
                       }
                       object.put("in_lineup_id", id);
                       object.put("out_lineup_id", lineup_id);
                       if (lineup_position_tag != -1)
                           object.put("out_lineup_position", lineup_position_tag);
                       Map<String, Object> person = new HashMap<String, Object>();
                       // If the old tag had no grid_index, the row index is used instead.
                       if (grid_index != -1) {
                           person.put("grid_index", grid_index);
                       } else {
                           person.put("grid_index", index);
                       }
                       if (lineup_id != -1)
                           person.put("out_lineup_id", lineup_id);
                       if (lineup_position_tag != -1)
                           person.put("out_lineup_position", lineup_position_tag);
                       // Position rule for the change record: an explicit in_pos wins; otherwise
                       // the outgoing player's position; otherwise the row default. For example,
                       // with in_pos 0, no old position and 7 starters, row 1 gets
                       // postion_select[1], which is 2.
                       if (in_pos == 0) {
                           if (lineup_position_tag == -1) {
                               person.put("in_lineup_position", this.postion_select[index]);
                           } else {
                               person.put("in_lineup_position", lineup_position_tag);

                           }
                       } else {
                           person.put("in_lineup_position", in_pos);
                       }

                       person.put("in_lineup_id", id);
                       // Keyed by row, so swapping the same row twice keeps only the last swap.
                       numbers.put(index, person);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
           }
        String lastName = object.optString("lineup_last_name");
        String firstName = object.optString("lineup_first_name");
       int backposition =0;
        // Same rule for the label. An explicit in_pos wins, then the old tag's position. Then the
        // label already shown, mapped back to its code, or the row default when the label is
        // empty. An unknown label leaves 0, and the switch below then keeps the current text.
        if(in_pos == 0) {
            if(lineup_position_tag == -1) {
                if (vh.postiionList.get(index).getText().equals("")) {
                    backposition =  this.postion_select[index];
                } else {

                    String backpos = (String) vh.postiionList.get(index).getText();
                    switch (backpos) {
                        case "GK":
                            backposition = 1;
                            break;
                        case "DF":
                            backposition = 2;
                            break;
                        case "MF":
                            backposition = 3;
                            break;
                        case "FW":
                            backposition = 4;
                            break;
                    }
                }
            }else{
                backposition = lineup_position_tag;
            }
        }else{
            backposition = in_pos;
        }

        switch (backposition) {
            case 1:
                this.vh.postiionList.get(index).setText("GK");
                break;
            case 2:
                this.vh.postiionList.get(index).setText("DF");
                break;
            case 3:
                this.vh.postiionList.get(index).setText("MF");
                break;
            case 4:
                this.vh.postiionList.get(index).setText("FW");
                break;
        }
        // Name is last name followed by first name with no separator. The JSON object is stored as
        // the tag, so later steps can read it back with String.valueOf and new JSONObject.
        this.vh.memberList.get(index).setText(lastName + firstName);
        this.vh.memberList.get(index).setTag(object);

    }

    /**
     * Shows the uniform number, which is empty if the field is missing, and keeps the lineup_id as
     * the field's tag.
     */
    private void setBackNum(int index, JSONObject object) {
        EditText backNum = this.vh.backNumList.get(index);
        int id = object.optInt("lineup_id");
        String uniformNumber = object.optString("lineup_uniform_number");
        backNum.setText(uniformNumber);
        backNum.setTag(id);

    }

    /**
     * Keypad dialog used when registered is false; the string argument is not read.
     */
    private void openDialog(String param){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_demo);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        final EditText edinput = (EditText)dialog.findViewById(R.id.numinput);
        dialog.show();
        dialog.findViewById(R.id.num1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                // The check is made before the digit is added, so input stops at three digits.
                // "12" becomes "123", and after that taps do nothing.
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"1");
                }
            }
        });
        dialog.findViewById(R.id.num2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"2");
                }
            }
        });
        dialog.findViewById(R.id.num3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"3");
                }
            }
        });
        dialog.findViewById(R.id.num4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"4");
                }
            }
        });
        dialog.findViewById(R.id.num5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"5");
                }
            }
        });
        dialog.findViewById(R.id.num6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"6");
                }
            }
        });
        dialog.findViewById(R.id.num7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"7");
                }
            }
        });
        dialog.findViewById(R.id.num8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"8");
                }
            }
        });
        dialog.findViewById(R.id.num9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"9");
                }
            }
        });
        dialog.findViewById(R.id.num0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                String str = String.valueOf(edinput.getText());
                if(edinput.getText().length()<=2) {
                    edinput.setText(str+"0");
                }
            }
        });

        // Clears the typed number without closing the dialog.
        dialog.findViewById(R.id.modal_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edinput = dialog.findViewById(R.id.numinput);
                edinput.setText("");
            }
        });

        dialog.findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<rowCount; i++) {
                    final  EditText et_mem1 = (EditText)findViewById(2131624103 + i);
                    et_mem1.setText(edinput.getText());
                    dialog.dismiss();
                    openPositionDialog(String.valueOf(edinput.getText()));

                }

            }
        });
    }
    private void openPositionDialog(String param){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_position_demo);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        final EditText edinput = (EditText)dialog.findViewById(R.id.numinput);
        dialog.show();


    }
    @SuppressLint("StaticFieldLeak")
    private void loadSubstituteMember(final int index) {

        new AsyncTask<Void, Void, Boolean>(){
            private JSONArray subMembers;
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b ;

                Context context = getApplicationContext();
                Integer opposition = 0;
                String jsonStr = HttpHelper.getScoreMember(context,opposition,game_id);
                if(jsonStr == null){
                    b = false;

                }else{
                    try {
                        // Reads the reserve array instead of the starter array from the same
                        // response.
                        subMembers = new JSONObject(jsonStr).getJSONArray("reserve_lineups");
                        object_save = Members;
                        Log.d(TAG, "lineups=" + subMembers.toString());
                        for (int i = 0; i < subMembers.length(); i++) {
                            JSONObject object = subMembers.optJSONObject(i);
                            String lastName = object.optString("lineup_last_name");
                            String firstName = object.optString("lineup_first_name");
                            // Adds a combined lineup_name for the list adapter, which shows
                            // lineup_name and lineup_uniform_number.
                            object.put("lineup_name", lastName + firstName);
                            int number = object.optInt("lineup_uniform_number", -1);
                            // A missing or non-numeric uniform number reads as -1 and the key is
                            // removed, so the list cell shows blank rather than a placeholder.
                            if (number == -1)
                                object.remove("lineup_uniform_number");
                        }
                        b = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        b = false;
                    }
                }
                return b;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(result){
                    openDialog(index, subMembers);

                }else{
                    isBusy = false;
                }

                super.onPostExecute(result);
            }

        }.execute();
    }
    /**
     * Shows the reserves as a single-choice list. A tap only records and highlights the choice; OK
     * checks it and moves on to the position dialog.
     */
    private void openDialog(int index, final JSONArray array){

        // -1 matches no list position, so no row is highlighted until the first tap.
        this.mSelectedItem = -1;
        this.dialog_member = new Dialog(this);
        this.dialog_member.setContentView(R.layout.dialog_sublist);

        this.dialog_member.getWindow().setBackgroundDrawable(null);
        LinearLayout layout = (LinearLayout)this.dialog_member.findViewById(R.id.dialog_layout);

        layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // アダプタ用意
        int resource = R.layout.dialog_sublist_item;
        String[] from = {"lineup_name", "lineup_uniform_number"};

        // リスト用意
        ListView lv = (ListView)this.dialog_member.findViewById(R.id.list);

            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // JsonHelper.toMapList turns the JSON array into the row maps the SimpleAdapter binds by
        // key.
        final SimpleAdapter adapter = new SimpleAdapter(
                getApplicationContext(), JsonHelper.toMapList(array),
                resource, from,
                new int[]{R.id.lineup_name, R.id.lineup_uniform_number}
                ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Once a pick has been made, each redrawn cell is grey if it is the picked one and
                // white otherwise. notifyDataSetChanged in the tap handler triggers that redraw.
                if(mselected) {
                    if (position == mSelectedItem) {
                        view.setBackgroundColor(Color.parseColor("#D3D3D3"));
                    } else {
                        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                }
                return view;

            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position indexes the same array the adapter was built from, so it
                // points at the tapped reserve.
                object_pos = array.optJSONObject(position);
                mSelectedItem = position;
                mselected = true;
                adapter.notifyDataSetChanged();
            }

        });


        View ok = this.dialog_member.findViewById(R.id.modal_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no pick, the user gets the no-member alert. A pick whose uniform number is
                // already in backArray gets the duplicate alert. A pick with an empty uniform
                // number falls through both branches and does nothing.
                if(object_pos != null) {
                    if (object_pos != null) {
                        String uniformNumber = object_pos.optString("lineup_uniform_number");
                        if (checkOverlap(uniformNumber)) {

                            new AlertDialog.Builder(TabOneActivity.this)
                                    .setMessage("選手が重複しています。")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else if (!uniformNumber.equals("")) {
                            // Redraws this row from the server lineup before the position dialog
                            // opens.
                            getMember(index);
                            if (backArray != null) {
                                openPositionDialog(index, object_pos);
                            } else {
                                DialogHelper.alert(TabOneActivity.this, R.string.msg_no_member)
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        }
                    }
                }else{
                    DialogHelper.alert(TabOneActivity.this, R.string.msg_no_member)
                        .setPositiveButton("OK", null)
                        .show();
                }
            }
        });
        // Any dismissal, whether by back, close or the position dialog's OK, clears the busy flag
        // and the pick, so the next substitute tap starts fresh.
        this.dialog_member.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                isBusy = false;
                object_pos = null;
                dialog_member.dismiss();
            }

        });
        View close = this.dialog_member.findViewById(R.id.modal_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object_pos = null;
                dialog_member.dismiss();
            }
        });
        dialog_member.show();
    }
    /**
     * Returns true if any row in backArray already holds exactly this uniform number as a string.
     * An empty backArray returns false.
     */
    private Boolean checkOverlap(String check_num){
        Boolean b;
        for(Map.Entry<Integer, Object> entry : backArray.entrySet()) {
            Map<String, Object> map = (Map<String, Object>) entry.getValue();
            if (map.get("lineup_uniform_number").equals(check_num)) {
                b = true;
                return b;
            }
        }
        b = false;
        return b;

    }

    /**
     * Asks which position the chosen reserve takes in the row at index. OK writes the reserve into
     * the row as a recorded swap and closes both this dialog and the reserve list.
     */
    private void openPositionDialog(final int index, final JSONObject object) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_position_demo);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Starts from the row's current label. An empty or unknown label gives 0, which makes
        // setMember fall back to the old position or the row default unless a button is pressed.
        String backpos = (String)this.vh.postiionList.get(index).getText();
        switch (backpos) {
            case "GK":
                in_lineup_position = 1;
                break;
            case "DF":
                in_lineup_position = 2;
                break;
            case "MF":
                in_lineup_position = 3;
                break;
            case "FW":
                in_lineup_position = 4;
                break;
            default:
                in_lineup_position = 0;
                break;
        }
        final Integer position_index = index;
        // An empty label shows the row's default from position_default; otherwise the current
        // label is shown.
        if(this.vh.postiionList.get(position_index).getText().equals("")){
            final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
            String position=this.position_default[position_index];

            edinput.setText(position);
        }else {
            final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
            edinput.setText(vh.postiionList.get(index).getText());
        }
        dialog.show();

        // Each button shows its label and sets the code that OK will pass to setMember.
        dialog.findViewById(R.id.pos1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
                edinput.setText("GK");
                TabOneActivity.this.in_lineup_position = 1;
            }
        });
        dialog.findViewById(R.id.pos2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
                edinput.setText("DF");
                TabOneActivity.this.in_lineup_position = 2;
            }
        });
        dialog.findViewById(R.id.pos3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
                edinput.setText("MF");
                TabOneActivity.this.in_lineup_position = 3;
            }
        });
        dialog.findViewById(R.id.pos4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edinput = (EditText) dialog.findViewById(R.id.posinput);
                edinput.setText("FW");
                TabOneActivity.this.in_lineup_position = 4;
            }
        });

        // Close also dismisses the reserve list, whose dismiss listener clears isBusy.
        dialog.findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_member.dismiss();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the row's uniform number for later duplicate checks. object_pos is still
                // the reserve picked in the list dialog here.
                if(object_pos != null) {
                    String  backNumber = object_pos.optString("lineup_uniform_number");
                    Map<String, Object> person = new HashMap<String, Object>();
                    person.put("lineup_uniform_number", backNumber);
                    backArray.put(index, person);
                    object_pos=null;

                }

                int id = object.optInt("lineup_id",-1);
                try
                {
                    // The chosen code is written into the reserve object. That object becomes the
                    // row's tag, and the save step reads lineup_position from it.
                    object.put("lineup_position", in_lineup_position);

                }catch(JSONException e){
                    e.printStackTrace();
                }

                member = findMemberFromLineups(id);
                TextView member = vh.memberList.get(index);
                // Reads the tag of the player currently in the row. If that object has no
                // grid_index, the tag is set to an empty string, which fails to parse in
                // setMember, so no out player is recorded for this swap.
                String obj = String.valueOf(member.getTag());
                try {
                    JSONObject object_tag = new JSONObject(obj);
                    if(!object_tag.has("grid_index"))
                    {
                        member.setTag("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Must run before setBackNum and the dismisses, because setMember reads the old
                // tag before replacing it with the new object.
                setMember(index,object, true,in_lineup_position);
                setBackNum(index,object);
                dialog_member.dismiss();

                dialog.dismiss();

            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                object_pos = null;
                dialog_member.dismiss();
                dialog.dismiss();
            }

        });


    }
    @SuppressLint("StaticFieldLeak")
    private void loadContactsTabSave(JSONArray object_save) {


        new AsyncTask<Void, Void, Boolean>() {

            private List<Map<String, Object>> lineups;
            private List<Map<String, Object>> changeMembers;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                this.lineups = new ArrayList<Map<String, Object>>();
                this.changeMembers = new ArrayList<Map<String, Object>>();

                for(Map.Entry<Integer, Map<String, Object>> entry : numbers.entrySet()){
                    Map<String, Object> changeMember = entry.getValue();
                        // Only swaps whose in_lineup_position is not 0 are sent.
                        if(!changeMember.get("in_lineup_position").equals(0)){
                            changeMembers.add(changeMember);
                        }

                }

                // Builds one map per row from the object in each row's tag. Rows whose tag is not
                // JSON are skipped, and a missing key reads as 0. These maps are only written to
                // the log.
                for(int index = 0; index <vh.memberList.size(); index++){
                    EditText backNum = vh.backNumList.get(index);
                    String backNumber = backNum.getText().toString();

                    TextView member = vh.memberList.get(index);
                    String obj = String.valueOf(member.getTag());
                    JSONObject object = null;
                    try {
                        object = new JSONObject(obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("grid_index", object.optInt("grid_index"));
                        map.put("out_lineup_id", object.optInt("out_lineup_id"));
                        map.put("in_lineup_position", object.optInt("lineup_position"));
                        map.put("out_lineup_position", object.optInt("out_lineup_position"));
                        map.put("in_lineup_id", object.optInt("in_lineup_id"));
                        lineups.add(map);
                    }


                }



            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Boolean b;
                Integer opposition = 0;
                Context context = getApplicationContext();
                Log.d("!!!!!ErrorLineupSaveOne", String.valueOf(lineups));
                Log.d("!!!!!ErrorLineupSave11O", String.valueOf(changeMembers));
                        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                // With no swaps, no request is made and the result is success, so the screen
                // simply closes.
                if(!changeMembers.isEmpty()) {
                    data = changeMembers;
                    String jsonStr = HttpHelper.putScoreMember(context, opposition, game_id, data);

                    // A null response counts as failure; any other response counts as success.
                    if (jsonStr == null) {

                        b = false;
                    } else {
                        b = true;
                    }
                }else{
                    b = true;
                }

                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Success closes the activity. Failure shows a toast and enables the save button
                // again so the user can retry.
                if (result) {
                    TextView button = (TextView)findViewById(R.id.tab_save_btn);
                    button.setEnabled(false);
                    finish();
                } else {

                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                    findViewById(R.id.tab_save_btn).setEnabled(true);
                }

            }

            // Returns the parsed number, or the given default if parsing throws. For example, "7"
            // gives 7, and "" with a default of 0 gives 0.
            private int parseInt(String text, int defaultValue) {
                try {
                    defaultValue = Integer.parseInt(text);
                } catch (Exception e) {
                }
                return defaultValue;
            }

        }.execute();
    }
    /**
     * Four parallel lists holding each row's name, uniform number, substitute cell and position
     * label. fillTable adds one entry per row to every list, in row order.
     */
    private class ViewHolder {
        private List<TextView> memberList= new ArrayList<TextView>();
        private List<EditText> backNumList= new ArrayList<EditText>();
        private List<TextView> subStitueList= new ArrayList<TextView>();
        private List<TextView> postiionList= new ArrayList<TextView>();
        private ViewHolder(){
        }
    }

}
