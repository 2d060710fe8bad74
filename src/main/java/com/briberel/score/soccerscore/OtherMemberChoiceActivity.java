/*
 * Lets the user choose which team members play, edit their uniform numbers, add new members and
 * save the lineup. onCreate turns the lineups held by DataHolder (getLineups(true)) into a list of
 * maps, one per member, and binds them to rows through OtherMemberListAdapter. Each row's toggle
 * and number field write straight into that row's map. The add button opens MemberAddActivity, and
 * onActivityResult turns its result into a new map that is added to the adapter. Save requires at
 * least five checked members with a numeric uniform number, then writes the list back to
 * DataHolder and closes; the back label asks for confirmation and closes without saving.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**生年とチームメンバーのリストビュー用  メンバー追加をしようとした画面*/
/** メンバー生年と追加用*/

public class OtherMemberChoiceActivity extends Activity {
    public static final String EXTRA_TEAM_NAME = "team_name";
    public static final String EXTRA_TEAM_ID = "team_id";

    /**
     * Request code for MemberAddActivity; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_CODE_MEMBER_ADD = 1;

    private List<Map<String, Object>> mData;
    private OtherMemberListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //以下、メニューバーの削除
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_othermemberlist);

        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {

            //ここに戻るボタンが押された時のイベントが入る
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OtherMemberChoiceActivity.this);
                System.out.println("End!!");
                // "Yes" closes the screen and drops unsaved edits; "No" only dismisses the dialog.
                // Both buttons share the field listener, which is already set when the activity is
                // constructed, before any click.
                builder.setMessage("入力した情報は削除されますがよろしいですか？")
                        .setPositiveButton("はい", modoruDialogClickListener)
                        .setNegativeButton("いいえ", modoruDialogClickListener)
                        .show();
            }
        });

        // ここに追加ボタンが押された時のイベントが入る
        Button btn_add = (Button) findViewById(R.id.addmember);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MemberAddActivity.class);
                // The new member comes back through onActivityResult with REQUEST_CODE_MEMBER_ADD.
                startActivityForResult(intent, REQUEST_CODE_MEMBER_ADD);
            }
        });

        Button btn_save = (Button) findViewById(R.id.save_btn);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = 0;
                // Counts and saves the list from getUnfilteredData, not getData, which the row
                // listeners use.
                List<Map<String, Object>> lineups = (List<Map<String, Object>>) mAdapter.getUnfilteredData();
                for (Map<String, Object> lineup : lineups) {
                    Object player = lineup.get("lineup_player");
                    Object number = lineup.get("lineup_uniform_number");
                    // A row counts only when lineup_player equals Integer 1 and a uniform number
                    // is present as a Number; the text watcher removes that key when the field
                    // isn't an integer. Example: six checked rows, one with an empty number field,
                    // give a count of 5.
                    if (player != null && player.equals(1) && number instanceof Number) {
                        count++;
                        // Stops at five because only reaching the threshold matters.
                        if (count >= 5) {
                            break;
                        }
                    }
                }
                // With fewer than five, an alert is shown and nothing is saved; the screen stays
                // open.
                if (count < 5) {
                    DialogHelper.alert(OtherMemberChoiceActivity.this, R.string.msg_match_lack_of_members_error).show();
                    return;
                }
                DataHolder h = DataHolder.getInstance();
                // The maps are wrapped into a JSONArray; the flag true matches the
                // getLineups(true) read in onCreate.
                h.setLineups(new JSONArray(lineups), true);
                finish();
            }
        });

        DataHolder h = DataHolder.getInstance();

        String team_name = getIntent().getStringExtra(EXTRA_TEAM_NAME);
        TextView tv_teamname = (TextView) findViewById(R.id.teamname);
        tv_teamname.setText(team_name);

        mData = new ArrayList<Map<String, Object>>();
        // A null or empty lineup leaves the list empty, so the screen starts with no rows.
        JSONArray lineups = h.getLineups(true);
        if (lineups != null && lineups.length() > 0) {
            mData.addAll(deepCopy(lineups));
        }

        final int resource = R.layout.member_choice_item;
        final String[] from = new String[] {
                "lineup_player",
                "lineup_grade",
                "lineup_gender",
                "lineup_name",
                "lineup_uniform_number"
        };
        // Pairs with from by index: lineup_player to the check toggle, grade to year, gender,
        // name, and uniform number to backno.
        final int[] to = new int[] {R.id.check, R.id.year, R.id.gender, R.id.name, R.id.backno};
        mAdapter = new OtherMemberListAdapter(this, mData, resource, from, to);
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean result = false;
                // Only the toggle is bound here: it is checked for any value other than Integer 0.
                // Returning false for other views leaves them to SimpleAdapter's default binding,
                // which sends TextViews through setViewText.
                if (view.getId() == R.id.check && view instanceof SettingsToggle) {
                    ((SettingsToggle)view).setChecked(!data.equals(0));
                    result = true;
                }
                return result;
            }
        });

        ListView listView = (ListView) findViewById(R.id.othermember_list);
        listView.setAdapter(mAdapter);
    }


    // 以下、戻るボタンが押された時に表示されるダイアログメッセージ//リスナー
    DialogInterface.OnClickListener modoruDialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any other button value falls through and does nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    };

    private class OtherMemberListAdapter extends FilterableAdapter
    {
        public OtherMemberListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }

        /**
         * Turns stored codes into labels before display. A grade of 7–12 maps to elementary years
         * 1–6, 13–15 to junior high, 16–18 to high school, 19–22 to university, and -1 to "other";
         * for example, "13" shows 中１. Gender 1, 2 and 3 map to male, female and other. Any other
         * value, or text that doesn't parse, shows blank.
         */
        @Override
        public void setViewText(TextView v, String text)
        {
            int id = v.getId();
            if (id == R.id.year) {
                int value = parseInt(text, 0);
                switch (value) {
                    case 7: text = "小１"; break;
                    case 8: text = "小２"; break;
                    case 9: text = "小３"; break;
                    case 10: text = "小４"; break;
                    case 11: text = "小５"; break;
                    case 12: text = "小６"; break;
                    case 13: text = "中１"; break;
                    case 14: text = "中２"; break;
                    case 15: text = "中３"; break;
                    case 16: text = "高１"; break;
                    case 17: text = "高２"; break;
                    case 18: text = "高３"; break;
                    case 19: text = "大１"; break;
                    case 20: text = "大２"; break;
                    case 21: text = "大３"; break;
                    case 22: text = "大４"; break;
                    case -1: text = "その他"; break;
                    default: text = "";
                }
            } else if (id == R.id.gender) {
                int value = parseInt(text, 0);
                switch (value) {
                    case 1: text = "男性"; break;
                    case 2: text = "女性"; break;
                    case 3: text = "その他"; break;
                    default: text = "";
                }
            }
            super.setViewText(v, text);
        }

