/*
 * Shows the installed app's version name and, once the server answers, the latest version name.
 * onCreate fills both labels with the installed version, and each onResume starts a background
 * request for the latest version for the android agent. If the JSON response has status ok, its
 * vname replaces the latest label, while any other status logs the detail text. Any exception
 * while reading the response shows the server busy message.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * バージョン情報を画面
 */

public class VersionInfoActivity extends Activity {

    private static final String TAG = VersionInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトル消去、レイアウトの定義
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_version_info);

        // 戻るボタン
        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //現在のバージョン名
        String vname = getVersionName(getApplicationContext());
        Log.d("Version!!!!", String.valueOf(vname));
        // TextViewに挿入
        TextView tv_version_name = findViewById(R.id.my_versionname);
        tv_version_name.setText(vname);

        // 最新バージョンは取得できるまで現在のバージョンを表示
        TextView tv_latest_version = findViewById(R.id.myLatestVersion);
        // The latest label starts with the installed version, so it is not blank while the request
        // is pending or after it fails.
        tv_latest_version.setText(vname);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen asks the server again.
        checkLatestVersion();
    }

    /**
     * Returns the empty string when the package manager cannot find this package; otherwise
     * returns the package's versionName, which can be null if none is declared.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void checkLatestVersion(){
        new AsyncTask<Void, Void, JSONObject>(){

            private static final String AGENT = "android";

            @Override
            protected JSONObject doInBackground(Void... params) {

                String jsonStr = HttpHelper.getLatestVersion(getApplicationContext(), AGENT);

                JSONObject object = null;

                // Any exception here, including one from a null or non-JSON response, is ignored
                // and leaves object null.
                try {
                    object = new JSONObject(jsonStr);
                } catch (Exception e){

                }

                return object;
            }

            private static final String DETAIL_DELIM = "/";
            private static final String STATUS_OK = "ok";
            private static final String STATUS_ERROR = "error";

            @Override
            protected void onPostExecute(JSONObject object) {
                super.onPostExecute(object);

                // A null object from the background step makes this call throw, so a failed
                // request also ends in the catch below with the server busy toast.
                try {
                    String status = object.getString("status");

                    if (STATUS_OK.equals(status)){

                        object.getInt("vcode");

                        String vname = object.getString("vname");

                        // TextViewに挿入
                        TextView tv_latest_version = findViewById(R.id.myLatestVersion);
                        tv_latest_version.setText(vname);

                    } else {
                        // Non-ok responses are expected to carry a detail field; if it is missing,
                        // getString throws and the busy message appears as well.
                        String detail = object.getString("detail");
                        Log.e(TAG, detail);

                        TextUtils.split(detail, DETAIL_DELIM);
                    }
                } catch (Exception e){
                    e.printStackTrace();


                    Context context = getApplicationContext();
                    String text = getString(R.string.msg_serverBusy);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }

            }

        }.execute();
    }
}
