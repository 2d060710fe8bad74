/*
 * Shows a team's players, loaded from the server in the background, and filters them by grade,
 * gender and name. onCreate binds an empty adapter and starts loader 0 with the intent extras.
 * PlayerListLoader fetches the team's players through HttpHelper, adds a combined player_name to
 * each one, and hands the array to onLoadFinished, which converts it into maps for the adapter.
 * The search button builds a filter map from the spinner, radio group and text field and passes it
 * to the adapter. The team name and abbreviation come from DataHolder, but the team id used for
 * loading comes from the intent extra.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerListActivity extends Activity implements LoaderManager.LoaderCallbacks<JSONArray> {
    public static final String EXTRA_TEAM_ID = "team_id";
    private PlayerListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //以下、メニューバーの削除
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_playerlist);

        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {

            //ここに戻るボタンが押された時のイベントが入る
            @Override
            public void onClick(View v) {
                PlayerListActivity.this.finish();
            }
        });

        DataHolder h = DataHolder.getInstance();

        // This id is only logged; the loader takes its id from the intent extra.
        final int team_id = h.getTeamId();
        String team_name = h.getTeamName();
        String team_abbr = h.getTeamAbbr();

        final Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        final RadioGroup radioGroup = findViewById(R.id.radio_group);

        Button search_btn = findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                int idx = radioGroup.indexOfChild(radioButton);
                Integer check_radio_id;
                // Radio index 0 becomes 1 and index 1 becomes 2. Any other index, including no
                // selection, becomes 3, which means no gender filter.
                switch (idx) {
                    case 0: check_radio_id = 1; break;
                    case 1: check_radio_id = 2; break;
                    default: check_radio_id = 3;
                }

                Map<String, Object> mapFilter = new HashMap<String, Object>();

                int position = spinner.getSelectedItemPosition();
                if (position > 0) {
                    int other = spinner.getCount() - 1;
                    // Position 0 sets no grade filter, the last item means "other" (-1), and any
                    // other position adds 6. Example with 18 items: position 1 gives 7, position
                    // 16 gives 22, and position 17 gives -1.
                    mapFilter.put("player_grade", (position >= other ? -1 : position + 6));
                }
                // Value 3 adds no key, so players of every gender pass this part of the filter.
                if (check_radio_id < 3) {
                    mapFilter.put("player_gender", check_radio_id);
                }

                /*検索ボタンを押したとき、キーワードを含むデータで絞り込む*/
                EditText ed_search = (EditText) findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                // An empty field adds no name condition.
                if (search_text.length() > 0) {
                    mapFilter.put("player_name", search_text);
                }

                // Filter keys match the player map keys, including player_name, which the loader
                // builds.
                mAdapter.filter(mapFilter);

                Log.d("+++++Search", search_text);
                Log.d("+++++Radio", String.valueOf(check_radio_id));
                Log.d("+++++Pulldown", String.valueOf(spinner.getSelectedItemPosition()));
                Log.d("+++++TeamId", String.valueOf(team_id));
            }
        });

        TextView ed_team_name = findViewById(R.id.teamname);
        ed_team_name.setText(team_name);

        TextView ed_team_abbr = findViewById(R.id.teamabbr);
        ed_team_abbr.setText(team_abbr);

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        final int resource = R.layout.player_list_item;
        final String[] from = new String[] {
                "player_grade",
                "player_gender",
                "player_name"
        };
        final int[] to = new int[] { R.id.year, R.id.gender, R.id.name };
        mAdapter = new PlayerListAdapter(this, data, resource, from, to);

        ListView listView = findViewById(R.id.player_list);
        listView.setAdapter(mAdapter);

        Bundle args = getIntent().getExtras();
        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, instead of creating a new one.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
        // getInt returns 0 when the extra is missing.
        int teamId = args.getInt(EXTRA_TEAM_ID);
        return new PlayerListLoader(this, teamId);
    }

    @Override
    public void onLoadFinished(Loader<JSONArray> loader, JSONArray data) {
        // null means the load failed; a toast is shown and the current list is kept.
        if (data == null) {
            Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
            return;
        }
        mAdapter.setData(JsonHelper.toMapList(data));
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> loader) {
        mAdapter.setData(null);
    }

    private class PlayerListAdapter extends FilterableAdapter
    {

        public PlayerListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }


        /**
         * Same grade mapping as the lineup screen, but the text is parsed directly, and gender
         * values other than 1 and 2 show "other" rather than blank.
         */
        @Override
        public void setViewText(TextView v, String text)
        {
            int id = v.getId();
            if (id == R.id.year) {
                int value = Integer.parseInt(text);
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
                int value = Integer.parseInt(text);
                switch (value) {
                    case 1: text = "男性"; break;
                    case 2: text = "女性"; break;
                    default: text = "その他";
                }
            }
            super.setViewText(v, text);
        }
    }

    private static class PlayerListLoader extends AsyncTaskLoader<JSONArray> {
        private int mTeamId;
        /**
         * Last delivered result, kept so onStartLoading can hand it back without refetching.
         */
        private JSONArray mData = null;

        public PlayerListLoader(@NonNull Context context, int teamId) {
            super(context);
            mTeamId = teamId;
        }

        @Override
        public JSONArray loadInBackground() {
            JSONArray data;
            try {
                int team_id = mTeamId;
                // Runs off the main thread. Any exception, whether from the request, the JSON
                // parsing or a missing "players" key, makes the result null.
                String jsonStr = HttpHelper.getTeamPlayer(getContext(), team_id);
                JSONObject json = new JSONObject(jsonStr);
                data = json.getJSONArray("players");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject player = data.optJSONObject(i);
                    // optString gives "" for a missing key, and the two parts are joined with no
                    // separator: last "AB" with first "CD" becomes "ABCD".
                    String last = player.optString("player_last_name");
                    String first = player.optString("player_first_name");
                    String name = last + first;
                    player.putOpt("player_name", name);
                }
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
            return data;
        }

        @Override
        public void deliverResult(JSONArray data) {
            // Caches the result before passing it on, including a null from a failed load.
            mData = data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            // After a reset the cache is dropped, so the next start fetches again.
            mData = null;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // A cached result is delivered at once. A new fetch starts only if the content changed
            // or nothing is cached.
            if (mData != null) {
                deliverResult(mData);
            }
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }
    }
}
