/*
 * Shows the home menu for the user's current team and opens the match, score, player, help, other
 * and team-change screens. onCreate restores the saved team id and name, reconciles them with the
 * profile JSON held in DataHolder, and writes the result back to preferences and, for a valid
 * team, to DataHolder. onStart fetches a fresh profile in an AsyncTask, stores it in DataHolder
 * and searches it for the team; if the id is then INVALID, the team-change screen is opened by a
 * simulated tap. The team chosen there comes back through onActivityResult, which updates the
 * fields, preferences, DataHolder and the name label.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMenuActivity extends Activity {
    /**
     * These are the preferences file and keys that keep the chosen team between launches; onCreate
     * and onActivityResult write them.
     */
    private static final String PREF_NAME = "login_data_prefer";
    private static final String PREF_KEY_TEAM_ID = "my_team_id";
    private static final String PREF_KEY_TEAM_NAME = "my_team_name";
    private static final int SPLASH_TIME = 30000;
    /**
     * -1 marks no chosen team, the same value DataHolder uses as its team id default.
     */
    private static final int INVALID = -1;
    public static final int REQUEST_CODE_TEAM_SELECT = 1;

    /**
     * Holds the raw profile JSON from the last background fetch.
     */
    private String jsonProfile;

    private String mTeamName;
    private String mTeamAbbr;
    private int mTeamId = -1;
    /**
     * Holds the size of the profile's teams array; it is set to 0 when the profile cannot be
     * parsed.
     */
    private int count = 0;
    private boolean flag = true;


    Handler mHandler = new Handler();


    /**
     * Activity初期化
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_homemenu);

        SharedPreferences prefer = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // The defaults -1 and null mean no team has been saved yet.
        mTeamId = prefer.getInt(PREF_KEY_TEAM_ID, -1);
        mTeamName = prefer.getString(PREF_KEY_TEAM_NAME, null);

        DataHolder dataholder = DataHolder.getInstance();
        String profile = dataholder.getUserProfile();
        if (profile != null) {
            Log.d("@@@@HomeMenu@@@@", profile);
            // A parse failure lands in the catch with count 0 and the saved id and name left as
            // loaded.
            try {
                JSONObject jsonprofile = new JSONObject(profile);
                JSONArray teams = jsonprofile.getJSONArray("teams");
                // 所属チーム数を保持
                count = teams.length();
                boolean find = false;
                for (int i = 0; i < count; i++) {
                    JSONObject team = teams.optJSONObject(i);
                    int id = team.optInt("team_id");
                    // With several teams, only the one matching the saved id is taken; with
                    // exactly one team, it is taken whatever the saved id. For example, a saved 7
                    // with teams [3, 7] picks team 7, and a saved -1 with teams [3] sets the id to
                    // 3.
                    if (count > 1) {
                        if (mTeamId != id) {
                            continue;
                        }
                    } else {
                        mTeamId = id;
                    }
                    mTeamName = team.optString("team_name");
                    mTeamAbbr = team.optString("team_abbr");
                    find = true;
                    break;
                }
                // There was no match, which includes an empty teams array, so the id becomes
                // INVALID and onStart's fetch checks it again.
                if (!find) {
                    // 以前選択したチームには所属していない場合
                    mTeamId = INVALID;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                count = 0;
            }
        }

        Log.d("!!!!HomeTeamId", String.valueOf(mTeamId));

        // The reconciled values, INVALID included, are saved so the next launch starts from them.
        SharedPreferences.Editor editor = prefer.edit();
        editor.putInt(PREF_KEY_TEAM_ID, mTeamId);
        editor.putString(PREF_KEY_TEAM_NAME, mTeamName);
        editor.apply();


        TextView tv_team_name = (TextView) findViewById(R.id.team_name);
        String res_team_name = mTeamName;
        // Names over 10 characters are cut to the first 9 plus an ellipsis; a 12-character name
        // shows 9 characters and '…', 10 in all.
        if (res_team_name != null && res_team_name.length() > 10) {
            String str = res_team_name.substring(0, 9);
            tv_team_name.setText(str.concat("…"));
        } else {
            tv_team_name.setText(res_team_name);
        }
        //試合登録へ
        ImageView imgreg = (ImageView) findViewById(R.id.register);
        imgreg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplication(), MatchListActivity.class);
                startActivity(intent);
            }
        });

        //得点登録へ
        ImageView imgscore = (ImageView) findViewById(R.id.score);
        imgscore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), ScoreListActivity.class);
                startActivity(intent);
            }
        });
        //選手一覧へ
        ImageView imgplayer = (ImageView) findViewById(R.id.player);
        imgplayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), PlayerListActivity.class);
                // mTeamId is read at tap time, so a team picked later is passed; it may be
                // INVALID.
                intent.putExtra("team_id", (int)mTeamId);
                startActivity(intent);
            }
        });
        //ヘルプへ
        ImageView imghelp = (ImageView) findViewById(R.id.help);
        imghelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), HowToActivity.class);
                startActivity(intent);
            }
        });
        //その他へ
        ImageView imgother = (ImageView) findViewById(R.id.other);
        imgother.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), OtherActivity.class);
                startActivity(intent);
            }
        });
        //チーム変更へ
        TextView tv_matchllist = (TextView) findViewById(R.id.match_change);
        tv_matchllist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                intent.putExtra("team_id", (int)mTeamId);
                // The screen is started for a result so onActivityResult can receive the chosen
                // team under REQUEST_CODE_TEAM_SELECT.
                startActivityForResult(intent, REQUEST_CODE_TEAM_SELECT);
            }
        });
        // DataHolder is only updated for a valid team; otherwise it keeps what it held before.
        if (mTeamId != INVALID) {
            DataHolder dholder = DataHolder.getInstance();
            dholder.setTeamId(mTeamId);
            dholder.setTeamName(mTeamName);
            dholder.setTeamAbbr(mTeamAbbr);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TEAM_SELECT && resultCode == RESULT_OK) {
            // A missing team_id extra gives INVALID, and a missing name or abbreviation extra
            // gives null.
            mTeamId = data.getIntExtra("team_id", INVALID);
            mTeamName = data.getStringExtra("team_name");
            mTeamAbbr = data.getStringExtra("team_abbr");

            //SharedPreferenceにチームIDを保存
            if (mTeamId != INVALID) {
                // Only a valid id is saved, so an INVALID result keeps the previous team in
                // preferences and DataHolder, though the fields and label below still take the
                // returned values.
                SharedPreferences prefer = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefer.edit();
                editor.putInt(PREF_KEY_TEAM_ID, mTeamId);
                editor.putString(PREF_KEY_TEAM_NAME, mTeamName);
                editor.apply();
                //ホルダに保存
                DataHolder dholder = DataHolder.getInstance();
                dholder.setTeamId(mTeamId);
                dholder.setTeamName(mTeamName);
                dholder.setTeamAbbr(mTeamAbbr);
            }

            TextView tv_team_name = (TextView) findViewById(R.id.team_name);
            tv_team_name.setText(mTeamName);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: confirming finishes every activity in this task's affinity
        // and then kills the process, while the negative button only closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("アプリの終了確認")
                .setMessage("アプリを終了しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OKボタンタップ時の処理
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // onStart runs each time the screen becomes visible, including after the team-change
        // screen returns, so the profile is fetched again every time.
        loadContactsProfile();

        // Pauses the calling thread for 1000 ms; an interrupt is only logged.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        DataHolder dateholder = DataHolder.getInstance();
        String profile = dateholder.getUserProfile();
    }


    private void loadContactsProfile() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... noparams)  {
                try {
                    // This runs on a worker thread. Parsing before setUserProfile means a failed
                    // request or non-JSON text ends in the outer catch before DataHolder is
                    // touched.
                    jsonProfile = HttpHelper.getProfileTeamDetail(getApplicationContext());
                    JSONObject object = new JSONObject(jsonProfile);
                    DataHolder dataholder = DataHolder.getInstance();
                    dataholder.setUserProfile(jsonProfile);

                    if (jsonProfile != null) {
                        boolean find = false;

                        try {
                            JSONObject jsonprofile = new JSONObject(jsonProfile);
                            JSONArray teams = jsonprofile.getJSONArray("teams");
                            count = teams.length();
                            // Unlike onCreate, only an exact id match counts here, even with a
                            // single team, so a profile with one team does not replace an INVALID
                            // id.
                            for (int i = 0; i < count; i++) {
                                JSONObject team = teams.optJSONObject(i);

                                int id = team.optInt("team_id");
                                if (mTeamId != id) {
                                    continue;
                                }
                                mTeamId = id;
                                mTeamName = team.optString("team_name");
                                mTeamAbbr = team.optString("team_abbr");
                                find = true;
                                break;
                            }

                            if (!find) {
                                // 以前選択したチームには所属していない場合
                                mTeamId = INVALID;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            count = 0;
                        }
                    }

                } catch (Exception ex) {
                    // Any exception, from the request or the parsing, returns false so
                    // onPostExecute does nothing.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                if (result) {
                        Log.d("!!!!onStarttttttt", String.valueOf(mTeamId));

                        // After a successful fetch with no valid team, the team-change link's
                        // click handler runs as if tapped, launching that screen for a result.
                        if(mTeamId == INVALID ){
                            Log.d("!!!!LOOPCHECK", String.valueOf(mTeamId));

                            TextView tv_matchllist = (TextView) findViewById(R.id.match_change);
                            tv_matchllist.performClick();
                        }
                }
            }
        }.execute();
    }
}
