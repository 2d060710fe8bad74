/*
 * Lets the user pick which team members play and enter their uniform numbers, then stores the
 * chosen list in the shared DataHolder singleton. onCreate fills the list from a lineup already
 * held in DataHolder, or, when none is held, starts PlayerListLoader to fetch the team's players
 * over HTTP; onLoadFinished hands that result to the adapter. Members added through
 * MemberAddActivity come back in onActivityResult and are inserted and re-sorted.
 * MemberListAdapter writes toggle and number edits straight into each row's map, so saving only
 * validates and copies those maps. The copy_status intent extra decides whether the temporary or
 * the regular lineup slot is read and written.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberChoiceActivity extends Activity implements LoaderManager.LoaderCallbacks<JSONArray> {
    /**
     * Key read from the loader args, which are this activity's intent extras, to get the team
     * whose players are fetched.
     */
    public static final String EXTRA_TEAM_ID = "team_id";

    /**
     * Request code that ties onActivityResult back to the add-member screen started from the add
     * button.
     */
    private static final int REQUEST_CODE_MEMBER_ADD = 1;
    /**
     * Created near the end of onCreate; the click listeners that use it only fire after onCreate
     * returns, so it is set by then.
     */
    private MemberListAdapter mAdapter;
    /**
     * List the adapter is built on; the long-click delete removes rows from this list by position.
     */
    private List<Map<String, Object>> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_memberchoice);
        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);

        // Asks for confirmation before leaving; only the positive button, handled in
        // modoruDialogClickListener, finishes the activity.
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MemberChoiceActivity.this);
                System.out.println("End!!");
                builder.setMessage("入力した情報は削除されますがよろしいですか？")
                        .setPositiveButton("はい", modoruDialogClickListener)
                        .setNegativeButton("いいえ", modoruDialogClickListener)
                        .show();
            }
        });

        Intent my_intent = getIntent();
        // Non-null when the caller passed copy_status; it then selects the temporary lineup slot
        // in DataHolder for both loading and saving, and is forwarded to the add screen.
        final String s_flg = my_intent.getStringExtra("copy_status");

        Button btn_add = (Button) findViewById(R.id.addmember);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MemberAddActivity.class);
                if (s_flg != null) {
                    intent.putExtra("copy_status", "1");
                }
                intent.putExtra("enable_validation", true);
                startActivityForResult(intent, REQUEST_CODE_MEMBER_ADD);
            }
        });

        //----------保存処理----------
        final Button btn_save  = (Button)findViewById(R.id.save_btn);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataHolder holder = DataHolder.getInstance();
                int cnt = 0;
                List<Map<String, Object>> playerList = null;

                // Validates every row, including rows hidden by the current search filter.
                playerList = mAdapter.getUnfilteredData();
                int MIN = playerList.size();

                // A selected row has lineup_player equal to Integer 1; the first selected row with
                // no uniform number shows an alert and aborts the save, leaving DataHolder
                // unchanged.
                for (Map<String, Object> m : playerList) {
                    Object s_player = m.get("lineup_player");
                    Object s_backNo = m.get("lineup_uniform_number");
                    if(s_backNo == null && s_player.equals(1)){
                        DialogHelper.alert(MemberChoiceActivity.this,R.string.msg_back_number_not_exit).show();
                        return;
                    }
                    // Repeats the missing-number check for every row except the last.
                    for (int i = 0; i < playerList.size() - 1; i++) {
                        Object data_backNo = playerList.get(i).get("lineup_uniform_number");
                        Object data_player = playerList.get(i).get("lineup_player");
                        if(data_backNo == null && data_player.equals(1)){
                            DialogHelper.alert(MemberChoiceActivity.this,R.string.msg_back_number_not_exit).show();
                            return;
                        }
                    }
                    // Checks every pair of rows on each pass of the outer loop; two selected rows
                    // with equal numbers, e.g. both 10, show the duplicate-number alert and stop
                    // the save.
                    for(int j=0; j <playerList.size()-1; j++){
                        for(int k=j+1; k<playerList.size(); k++){
                            Object SJ = playerList.get(j).get("lineup_player");
                            Object SJNo = playerList.get(j).get("lineup_uniform_number");
                            Object SK = playerList.get(k).get("lineup_player");
                            Object SKNo = playerList.get(k).get("lineup_uniform_number");
                            if(SJNo!=null && SKNo!=null && SJ!=null && SK!=null) {
                                if ((SJNo.equals(SKNo)) && j != k && (SJ.equals(1) && SK.equals(1))) {
                                    DialogHelper.alert(MemberChoiceActivity.this, R.string.msg_back_number_identical).setPositiveButton("OK", null).show();
                                return;
                            }
                        }
                        }
                    }
                    // Counts selected rows with a numeric uniform number; the loop ends early once
                    // the count reaches the total row count.
                    if (s_player != null && s_player.equals(1)) {
                        if (s_backNo instanceof Number) {
                            cnt++;
                            if (cnt >= MIN) {
                                break;
                            }
                        }
                    }
                }

                // Both slots are cleared before one is written, so only the slot picked by
                // copy_status holds a lineup afterwards.
                holder.setLineupsTemporary(null, false);
                holder.setLineups(null, false);
                if (s_flg != null) {
                    // The maps are stored as a JSONArray built from the same list the adapter
                    // shows.
                    holder.setLineupsTemporary(new JSONArray(playerList), false);
                } else {
                    holder.setLineups(new JSONArray(playerList), false);
                }
                MemberChoiceActivity.this.finish();
            }
        });

        DataHolder holder = DataHolder.getInstance();
        final int team_id = holder.getTeamId();
        String team_name = holder.getTeamName();

        final Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        Button search_btn = (Button) findViewById(R.id.search);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checked button's index in the group picks the gender code: index 0 gives 1,
                // index 1 gives 2, and any other index, including no selection, gives 3.
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                int idx = radioGroup.indexOfChild(radioButton);
                Integer check_radio_id;
                if(idx==0){
                    check_radio_id = 1;
                }else if(idx==1){
                    check_radio_id = 2;
                }else{
                    check_radio_id = 3;
                }

                Map<String, Object> mapFilter = new HashMap<String, Object>();
                int position = spinner.getSelectedItemPosition();
                // Position 0 adds no grade filter. Middle positions map to position + 6, so
                // position 1 becomes 7, the first grade value setViewText labels; the last
                // position maps to -1, the value setViewText shows as the other category.
                if (position > 0) {
                    int other = spinner.getCount() - 1;
                    mapFilter.put("lineup_grade",
                            (position < other ? position + 6 : -1));//小一は7(position==1)
                }

                // Code 3 adds no gender filter, so every gender matches.
                if (check_radio_id.intValue() < 3) {
                    mapFilter.put("lineup_gender", check_radio_id);
                }

                EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                // Empty text adds no name filter; the name key is the joined name built by the
                // loader or when rows are added.
                if (search_text.length() > 0) {
                    mapFilter.put("lineup_name", search_text);
                }
                // Filtering applies to the adapter's current data and is rebuilt from this map on
                // every search press.
                mAdapter.filter(mapFilter);

                Log.d("+++++Search", search_text);
                Log.d("+++++Radio", String.valueOf(check_radio_id));
                Log.d("+++++Pulldown", String.valueOf(spinner.getSelectedItemPosition()));
                Log.d("+++++TeamId", String.valueOf(team_id));
            }
        });

        TextView tv_teamname = (TextView) findViewById(R.id.teamname);
        tv_teamname.setText(team_name);

        mData = new ArrayList<Map<String, Object>>();

        JSONArray jsonArray;
        // The stored lineup is taken from the same slot that saving will write to.
        if (s_flg != null) {
            jsonArray = holder.getLineupsTemporary(false);
        } else {
            jsonArray = holder.getLineups(false);
        }
        if (jsonArray != null && jsonArray.length() > 0) {
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jobj_data = jsonArray.getJSONObject(i);
                    // Rows without team_member_id were added locally, so they get the
                    // star-prefixed name and copy_status, which also allows the long-click delete
                    // on them.
                    if(!jobj_data.has("team_member_id")){
                        jobj_data.put("lineup_name", "★" + jobj_data.getString("lineup_last_name") + jobj_data.getString("lineup_first_name"));
                        jobj_data.put("copy_status", "1");
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            // The maps are copied into mData so edits in the list do not write back into the held
            // JSONArray.
            mData.addAll(deepCopy(jsonArray));
        } else {
            // メンバーリストが設定されていない場合、ロードする
            Bundle args = getIntent().getExtras();
            // Loader id 0 with the intent extras as args; onCreateLoader reads the team id from
            // them.
            getLoaderManager().initLoader(0, args, this);
        }

        int resource = R.layout.member_choice_item;
        // Map keys bound in order to the check toggle, grade, gender, name and uniform number
        // views.
        String[] from = {"lineup_player", "lineup_grade", "lineup_gender", "lineup_name", "lineup_uniform_number"};
        mAdapter = new MemberListAdapter(
                this, mData, resource, from,
                new int[] {R.id.check, R.id.year, R.id.gender, R.id.name, R.id.backno});
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // The toggle is bound here and true is returned so the default binding is skipped;
                // a value of Integer 0 shows unchecked, any other value checked. Other views
                // return false and use default binding.
                if (view.getId() == R.id.check && view instanceof SettingsToggle) {
                    ((SettingsToggle)view).setChecked(!data.equals(Integer.valueOf(0)));
                    return true;
                } else {
                    return false;
                }
            }
        });

        ListView listView = (ListView)findViewById(R.id.member_list);
        listView.setAdapter(mAdapter);
    }

    /**
     * Converts the JSON rows into a list of maps through JsonHelper.toMapList.
     */
    private List<Map<String, Object>> deepCopy(JSONArray json) {
        return JsonHelper.toMapList(json);
    }

    // LoadManager用callback
    @Override
    public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
        // Falls back to 0 if the args hold no team id.
        int teamId = args.getInt(EXTRA_TEAM_ID);
        return new PlayerListLoader(MemberChoiceActivity.this, teamId);
    }

    // LoadManager用callback
    @Override
    public void onLoadFinished(
            Loader<JSONArray> loader, JSONArray data) {
        // A null result means loadInBackground failed; the toast is shown and the list keeps its
        // current data.
        if (data == null) {
            Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
            return;
        }
        List<Map<String, Object>> mlist = JsonHelper.toMapList(data);
        mAdapter.setData(mlist);
    }

    // LoadManager用callback
    @Override
    public void onLoaderReset(Loader<JSONArray> loader) {
        // Do nothing.
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Builds a row from the add screen's extras, with defaults gender 3, grade -1, position 1
        // and player 1.
        if (requestCode == REQUEST_CODE_MEMBER_ADD) {
            if (resultCode == RESULT_OK) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("lineup_last_name", data.getStringExtra("lineup_last_name"));
                map.put("lineup_first_name", data.getStringExtra("lineup_first_name"));
                map.put("lineup_last_name_alphabet", data.getStringExtra("lineup_last_name_alphabet"));
                map.put("lineup_first_name_alphabet", data.getStringExtra("lineup_first_name_alphabet"));
                map.put("lineup_gender", data.getIntExtra("lineup_gender",3));
                map.put("lineup_grade", data.getIntExtra("lineup_grade",-1));
                map.put("lineup_position", data.getIntExtra("lineup_position",1));
                int backNo = data.getIntExtra("lineup_uniform_number",-1);
                // -1 means no number was given, so the key is left out, matching rows loaded from
                // the server where a missing number has no key.
                if(backNo != -1){
                    map.put("lineup_uniform_number",backNo);
                }
                map.put("lineup_player", data.getIntExtra("lineup_player", 1));
                // The star prefix and copy_status mark the member as provisional so it can be
                // removed with a long press.
                map.put("lineup_name", "★" + data.getStringExtra("lineup_last_name") + data.getStringExtra("lineup_first_name"));
                map.put("copy_status", "1");
                mAdapter.add(map);
                // Orders rows by grade from high to low, e.g. 12 before 8; rows with no grade come
                // before graded ones. Equal grades are ordered by uniform number ascending, with a
                // missing number counted as -1, so it comes first.
                Collections.sort(mAdapter.getData(), new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        int comp_ret = -1;
                        if (o1.get("lineup_grade") == null || o2.get("lineup_grade") == null) {
                            if (o1.get("lineup_grade") != null) {
                                comp_ret = 1;
                            } else if (o2.get("lineup_grade") == null) {
                                comp_ret = 0;
                            }
                        } else if (!((Integer) o2.get("lineup_grade")).equals(o1.get("lineup_grade"))) {
                            comp_ret = ((Integer) o2.get("lineup_grade")).compareTo((Integer) o1.get("lineup_grade"));
                        } else {
                            int o1Num = -1;
                            if (o1.get("lineup_uniform_number") != null) {
                                o1Num = (Integer) o1.get("lineup_uniform_number");
                            }
                            int o2Num = -1;
                            if (o2.get("lineup_uniform_number") != null) {
                                o2Num = (Integer) o2.get("lineup_uniform_number");
                            }
                            comp_ret = Integer.valueOf(o1Num).compareTo(o2Num);
                        }

                        return comp_ret;
                    }
                });

                // Needed because the sort reorders the adapter's list in place.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds row event handling and grade and gender labels on top of FilterableAdapter's filtering.
     */
    private class MemberListAdapter extends FilterableAdapter {
        public MemberListAdapter(
                Context context,
                List<Map<String, Object>> data,
                int resource,
                String[] from,
                int[] to)
        {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 背番号テキストボックスのイベントリスナが残らないようにクリアしておく
            if (convertView != null) {
                EditText et = (EditText) convertView.findViewById(R.id.backno);
                TextWatcher oldTw = (TextWatcher) et.getTag();
                if (oldTw != null) {
                    et.removeTextChangedListener(oldTw);
                }
            }

            // position is captured as final by the listeners below, so each one reads and writes
            // the map of the row this view currently shows.
            View view = super.getView(position, convertView, parent);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    Map<String, Object> map = getData().get(position);

                    // Only rows carrying copy_status, the provisional members, offer the delete
                    // dialog; other rows ignore the long press.
                    if (getData().get(position).get("copy_status") != null) {
                        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                            //----------はいボタンクリック時
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mData.remove(position);
                                mAdapter.notifyDataSetChanged();
                            }
                        };

                        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                            //----------いいえボタンクリック時
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        };

                        //----------ダイアログボックスの設定
                        AlertDialog.Builder builder = new AlertDialog.Builder(MemberChoiceActivity.this);
                        builder.setMessage("仮登録した選手を削除しますか？");
                        builder.setPositiveButton("はい", yesListener);
                        builder.setNegativeButton("いいえ", noListener);
                        builder.show();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            final SettingsToggle toggle = (SettingsToggle) view.findViewById(R.id.check);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes 1 or 0 into the row map, the same values the save button checks for.
                    Boolean s_check = toggle.isChecked();
                    Map<String, Object> map = getData().get(position);
                    map.put("lineup_player", s_check ? 1 : 0);
                }
            });
            TextWatcher tw = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

                @Override
                public void afterTextChanged(Editable arg0)
                {
                    // A parsable number is stored as an Integer; empty or non-numeric text removes
                    // the key, which the save check treats as no number.
                    Map<String, Object> map = getData().get(position);
                    try {
                        int val = Integer.parseInt(arg0.toString());
                        map.put("lineup_uniform_number", val);
                    } catch (Exception e) {
                        map.remove("lineup_uniform_number");
                    }
                }
            };
            EditText et = (EditText)view.findViewById(R.id.backno);
            et.addTextChangedListener(tw);
            // Viewの再利用時にリスナーを削除できるようタグに保持する
            et.setTag(tw);
            return view;
        }

        @Override
        public void setViewText(TextView v, String text) {
            int id = v.getId();
            if (id == R.id.year) {
                // Text that cannot be parsed counts as 0 and falls to the blank default.
                int grade = parseInt(text, 0);
                switch (grade) {
                    // Grade values 7 to 22 each map to one school-year label; -1 is the other
                    // category, and any other value shows blank.
                    case 7: text = "小１"; break; // TODO: 外部定義にするか、暗黙値に統一してもらいたい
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

                    case -1:
                        text = "その他";
                        break;
                    default:
                        text = "";
                }
            } else if (id == R.id.gender) {
                // Gender 1, 2 and 3 map to labels; anything else, including unparsable text, shows
                // blank.
                int gender = parseInt(text, 0);
                switch (gender) {
                    case 1: text = "男性"; break;
                    case 2: text = "女性"; break;
                    case 3: text = "その他"; break;
                    default:
                        text = "";
                }
            }
            super.setViewText(v, text);
        }

        /**
         * Returns defVal when parsing fails for any reason, such as empty text.
         */
        private int parseInt(String str, int defVal) {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {
                return defVal;
            }
        }
    }

    private static class PlayerListLoader extends AsyncTaskLoader<JSONArray> {
        /**
         * Last delivered result; onStartLoading hands it back instead of refetching while it is
         * set.
         */
        private JSONArray mData = null;
        private int mTeamId;

        public PlayerListLoader(@NonNull Context context, int teamId) {
            super(context);
            mTeamId = teamId;
        }

        @Override
        public JSONArray loadInBackground() {
            try {
                // Renaming every quoted player_ prefix to lineup_ in the raw text makes server
                // rows use the same keys as stored lineups and the adapter.
                String jsonStr = HttpHelper.getTeamPlayer(getContext(), mTeamId);
                JSONObject jobj
                        = new JSONObject(
                        jsonStr.replaceAll("\"player_", "\"lineup_"));
                JSONArray ja = jobj.getJSONArray("players");

                for (int j = 0; j < ja.length(); j++) {
                    JSONObject jo2 = ja.optJSONObject(j);

                    //レコードから姓と名を取得して連結しサーチ用項目に設定
                    String last_nm = jo2.optString("lineup_last_name");
                    String first_nm = jo2.optString("lineup_first_name");
                    String last_fisrt_nm = last_nm + first_nm;
                    // The joined last and first name is the field the name search matches against.
                    jo2.put("lineup_name", last_fisrt_nm);
                    //背番号が空欄の場合レコードから削除する
                    int uniform_number = jo2.optInt("lineup_uniform_number", -1);
                    if (uniform_number == -1) {
                        jo2.remove("lineup_uniform_number");
                    }
                    // 登録メンバーはデフォルトONに設定
                    jo2.put("lineup_player", 1);
                }

                return ja;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void deliverResult(JSONArray data) {
            // Caches the result so a later onStartLoading can deliver it without a new request.
            mData =data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Clearing the cache makes the next start fetch again.
            mData = null;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // A cached result is delivered at once; a new fetch starts only when content changed
            // or nothing is cached.
            if(mData != null)
            {
                deliverResult(mData);
            }
            if(takeContentChanged() || mData == null)
            {
                forceLoad();
            }
        }
    }

    /**
     * The positive button finishes the activity without saving; the negative button just closes
     * the dialog.
     */
    DialogInterface.OnClickListener modoruDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
}
