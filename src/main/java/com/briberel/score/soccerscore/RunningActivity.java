/*
 * Shows a game's running score page in a WebView and turns special links in that page into app
 * screens. onCreate sets up the header, help button and zoom, then reads the access token from
 * SharedPreferences and the game id from the Intent. onResume rebuilds the page URL with the
 * anchor stored in the "anchor" preferences, reloads the page and installs a WebViewClient that
 * passes each clicked link to shouldActionUrlScheme. Links whose action query parameter matches a
 * known key open an edit or insert screen with the game id, token and game_log_id, while all other
 * links load in the WebView. onPause stops loading, and onDestroy detaches the clients and
 * destroys the view.
 */
package com.briberel.score.soccerscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import java.lang.reflect.Field;

public class RunningActivity extends Activity {
    public static final String TAG = RunningActivity.class.getSimpleName();
    /**
     * The action values below are compared against the link's "action" query parameter.
     */
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String ACTION_KEY_EDIT="edit";
    public static final String ACTION_KEY_EDIT_PK="edit_pk";
    public static final String ACTION_KEY_INSERT_BEFORE="insert_before";
    public static final String ACTION_KEY_INSERT_AFTER="insert_after";
    private WebView mWebView;
    /**
     * Read from "login_data_prefer" and empty when none is stored; it goes into the page URL and
     * every screen Intent.
     */
    private String pref_accessToken;
    private String mUrl;
    private String game_id;
    /**
     * Page anchor, re-read from preferences on each resume.
     */
    private String anchor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_running);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText("ランニングスコア");

        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunningActivity.this.finish();
            }
        });

        final Button help = (Button) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the help page in an outside browser through ACTION_VIEW.
                Uri uri = Uri.parse("http://scoreapp.example/ja/howto/6.html");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });

        // Webビューを表示する
        mWebView = (WebView) findViewById(R.id.webview);

        // JavaScriptを有効化する
        mWebView.getSettings().setJavaScriptEnabled(true);

        WebSettings ws = mWebView.getSettings();
        // Built-in zoom enables pinch zoom; the block below only hides the on-screen buttons.
        ws.setBuiltInZoomControls(true);

        // Hide the on-screen zoom buttons while keeping pinch zoom
        if (Build.VERSION.SDK_INT >= 11) {
            ws.setDisplayZoomControls(false);
        } else {
            // Hide Zoom Controls on pre-Honeycomb
            try {
                Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
                nameField.setAccessible(true);
                nameField.set(ws, false);
            } catch (Exception e) {
                ws.setBuiltInZoomControls(false);
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient());

        // Key "accessToken", defaulting to an empty string.
        SharedPreferences prefs = getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        pref_accessToken = prefs.getString("accessToken", "");

        DataHolder holder = DataHolder.getInstance();
        holder.getTeamId();

        // intent
        Intent intent = getIntent();
        // 試合ID
        game_id = intent.getStringExtra(EXTRA_GAME_ID);

        // WebView URL
        mUrl = "https://scoreapp.example/service/webview/score_soccer/running.php?game_id=" + game_id + "&access_token=" + pref_accessToken + "&anchor=" + anchor;
    }

    /**
     * Both overloads go to shouldActionUrlScheme: the String form on older devices and the
     * WebResourceRequest form from API 24 on.
     */
    private WebViewClient webViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true means the app handled the link and the WebView does not load it.
                return shouldActionUrlScheme(Uri.parse(url));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // リンクURL: URL
                Log.d(TAG, "リンクURL: " + request.getUrl().toString());

                return shouldActionUrlScheme(request.getUrl());
            }
        };
    }

    // アクションURLスキーム
    private boolean shouldActionUrlScheme(Uri uri) {
        // Stays false when there is no action parameter or it matches no key, so the WebView
        // follows the link itself.
        boolean active = false;
        // アクション
        String actionKey = uri.getQueryParameter("action");
        // May be null when the link has no game_log_id; it is passed on unchanged.
        String game_log_id = uri.getQueryParameter("game_log_id");
        Log.d(TAG, "アクションパラメータ: " + uri.getQueryParameter("action"));
        if (actionKey != null) {
            switch (actionKey) {
                // The PK variant opens the same edit screen with the same extras plus "PK" set to
                // "pk".
                case ACTION_KEY_EDIT_PK:
                    Intent intent_pk = new Intent(getApplicationContext(), RunningEditActivity.class);
                    // 試合ID
                    intent_pk.putExtra("game_id", game_id);
                    // アクセストークン
                    intent_pk.putExtra("access_token", pref_accessToken);
                    intent_pk.putExtra("game_log_id", game_log_id);
                    intent_pk.putExtra("PK", "pk");
                    startActivity(intent_pk);
                    active = true;
                    break;
                case ACTION_KEY_EDIT:
                    // 編集画面に遷移する
                    Intent intent = new Intent(getApplicationContext(), RunningEditActivity.class);
                    // 試合ID
                    intent.putExtra("game_id", game_id);
                    // アクセストークン
                    intent.putExtra("access_token", pref_accessToken);
                    intent.putExtra("game_log_id", game_log_id);
                    startActivity(intent);
                    active = true;
                    break;
                case ACTION_KEY_INSERT_BEFORE:
                    // 選択された次のイベントの前にイベントを追加する
                    Intent intent_insert_before = new Intent(getApplicationContext(), RunningInsertBeforeActivity.class);
                    // 試合ID
                    intent_insert_before.putExtra("game_id", game_id);
                    // アクセストークン
                    intent_insert_before.putExtra("access_token", pref_accessToken);
                    intent_insert_before.putExtra("game_log_id", game_log_id);
                    startActivity(intent_insert_before);
                    active = true;
                    break;
                case ACTION_KEY_INSERT_AFTER:
                    // 選択されたイベントの次にイベントを追加する
                    Intent intent_insert_after = new Intent(getApplicationContext(), RunningInsertAfterActivity.class);
                    // 試合ID
                    intent_insert_after.putExtra("game_id", game_id);
                    // アクセストークン
                    intent_insert_after.putExtra("access_token", pref_accessToken);
                    intent_insert_after.putExtra("game_log_id", game_log_id);
                    startActivity(intent_insert_after);
                    active = true;
                    break;
            }
        }
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sharedから保存しているanchorを呼び出す
        SharedPreferences prefs_anchor = getApplicationContext().getSharedPreferences("anchor", Context.MODE_PRIVATE);
        // Re-read on every resume, so the URL carries whatever anchor is stored at that moment, or
        // an empty one.
        anchor = prefs_anchor.getString("anchor", "");

        mUrl = "https://scoreapp.example/service/webview/score_soccer/running.php?game_id=" + game_id + "&access_token=" + pref_accessToken + "&anchor=" + anchor;

        // Reloads only when the window lacks focus at this point. The cache is cleared first so
        // the score data is fetched fresh, and the link-handling client is installed with each
        // reload.
        if (!hasWindowFocus() && mWebView != null) {
            mWebView.clearCache(true);
            mWebView.loadUrl(mUrl);
            mWebView.setWebViewClient(webViewClient());
        }

    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            // Stops any page load still running while the activity is not in front.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Clients are detached before destroying the view. The field is then nulled so the
            // null checks in onResume and onPause skip it.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        // From KitKat on, this lets every WebView in the app be inspected through Chrome's remote
        // debugging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
