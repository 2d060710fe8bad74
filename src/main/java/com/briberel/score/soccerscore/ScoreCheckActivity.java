/*
 * Shows one game's score page in a WebView. onCreate builds the page address from the team id held
 * by DataHolder, the game id in the launching intent and an access token read from the
 * "login_data_prefer" preferences. onResume clears the cache and reloads that address each time
 * the screen comes back to the front. onPause stops any load in progress, and onDestroy detaches
 * the clients and destroys the WebView. A button opens RunningActivity with the same game id.
 */
package com.briberel.score.soccerscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * スコアチェック画面
 */
public class ScoreCheckActivity extends Activity {

    /** Debug */
    public static final String TAG = ScoreCheckActivity.class.getSimpleName();

    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    /**
     * Key of the string extra that carries the game id; ScoreListActivity sets it when it opens
     * this screen.
     */
    public static final String EXTRA_GAME_ID = "game_id";

    private WebView mWebView;
    /**
     * Set once in onCreate and reloaded by every onResume.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scorecheck);

        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // On API 11 and later, pinch zoom stays on and only the on-screen zoom buttons are hidden.
        // On older versions, reflection writes false into a private settings field; if that fails,
        // built-in zoom is turned off entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        } else {
            try {
                Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                nameField.setAccessible(true);
                nameField.set(webSettings, false);
            } catch (Exception e) {
                webSettings.setBuiltInZoomControls(false);
            }
        }
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        SharedPreferences pref = getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // Falls back to an empty string when no token was saved, so the access_token parameter is
        // then empty.
        String pref_accessToken = pref.getString("accessToken", "");

        DataHolder dataHolder = DataHolder.getInstance();
        int team_id = dataHolder.getTeamId();

        final String game_id = getIntent().getStringExtra(EXTRA_GAME_ID);
        // Query order is team_id, game_id, access_token. For example, team 5 and game "12" give
        // "...index.php?team_id=5&game_id=12&access_token=" followed by the token.
        mUrl = "https://teamnote.example/service/webview/score_soccer/index.php" + "?team_id=" + team_id + "&game_id=" + game_id + "&access_token=" + pref_accessToken;

        Button btn_running = (Button) findViewById(R.id.running_btn);
        btn_running.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RunningActivity.class);
                intent.putExtra("game_id",game_id);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // The cache is cleared before every load so that scores changed elsewhere, for example
            // in RunningActivity, show up when the user returns.
            mWebView.clearCache(true);
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            // Stopping the load before super.onPause keeps the page from loading while the screen
            // is hidden.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The clients are detached before destroy. The field is then nulled so any later
            // lifecycle call finds null and skips its WebView work.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /** Remote Debugging for WebView. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        // @TargetApi only silences lint, so the runtime version check is still needed before
        // calling this API-19 method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
