/*
 * Runs the login screen: the login button checks that the e-mail field is filled in and well
 * formed, then loadContactsProfile authenticates and fetches the user's profile in the background.
 * Only when both network steps succeed is the profile stored in DataHolder, HomeMenuActivity
 * started and this screen finished; any failure shows the login error dialog. The other links open
 * MainActivity, PasswordRemindActivity and HowToActivity without closing this screen.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class LoginActivity extends Activity {
    /**
     * Bounds on the trimmed password length; a password outside them is rejected before any
     * network call.
     */
    private static final int MIN_PASS_LEN = 6;
    private static final int MAX_PASS_LEN = 20;

    String jsonProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Apply editDiv input filter
        EditText et_email = (EditText) findViewById(R.id.email_address);
        et_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText et_password = (EditText) findViewById(R.id.password);
        // The filter stops typing past the maximum, while the minimum is enforced only when the
        // login runs.
        et_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASS_LEN)});

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);

        tvmodoru.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        // ログインボタンクリック時処理
        ImageButton btnlogin = (ImageButton) findViewById(R.id.login_btn);

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // メールアドレスのエントリーチェック
                EditText et_email = (EditText) findViewById(R.id.email_address);
                String email_address = et_email.getText().toString().trim();
                if(TextUtils.isEmpty(email_address)){

                    // An empty address gets the same message as a failed login, while a malformed
                    // one gets its own message.
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(R.string.msg_login_error)
                            .setPositiveButton("OK", null)
                            .show();
                }else if(!EmailInputFilter.isEmailValid(email_address)) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton("OK", null)
                            .show();
                }else {
                    loadContactsProfile();
                }
            }
        });

        // パスワードフォーゲットのリンククリック時処理
        TextView tv_pass_forget = (TextView) findViewById(R.id.password_forget);
        tv_pass_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PasswordRemindActivity.class);
                startActivity(intent);
            }
        });

        // インフォメーションのリンククリック時処理
        TextView tv_info = (TextView) findViewById(R.id.information);
        tv_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HowToActivity.class);
                startActivity(intent);
            }
        });
    }


    // /////////////////
    // FOR WEB API
    // /////////////////
    private void loadContactsProfile() {
        Log.d("ClickLogin1","######");
        new AsyncTask<Void, Void, Boolean>() {
            // Filled in onPreExecute because it runs on the UI thread, where views may be read;
            // doInBackground runs on a worker thread and only uses these copies.
            private String email_address;
            private String password;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // メールアドレスのエントリーチェック
                EditText et_email = (EditText) findViewById(R.id.email_address);
                email_address = et_email.getText().toString().trim();

                // パスワードのエントリーチェック
                EditText et_password = (EditText) findViewById(R.id.password);
                // Trimming happens before the length check, so "  abc12  " counts as 5 characters
                // and is rejected.
                password = et_password.getText().toString().trim();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                int len = (password != null) ? password.length() : 0;
                // A password that is too short or too long returns false without a request, so the
                // user sees the same generic error as for wrong credentials.
                if (len < MIN_PASS_LEN || len > MAX_PASS_LEN)
                {
                    return false;
                }
                Context context = getApplicationContext();

                // Authentication has to succeed first; the profile is fetched only afterwards, and
                // a null profile also counts as failure.
                if (!HttpHelper.getContactsAuth(context, email_address, password)) {
                    return false;
                }

                jsonProfile = HttpHelper.getProfileTeamDetail(context);
                if (jsonProfile != null) {
                    DataHolder holder = DataHolder.getInstance();
                    holder.setUserProfile(jsonProfile);
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Log.d("ClickLogin2","%%%%%%%%%");
                    // /////////////////////////////////
                    // 成功した場合のみホーム画面へ遷移
                    // /////////////////////////////////
                    Intent intent = new Intent(getApplicationContext(), HomeMenuActivity.class);
                    startActivity(intent);
                    // finish removes the login screen from the back stack, so going back from the
                    // home menu does not return here.
                    finish();
                } else {
                    // onPostExecute runs on the UI thread again, so the failure dialog can be
                    // shown directly.
                    DialogHelper.alert(LoginActivity.this, R.string.msg_login_error).show();
                }
            }
        }.execute();
    }

}
