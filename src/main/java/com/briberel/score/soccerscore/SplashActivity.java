/*
 * Shows the splash layout for two seconds, then routes by the refresh token saved in the
 * login_data_prefer preferences. With no refresh token stored, it closes and opens MainActivity.
 * Otherwise it refreshes the login on a background task, fetches the team profile JSON, stores it
 * in DataHolder and opens HomeMenuActivity. A profile request that returns null shows a network
 * toast and falls back to MainActivity. The static instance field points at the live splash from
 * onCreate until finish clears it, and the back key is swallowed while the splash shows.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

public class SplashActivity extends Activity {

    /**
     * Set in onCreate and reset to null in finish, so it is non-null only while this splash has
     * not been finished.
     */
    public static SplashActivity instance = null;

    /**
     * Written on the background thread by the profile task; it stays null when the profile request
     * returns nothing.
     */
    String jsonProfile;
    Handler mHandler = new Handler();

    private static final int SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        instance = this;

        super.onCreate(savedInstanceState);
        //タイトル消去、レイアウトの定義
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);


        // shared preferenceの準備
        final SharedPreferences pref = getSharedPreferences("login_data_prefer",MODE_PRIVATE);
        // getString defaults to the empty string, so an empty value means no token was ever
        // stored; the access token is only logged, and the branch below depends on the refresh
        // token alone.
        final String pref_accessToken = pref.getString("accessToken", "");
        final String pref_refreshToken = pref.getString("refreshToken", "");
        Log.d("getpref accessToken", pref_accessToken.isEmpty() ? "(empty)" : "(set)");
        Log.d("getpref refreshToken", pref_refreshToken.isEmpty() ? "(empty)" : "(set)");


        //スプラッシュを表示
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (pref_refreshToken.isEmpty()) {
                    // Finishing here takes the splash off the back stack, so pressing back from
                    // MainActivity does not return to it.
                    finish();
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                } else {
                    loadContactsProfileSplash();
                }
            }
        }, SPLASH_TIME);//秒後
    }

    /**
     * プロフィール情報をロードする
     */
    private void loadContactsProfileSplash() {
        new AsyncTask<Void, Void, Boolean>() {

            String error_status = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                Context context = getApplicationContext();

                // The refresh call reports a forbidden response as the string "403"; that result
                // ends the task before the profile is requested.
                String acsesTokenJudge = HttpHelper.getContactsAuthRefresh(context);
                if (acsesTokenJudge.equals("403")) {
                    error_status = "403";
                    return false;
                } else {

                    jsonProfile = HttpHelper.getProfileTeamDetail(context);

                    Log.d("###ProfileJson", String.valueOf(jsonProfile));

                    if (jsonProfile == null) {

                        return false;
                    } else {
                        // The raw profile JSON goes into the shared DataHolder singleton before
                        // onPostExecute runs on the main thread.
                        DataHolder holder = DataHolder.getInstance();
                        holder.setUserProfile(jsonProfile);
                        return true;
                    }

                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result == true){
                    Intent i = new Intent(getApplicationContext(), HomeMenuActivity.class);
                    startActivity(i);
                }else {
                    if(error_status != "403"){
                        Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_SHORT).show();
                        finish();
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    }
                }
            }
        }.execute();
    }

    /**
     * Swallows only the down action of the back key, so pressing back does nothing here; every
     * other key and the up action go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    //処理なし
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        instance = null;
    }
}
