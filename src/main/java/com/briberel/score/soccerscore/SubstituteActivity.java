/*
 * Hosts a two-tab screen for one game. The first tab runs TabOneActivity with the own team
 * abbreviation, and the second runs TabTwoActivity with the abbreviation passed in the
 * opp_team_abbr intent extra. The game id and own abbreviation come from the DataHolder singleton,
 * and the tab titles are the team_name and opposition_team_name fields of its web info JSON. On
 * creation it starts two background tasks that fetch the reserve lineup for each side and store
 * them in DataHolder. Tab colours are set once after the tabs are added and repainted on every tab
 * change, so the selected tab is light with black text and the rest are dark with white text.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubstituteActivity extends TabActivity {

    /**
     * Reserve lineup of the own team, filled by the getMember task and copied to DataHolder on
     * success.
     */
    private JSONArray Members;
    /**
     * Reserve lineup of the opponent, filled by the getOppMember task and copied to DataHolder on
     * success.
     */
    private JSONArray oppMembers;

    String team_abbr;
    /**
     * Read from DataHolder in onCreate before the member tasks start, and each task sends it with
     * its request.
     */
    String game_id;
    String opp_team_abbr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_substitute);

        DataHolder holder = DataHolder.getInstance();
        game_id = holder.getGameId();
        team_abbr = holder.getTeamAbbr();

        Intent my_intent = getIntent();
        // Null when the starting intent carries no such extra; it is forwarded unchanged to the
        // second tab.
        opp_team_abbr = my_intent.getStringExtra("opp_team_abbr");

        //TabHostを取得
        final TabHost tabHost = getTabHost();

        // Hides the strip drawn under the tab widget.
        tabHost.getTabWidget().setStripEnabled(false);

        //メンバー情報の取得
        getMember();
        getOppMember();

        //タブ1を作成
        TabHost.TabSpec one = tabHost.newTabSpec("One");

        // Stays empty, giving a blank first tab title, when there is no web info or the JSON fails
        // to parse or lacks team_name.
        String team_name = "";
        String jsonWebinfo = holder.getWebInfo();
        if (jsonWebinfo != null) {
            Log.d("@@@@Substitute@@@@", String.valueOf(jsonWebinfo));

            // JSONObjectに変換
            try {
                JSONObject json_web_info = new JSONObject(jsonWebinfo);
                team_name = json_web_info.getString("team_name");

                Log.d("@@@@Teamname@@@@", String.valueOf(team_name));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        one.setIndicator(team_name);
        //左画面の呼び出し
        //TabOneActivityを呼び出す
        Intent intentleft = new Intent(this, TabOneActivity.class);
        // The child activity receives the own team abbreviation through this extra.
        intentleft.putExtra("team_abbr", team_abbr);
        one.setContent(intentleft);

        //タブ2を作成
        String opposition_team_name = null;

        TabHost.TabSpec two = tabHost.newTabSpec("Two");
        //右画面の呼び出し
        //TabTwoActivityを呼び出す

        DataHolder holder_opp_team = DataHolder.getInstance();
        // opposition_team_name stays null when there is no web info or the key cannot be read,
        // which leaves the second tab without a title.
        String jsonWebinfo_opp = holder_opp_team.getWebInfo();

        if (jsonWebinfo_opp != null) {
            Log.d("@@@@Substitute@@@@", String.valueOf(jsonWebinfo));

            // JSONObjectに変換
            try {
                JSONObject json_web_info = new JSONObject(jsonWebinfo);
                opposition_team_name = json_web_info.getString("opposition_team_name");

                Log.d("@@@@OppTeamname@@@@", String.valueOf(opposition_team_name));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        two.setIndicator(opposition_team_name);
        Intent intentright = new Intent(this, TabTwoActivity.class);
        intentright.putExtra("opp_team_abbr", opp_team_abbr);
        two.setContent(intentright);

        // Tabs are added in this order, so index 0 is the own team and index 1 the opponent; the
        // colour loops below need these tab views to exist.
        tabHost.addTab(one);
        tabHost.addTab(two);

        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Initial painting gives every tab the dark background and a white, non-capitalised title,
        // then repaints the current tab light with black text.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            //全てのタグのバックグランドカラーをグレーにする
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#38454E"));

            //タグの文字の部分の色をしろにする。

            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setAllCaps(false);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        //現在選択しているタグを白っぽくする。
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFEFEEEE")); // selected

        // selected
        TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
        tv.setTextColor(Color.parseColor("#000000"));

        //タブ切り替え時のイベント
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // All tabs are reset before the current one is highlighted, because the previously
                // selected tab still has the light background; this leaves exactly one light tab.
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    //全てのタグのバックグランドカラーをグレーにする
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#38454E"));

                    //タグの文字の部分の色をしろにする。
                    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                    tv.setTextColor(Color.parseColor("#ffffff"));
                }

                //現在選択しているタグを白ぽくする。
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFEFEEEE")); // selected

                // selected
                TextView tv = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title); //for Selected Tab
                tv.setTextColor(Color.parseColor("#000000"));
            }
        });


    }

    /**
     * Fetches the own team's reserve lineup for game_id on a worker thread; the Members field is
     * written there and read in onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void getMember() {

        // 試合IDを渡しながら選手情報を取得
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // モード（自チーム）
                Integer opposition = 0;

                // jsonデータを取得
                Context context = getApplicationContext();
                String jsonStr = null;
                // The value 0 selects the own team; a null response ends the task with false.
                jsonStr = HttpHelper.getScoreMember(context, opposition, game_id);
                if (jsonStr == null) {
                    return false;
                } else {
                    try {
                        JSONObject json_web_info = new JSONObject(jsonStr);
                        // getJSONArray throws instead of returning null when reserve_lineups is
                        // missing or not an array, so that case reaches the catch and the final
                        // return false.
                        Members = json_web_info.getJSONArray("reserve_lineups");

                        return Members != null ? true : false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // 取得したデータをDataHolderに挿入
                if (result) {
                    // Only a successful fetch replaces the own team members in DataHolder; on
                    // failure nothing is stored and no message is shown.
                    DataHolder holder = DataHolder.getInstance();
                    holder.setMyTeamMember(Members);

                    Log.d("!!!!!Mmmmmm", String.valueOf(Members));


                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Same flow as getMember, with the value 1 to request the opponent's reserve lineup and store
     * it through setOppTeamMember.
     */
    @SuppressLint("StaticFieldLeak")
    private void getOppMember() {

        // 試合IDを渡しながら選手情報を取得
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // モード（相手チーム）
                Integer opposition = 1;

                // jsonデータを取得
                Context context = getApplicationContext();
                String jsonStr = null;
                jsonStr = HttpHelper.getScoreMember(context, opposition, game_id);
                if (jsonStr == null) {
                    return false;
                } else {
                    try {
                        JSONObject json_web_info = new JSONObject(jsonStr);
                        oppMembers = json_web_info.getJSONArray("reserve_lineups");

                        return oppMembers != null ? true : false;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // 取得したデータをDataHolderに挿入
                if (result) {
                    DataHolder holder = DataHolder.getInstance();
                    holder.setOppTeamMember(oppMembers);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
}