        /**
         * Returns defaultValue when text is null, empty or not an integer, because
         * Integer.parseInt throws in those cases.
         */
        private int parseInt(String text, int defaultValue) {
            try {
                defaultValue = Integer.parseInt(text);
            } catch (Exception e) {

            }
            return defaultValue;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A recycled row still holds the previous row's watcher in its EditText tag. It is
            // removed before super.getView resets the text, so that setText doesn't fire it and
            // write this row's number into the old position's map.
            if (convertView != null) {
                EditText et = convertView.findViewById(R.id.backno);
                TextWatcher old = (TextWatcher)et.getTag();
                if (old != null) {
                    et.removeTextChangedListener(old);
                }
            }
            View view = super.getView(position, convertView, parent);
            // チェック毎に選手フラグを1か0にする
            final SettingsToggle toggle = (SettingsToggle) view.findViewById(R.id.check);
            // Writes 1 or 0 into the map at this row's position, which each getView call captures.
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean isChecked = toggle.isChecked();
                    Map<String, Object> map = (Map<String, Object>) getData().get(position);
                    map.put("lineup_player", isChecked ? 1 : 0);
                }
            });
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text such as "10" stores 10. An empty or non-integer field removes the key,
                    // so the row doesn't count when saving.
                    Map<String, Object> map = (Map<String, Object>) getData().get(position);
                    int number;
                    try {
                        number = Integer.parseInt(s.toString());
                    } catch (Exception e) {
                        map.remove("lineup_uniform_number");
                        return;
                    }
                    map.put("lineup_uniform_number", number);
                }
            };
            EditText backNo = (EditText) view.findViewById(R.id.backno);
            backNo.addTextChangedListener(textWatcher);
            // The watcher is kept in the tag so a later getView on this recycled view can detach
            // it.
            backNo.setTag(textWatcher);
            return view;
        }
    }

    /**
     * Conversion from JSON into maps is left to JsonHelper.toMapList.
     */
    private List<Map<String, Object>> deepCopy(JSONArray src) {
        return JsonHelper.toMapList(src);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unrelated results leave the list unchanged.
        if (requestCode == REQUEST_CODE_MEMBER_ADD && resultCode == RESULT_OK) {
            Map<String, Object> map = new HashMap<>();
            map.put("lineup_last_name", data.getStringExtra("lineup_last_name"));
            map.put("lineup_first_name", data.getStringExtra("lineup_first_name"));
            map.put("lineup_last_name_alphabet", data.getStringExtra("lineup_last_name_alphabet"));
            map.put("lineup_first_name_alphabet", data.getStringExtra("lineup_first_name_alphabet"));
            // Defaults: gender 3 and grade -1 display as "other", and lineup_player 1 starts the
            // member checked.
            map.put("lineup_gender", data.getIntExtra("lineup_gender", 3));
            map.put("lineup_grade", data.getIntExtra("lineup_grade", -1));
            int uniformNumber = data.getIntExtra("lineup_uniform_number", -1);
            // -1 marks no number, so the key is left out and the member isn't counted until a
            // number is typed.
            if (uniformNumber != -1) {
                map.put("lineup_uniform_number", uniformNumber);
            }
            map.put("lineup_player", data.getIntExtra("lineup_player", 1));
            map.put("lineup_name", data.getStringExtra("lineup_name"));
            mAdapter.add(map);
        }
    }
}
