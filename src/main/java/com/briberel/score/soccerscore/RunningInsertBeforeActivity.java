/*
 * Opens the server's score editing page in add mode with insert_position=0 for one game log entry,
 * and closes when the page signals completion. onCreate reads the game id, access token and log id
 * from the launching Intent and builds the URL; onResume loads it and attaches a navigation
 * client. A link carrying action=back is intercepted: its anchor value is saved to preferences, a
 * stop request runs in the background, and the activity finishes only when that request returns a
 * non-null result. The back label only calls a JavaScript function on the page.
 */
package com.briberel.score.soccerscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * スコアの前に追加
 */

public class RunningInsertBeforeActivity extends Activity {

    /**
     * Log tag built from ScoreCheckActivity's simple name, so this activity's log lines appear
     * under that name.
     */
    public static final String TAG = ScoreCheckActivity.class.getSimpleName();

    private WebView mWebView;
    /**
     * Assigned in onCreate and loaded by onResume.
     */
    private String mUrl;

    /**
     * Intent extra keys; a missing extra comes back null and is joined into the URL as the text
     * "null".
     */
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    /**
     * Matched against the action query parameter of intercepted links.
     */
    public static final String ACTION_KEY_BACK = "back";
    /**
     * Field so the background stop request can read it after onCreate returns.
     */
    private String game_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the platform throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを非表示

        setContentView(R.layout.activity_running);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText("スコア編集");

        final Button help = (Button) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened with a VIEW intent in an external app, not inside this WebView.
                Uri uri = Uri.parse("http://score-app.example/ja/howto/6.html");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                startActivity(intent);

            }
        });


        // The listener reads mWebView only when clicked, after onCreate has assigned it below.
        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 戻るボタンが押された時の処理
                executeJavaScriptFunction();

            }
        });


        mWebView = (WebView) findViewById(R.id.webview);

        // Required for the page and for the callback invoked by executeJavaScriptFunction.
        mWebView.getSettings().setJavaScriptEnabled(true);

//------拡大縮小ボタンを消す
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true); // 組み込みのズーム機能を有効
        // setDisplayZoomControls exists only from API 11, so older devices fall back to
        // reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Looks the private field up on the runtime settings class; any exception goes to
                // the catch below.
                final Field builtInZoomControls = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                builtInZoomControls.setAccessible(true);
                builtInZoomControls.set(webSettings, false);
            } catch (Exception e) {
                // Disables built-in zoom, pinch included, when the field could not be changed.
                webSettings.setBuiltInZoomControls(false); // うまくいかない場合
            }
        } else {
            // ズームコントロールを非表示 API 11以上
            webSettings.setDisplayZoomControls(false);
        }
//  ---------
        mWebView.setWebChromeClient(new WebChromeClient());

        Intent resultIntent = getIntent();
        game_id = resultIntent.getStringExtra(EXTRA_GAME_ID);
        String pref_accessToken = resultIntent.getStringExtra(ACCESS_TOKEN);
        String game_log_id = resultIntent.getStringExtra(EXTRA_GAME_LOGIN_ID);


        // Example: game_id=12 and game_log_id=5 produce
        // ...score_edit.html?game_id=12&access_token=...&action=add&game_log_id=5&insert_position=0.
        mUrl = "https://score-app.example/service/webview/score_soccer/score_edit.html?game_id=" + game_id + "&access_token=" + pref_accessToken + "&action=add&game_log_id="
                + game_log_id + "&insert_position=0";

    }

    /**
     * Web側に用意したJavaScriptの関数を実行
     */
    private void executeJavaScriptFunction() {
        // evaluateJavascript exists from API 19; earlier versions run the call as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // JavaScriptの関数を実行
            mWebView.evaluateJavascript("window.webViewBackButtonCallback();", null);
        } else {
            // JavaScriptの関数を実行
            mWebView.loadUrl("javascript:window.webViewBackButtonCallback();");
        }
    }

    private void loadScoreEditStop() {
        Log.d("ClickLogin1", "######");
        // Runs the request off the UI thread; onPostExecute returns to the UI thread for finish or
        // Toast.
        new AsyncTask<Void, Void, Boolean>() {
            private String email_address;
            private String password;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                // Only nullness of the result is checked; the text is not parsed.
                String jsonStr = HttpHelper.getScoreEditStop(context, game_id);

                // Null means connection failure; any non-null string is treated as success.
                if (jsonStr == null) {
                    // 接続エラー
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    // The only call that closes this activity.
                    finish();

                } else {
                    // On failure the page stays open so the back link can be triggered again.
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when the window lacks focus; the null check skips a view already destroyed.
        if (!hasWindowFocus() && mWebView != null) {
            // Forces a fresh fetch of the page on each reload.
            mWebView.clearCache(true);
            mWebView.loadUrl(mUrl);
            // The client handles navigations the page makes after loading, including the
            // action=back link.
            mWebView.setWebViewClient(webViewClient());
        }
    }

    /**
     * Webviewのリンククリック処理
     */
    private WebViewClient webViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Pre-API-24 path; both overloads share one decision method.
                return shouldActionUrlScheme(Uri.parse(url));
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Used on API 24 and later.
                Log.d(TAG, "リンクURL: " + request.getUrl().toString());
                return shouldActionUrlScheme(request.getUrl());
            }
        };
    }

    /**
     * 取得できたURLからパラメータを取得して処理定義
     *
     * @param uri
     * @return true: urlOverrideのフラグを変更
     */
    private boolean shouldActionUrlScheme(final Uri uri) {
        // True cancels loading of the URL in the WebView; false lets it load.
        boolean frag = false; // 通過してるか表すフラグ

        // Example: ...?action=back&anchor=row3 saves "row3"; a link with action=add is not matched
        // and loads normally.
        String actionKey = uri.getQueryParameter("action");
        String gameLogId = uri.getQueryParameter("game_log_id");
        String anchor = uri.getQueryParameter("anchor");

        Log.d(TAG, "アクションパラメータ: " + uri.getQueryParameter("action"));

        // A null switch selector would throw NullPointerException, so links without action are
        // skipped.
        if (actionKey != null) {
            switch (actionKey) {
                case ACTION_KEY_BACK:
                    //-----アンカータグの値を保存

                    SharedPreferences prefer = getApplication().getSharedPreferences("anchor", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefer.edit();
                    // A null anchor removes the "anchor" key rather than storing a value.
                    editor.putString("anchor", anchor);
                    // Synchronous write, finished before the stop request is started.
                    editor.commit();

                    //-----終わり

                    loadScoreEditStop();
                    // Consumes the back link so the WebView never requests it.
                    frag = true;
                    break;
            }
        }
        return frag;
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            // Halts a load in progress; onResume loads the URL again.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Detaches clients so the WebView no longer references this activity's callbacks.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            // Nulled so later lifecycle calls skip the destroyed view.
            mWebView = null;
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        // Static setting affecting every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
