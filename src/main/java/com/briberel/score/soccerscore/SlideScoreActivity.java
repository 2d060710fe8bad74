/*
 * Runs a live soccer score-entry screen. A WebView shows the server-rendered score tables, and a
 * sliding panel holds the buttons that start and finish the match, advance periods, substitute
 * players and leave. Each button confirms through a dialog, then sends its change through
 * HttpHelper in an AsyncTask. Most of those callbacks then call loadsContactsWeb, which fetches
 * the game state as JSON and rewrites the button labels, the enabled states and the shared half,
 * game_progress and flag fields. The buttons read those fields to pick their next request, so the
 * fields hold the last server state plus any local adjustment.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スコア速報画面
 */
public class SlideScoreActivity extends Activity {

    // 定数
    public static final String TAG = SlideScoreActivity.class.getSimpleName();
    /**
     * Passed as the type argument to loadContactsMatch. That method sends the start request for
     * this value and the finish request for any other value; LOG_TYPE_MATCH_FINISH is the other
     * value used in this class.
     */
    public static final int LOG_TYPE_MATCH_START = 1; // 試合開始
    public static final int LOG_TYPE_QUARTER_START = 2; // クォーター開始
    public static final int LOG_TYPE_MATCH_FINISH = 9; // 試合終了
    public static final int LOG_TYPE_QUARTER_FINISH = 1; // クォーター終了
    /**
     * Shared by both player registration screens opened from page links. onActivityResult reloads
     * the own-team table for this code whatever the result code is.
     */
    public static final int REQUEST_CODE_REGISTER = 1; //選手登録結果

    /**
     * Period number from the last successful refresh, 0 through 5 in the branches below, with 5
     * being the shootout page. loadsContactsWeb may rewrite it locally to 4 or 5 so that the
     * game_play button picks a different next request.
     */
    private int half; // 終了ボタンのアクションを示す
    /**
     * Period value sent by loadsContactsQuater on the next game_play action.
     * gameplayDialogClickListener sets it from half and game_progress, and some of its branches
     * resend the previous value unchanged.
     */
    private int half_flag; // 通知するための終了ボタンのアクションを示すフラグ
    /**
     * Either 0 or 1, copied from the server's game_progress. loadsContactsWeb packs it with half
     * as half*10+game_progress, so half 2 with progress 1 gives state 21.
     */
    private int game_progress; // 現在の試合状態（0：準備中・1：開始後）を示す
    /**
     * Progress value paired with half_flag. It starts null and is only set by the branches of
     * gameplayDialogClickListener and by the PK dialog's OK button.
     */
    private Integer half_progress; // 通知するための試合状態（1：開始後）を示すフラグ
    /**
     * Flipped by the PK dialog's swap button. It is sent as the PK order argument of
     * loadsContactsQuater in the shootout branches and stays 0 until that button is pressed.
     */
    private int pk_opp_flg = 0; // 通知するための対戦相手が0：後攻開始・1：先攻開始するフラグ
    private int pk_status = 5;
    /**
     * True means the game_play button's next confirm goes down the branches keyed on half; false
     * means it shows the start wording. Every refresh case and the dialog handler rewrite it.
     */
    private boolean game_play_btn_end_flg = true; // 進行ボタンのアクションを示す
    /**
     * True means the match button will start the match, false that it will finish it. It is set
     * false after a successful start and back to true when a finish is requested.
     */
    private boolean match_btn_end_flg = true; // 試合ボタンのアクションを示す

    /**
     * Written together with team_score by loadsContactsWeb on its background thread; the two
     * scores are compared only in case 51 of the refresh.
     */
    private int opposition_team_score; // 対戦相手のスコア
    private int team_score; // 自チームのスコア
    /**
     * Team names come from the last parsed JSON and are shown in the PK order dialog.
     */
    private String team_name; // 自チーム名
    private String opp_team_name; // 対戦チーム名
    /**
     * Set to 1 by onActivityResult so that the following onResume skips the full refresh. A
     * successful loadsContactsWeb resets it to 0.
     */
    private int register_flag; //Reload Flag
    /**
     * Disabled when pressed so ScoreCheckActivity cannot be launched twice, and re-enabled on
     * every onResume.
     */
    private Button btn_score_check = null; // スコアチェックボタンオブジェクト
    /**
     * Read from the launching intent and forwarded unchanged to SubstituteActivity.
     */
    String opp_team_abbr;

    private ViewHolder vh = new ViewHolder(); // ViewHolder
    private WebView mSuperSafeWebView;
    private boolean mSafeBrowsingIsInitialized;
    Intent my_intent;
    /**
     * game_id comes from DataHolder and every request uses it; the flag strings come from the
     * intent; jsonWeb holds the last raw JSON reply.
     */
    String game_id, three_pt_flg, ex_flg, pk_flg, jsonWeb;
    Integer starters;

    /**
     * Wires every control, then runs the edit-lock check. The first data refresh is started by
     * onResume, not here.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_slidepannel);

        my_intent = getIntent();

        // The game id is read from the shared DataHolder singleton rather than the intent, so it
        // must be set there before this screen starts.
        DataHolder instance = DataHolder.getInstance();
        game_id = instance.getGameId();
        Log.d(TAG, "WebView start game_id!!!: " + game_id);

        vh.webview = (WebView) findViewById(R.id.webview);
        // JavaScript is needed because onResume and onActivityResult call the page's
        // loadselfteamtable function through javascript: URLs.
        vh.webview.getSettings().setJavaScriptEnabled(true);
        vh.webview.setWebViewClient(new WebViewClient() {
            // Every link the page follows lands here. Returning true at the end stops the WebView
            // from loading it, so page links act only as commands carried in query parameters.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("!!!!URL", url);
                Uri inputURL = Uri.parse(url);
                // getQueryParameter returns null for a missing key, and grid_index and opposition
                // are put as extras even when null.
                String grid_index = inputURL.getQueryParameter("grid_index");
                String opposition = inputURL.getQueryParameter("opposition");
                String out_lineup_id = inputURL.getQueryParameter("out_lineup_id");
                String out_lineup_position = inputURL.getQueryParameter("out_lineup_position");
                Log.d("!!!!URL1", String.valueOf(grid_index));
                Log.d("!!!!URL2", String.valueOf(opposition));

                // An opposition of "0" opens the own-team registration screen and "1" the
                // opponent's. Any other value, or a missing parameter, opens nothing.
                if ("0".equals(opposition)) {
                    //自チームテーブル
                    Intent intent = new Intent(SlideScoreActivity.this, MyTeamPlayerBackNumRegister.class);
                    intent.putExtra("grid_index", grid_index);
                    intent.putExtra("opposition", opposition);
                    // The lineup extras are added only when the link carries them.
                    if (inputURL.getQueryParameter("out_lineup_id") != null) {
                        intent.putExtra("out_lineup_id", out_lineup_id);
                    }
                    if (inputURL.getQueryParameter("out_lineup_position") != null) {
                        intent.putExtra("out_lineup_position", out_lineup_position);
                    }
                    // Started for a result so that onActivityResult can reload the table and block
                    // the next onResume refresh.
                    startActivityForResult(intent, REQUEST_CODE_REGISTER);
                } else {
                    //相手のテーブルに飛ばす
                    if ("1".equals(opposition)) {
                        Intent intent = new Intent(SlideScoreActivity.this, OppTeamPlayerBackNumRegister.class);
                        intent.putExtra("grid_index", grid_index);
                        intent.putExtra("opposition", opposition);
                        if (inputURL.getQueryParameter("out_lineup_id") != null) {
                            intent.putExtra("out_lineup_id", out_lineup_id);
                        }
                        if (inputURL.getQueryParameter("out_lineup_position") != null) {
                            intent.putExtra("out_lineup_position", out_lineup_position);
                        }
                        startActivityForResult(intent, REQUEST_CODE_REGISTER);
                    }
                }
                return true;
            }
        });

        // 戻る処理
        vh.back = (TextView) findViewById(R.id.tv_modoru);
        // Leaving asks for confirmation. Only the positive answer acts: it sends the interrupt
        // request, which closes the screen if it succeeds.
        vh.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(SlideScoreActivity.this)
                        .setMessage("入力途中です、本当に戻ってもよいですか？")
                        .setPositiveButton("はい", backDialogClickListener)
                        .setNegativeButton("いいえ", backDialogClickListener)
                        .show();
            }
        });

        // ヘルプボタン
        vh.help = (Button) findViewById(R.id.help);
        vh.help.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://app.example/ja/howto/6.html");
                // ACTION_VIEW hands the help page to whatever app handles web links, outside this
                // WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        vh.sliding = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // While the panel is expanded, the back label and the help button are disabled and the
        // WebView gets disabledTouch. A tap on the page then collapses the panel instead of
        // reaching the page.
        vh.sliding.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelCollapsed(View panel) {
                // Show Widget
                vh.back.setEnabled(true);
                vh.help.setEnabled(true);

                // At the end of game
                if (game_play_btn_end_flg) {
                    // On collapse, the touch guard is removed only when game_play_btn_end_flg is
                    // true. Otherwise it stays until a tap on the page or a refresh case removes
                    // it.
                    vh.webview.setOnTouchListener(null);
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Hide Widget
                vh.back.setEnabled(false);
                vh.help.setEnabled(false);
                vh.webview.setOnTouchListener(disabledTouch);
            }
        });

        // スコアチェックボタンクリック時の処理
        btn_score_check = (Button) findViewById(R.id.score_check);
        btn_score_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_score_check.setEnabled(false);
                Intent intent = new Intent(getApplicationContext(), ScoreCheckActivity.class);
                // ScoreCheckActivity gets game_id through the intent, unlike this screen, which
                // reads it from DataHolder.
                intent.putExtra("game_id", game_id);
                startActivity(intent);
            }
        });

        // three_pt_flg is used only as a query parameter of the page URL built in
        // loadsContactsWeb.
        three_pt_flg = my_intent.getStringExtra("three_pt_flg");

        // The ex and pk extras decide whether extra time and a shootout follow. The code calls
        // equals on them against "0" and "1", so both extras must be present or those calls throw.
        ex_flg = my_intent.getStringExtra("ex");
        pk_flg = my_intent.getStringExtra("pk");


        opp_team_abbr = my_intent.getStringExtra("opp_team_abbr");
        System.out.println(three_pt_flg);
        Log.d("###OppTeamabbr",String.valueOf(opp_team_abbr));

        vh.game_play = (Button) findViewById(R.id.game_play_btn);
        vh.substitute = (Button) findViewById(R.id.substitute_player);


        // 試合・試合終了のアクション処理
        vh.game_play.setOnClickListener(new View.OnClickListener() {
            // The request itself is sent by gameplayDialogClickListener on the positive answer;
            // this handler only chooses the dialog.
            public void onClick(View view) {
                Log.d("Btn click!!", "button click");

                AlertDialog.Builder builder = new AlertDialog.Builder(SlideScoreActivity.this);

                    if (game_play_btn_end_flg == true){
                        System.out.println("End!!");
                        // State half 4, progress 0 with the end flag set arises from refresh case
                        // 40 when a shootout follows. There the button skips the confirm and opens
                        // the PK order dialog, whose OK sends the shootout start.
                        if (half == 4 && game_progress == 0){
                            openDialogPk();
                        }else{
                            builder.setMessage(vh.game_play.getText() + "しますか？")
                                    .setPositiveButton("はい", gameplayDialogClickListener)
                                    .setNegativeButton("いいえ", gameplayDialogClickListener)
                                    .show();
                        }
                    }else{
                        System.out.println("Start!!");
                        builder.setMessage(vh.game_play.getText() + "しますか？\n※試合時間をカウントし始めます。")
                                .setPositiveButton("はい", gameplayDialogClickListener)
                                .setNegativeButton("いいえ", gameplayDialogClickListener)
                                .show();
                        // Set while the dialog is still open, so a positive answer runs the
                        // branches keyed on half. A negative answer also leaves it true until the
                        // next refresh rewrites it.
                        game_play_btn_end_flg = true;
                    }
            }
        });

        // 選手交代アクション処理
        vh.substitute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button disables itself until onResume. A refresh starts at the same moment,
                // and when it finishes it writes the JSON and starters into DataHolder.
                vh.substitute.setEnabled(false);
                loadsContactsWeb();
                Intent intent = new Intent(getApplicationContext(), SubstituteActivity.class);
                intent.putExtra("opp_team_abbr", opp_team_abbr);
                startActivity(intent);

            }
        });

        vh.match = (Button) findViewById(R.id.match_btn);
        // Starts disabled; loadsContactsWeb or a match callback enables it.
        vh.match.setEnabled(false);

        // 試合開始アクション処理
        vh.match.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Log.d("Btn click!!", "button click");
                AlertDialog.Builder builder = new AlertDialog.Builder(SlideScoreActivity.this);
                // The same flag is read again by matchDialogClickListener to choose between the
                // start and finish requests.
                if (match_btn_end_flg == true) {

                    System.out.println("Start!!");
                    builder.setMessage("試合開始しますか？\n※試合時間をカウントし始めます。 ")
                            .setPositiveButton("はい", matchDialogClickListener)
                            .setNegativeButton("いいえ", matchDialogClickListener)
                            .show();

                } else {
                    System.out.println("End!!");
                    builder.setMessage("本当に試合終了しますか？")
                            .setPositiveButton("はい", matchDialogClickListener)
                            .setNegativeButton("いいえ", matchDialogClickListener)
                            .show();
                }
            }
        });

        Button interrup_btn = (Button) findViewById(R.id.interrup_btn);
        interrup_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the interrupt with no confirmation; success closes the screen.
                loadContactsInterrupt();
            }
        });
        // 試合開始状態取得
        loadsGetContactsStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        btn_score_check.setEnabled(true);
        vh.substitute.setEnabled(true);
        // Asks the page to reload the own-team table through its JavaScript function on every
        // resume. This includes the manual onResume calls made from task callbacks.
        vh.webview.loadUrl("javascript:loadselfteamtable();");
        // A full refresh runs only when the window lacks focus and no registration result is
        // pending. So manual onResume calls made while the window has focus start no extra
        // refresh, and a return from registration relies on the table reload alone.
        if (hasWindowFocus() == true || register_flag == 1){
        } else{
            loadsContactsWeb();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // resultCode and data are ignored, so both registration screens cause the same reload
        // whatever their outcome.
        if (requestCode == REQUEST_CODE_REGISTER){
            vh.webview.loadUrl("javascript:loadselfteamtable();");
            register_flag =1;
        }
    }


    @Override
    protected void onDestroy() {
        // The WebView is stopped, detached from its clients and destroyed, then nulled so that
        // callbacks which check vh.webview for null skip it.
        if (vh.webview != null) {
            vh.webview.stopLoading();
            vh.webview.setWebChromeClient(null);
            vh.webview.setWebViewClient(null);
            vh.webview.destroy();
            vh.webview = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only with the panel collapsed does the default
        // back handling run.
        if (vh.sliding.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            vh.sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // The back key is consumed here: an expanded panel collapses, otherwise the leave
        // confirmation opens. result is true only for the back key, and other keys return false
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (vh.sliding.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                vh.sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("入力途中です、本当に戻ってもよいですか？")
                        .setPositiveButton("はい", backDialogClickListener)
                        .setNegativeButton("いいえ", backDialogClickListener)
                        .show();
            }
            result = true;

        }

        return result;
    }

    // 自動更新dialog設定
    DialogInterface.OnClickListener gameplayDialogClickListener = new DialogInterface.OnClickListener() {
        // The negative button matches no case in the switch and does nothing.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    vh.game_play.setEnabled(false);
                    // The button stays disabled and tinted gray until loadsContactsQuater's
                    // callback re-enables it and clears the tint. The match-finish paths close the
                    // screen instead when they succeed.
                    vh.game_play.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                    if (game_play_btn_end_flg) {
                        // 進行ボタンのアクションを示す状況フラグがtrueの場合は試合（前半・延長戦前半・延長戦後半）終了
                        Log.d("!!!flg1",ex_flg);
                        Log.d("!!!flg2",pk_flg);
                        // Cleared before the request so the refresh that follows can set it again
                        // from the server state.
                        game_play_btn_end_flg = false;
                        Integer half_progressForPKFlag = 0;
                        // Worked path: right after kick-off the refresh leaves half 0 and progress
                        // 0, so half_flag 1 and half_progress 0 are sent. The next refresh then
                        // sees state 10 and labels the button as the second-half start. If
                        // progress is not 0, the previous pair is sent again.
                        if (half == 0) {
                            // 前半の場合
                            // 現在の試合状態は、試合開始前の場合
                            if (game_progress == 0) {
                                half_flag = 1;
                                half_progress = 0;

                            }
                            loadsContactsQuater(half_flag, half_progress, 1);
                        } else if (half == 1) {
                            // 前半終了の場合
                            if (game_progress == 1) {
                                half_flag = 1;
                                half_progress = 0;

                            } else {
                                half_flag = 2;
                                half_progress = 1;

                            }
                            loadsContactsQuater(half_flag, half_progress, 1);
                        } else if (half == 2) {
                            // 後半終了の場合
                            if (game_progress == 1) {
                                // 延長戦の有無チェック
                                if (ex_flg.equals("0")){
                                    // 延長戦がない場合はPKの有無と状況チェック
                                    if (pk_flg.equals("0")){
                                        // 延長戦なし且つPK戦なしの場合は試合終了
                                        match_btn_end_flg = true;
                                        loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                                    } else {
                                        // 延長戦なし且つPK戦ありの場合は次のアクションはPK戦開始
                                        half_flag = 4;
                                        half_progress = 0;
                                        loadsContactsQuater(half_flag, half_progress, pk_opp_flg);
                                    }
                                }else{
                                    // 延長戦ありの場合
                                    half_flag = 2;
                                    half_progress = 0;
                                    loadsContactsQuater(half_flag, half_progress, 1);
                                }
                            } else {
                                // 延長戦の有無チェック
                                if (ex_flg.equals("0")){
                                    half_flag = 3;
                                    half_progress = 1;
                                    if (pk_flg.equals("0")) {
                                        // PK戦なしの場合は試合終了
                                        match_btn_end_flg = true;
                                        loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                                    }else{
                                        // PK戦ありの場合は次のアクションはPK戦開始
                                        loadsContactsQuater(5, 1, 1);
                                    }
                                }else{
                                    // 延長戦ありの場合は次のアクションは延長戦後半開始
                                    half_flag = 3;
                                    half_progress = 1;
                                    loadsContactsQuater(half_flag, half_progress, 1);
                                }
                            }
                        } else if (half == 3) {
                            // 延長戦前半終了の場合
                            if (game_progress == 1) {
                                half_flag = 3;
                                half_progress = 0;
                                loadsContactsQuater(half_flag, half_progress, 1);
                            } else {
                                half_flag = 4;
                                half_progress = 1;
                                loadsContactsQuater(half_flag, half_progress, 1);
                            }
                        } else if (half == 4) {
                            // 延長戦後半終了の場合
                            if (game_progress == 1) {
                                half_flag = 4;
                                half_progress = 0;
                                loadsContactsQuater(half_flag, half_progress, 1);
                            } else {
                                if (pk_flg.equals("0")){
                                    // PKがない場合は試合終了
                                    match_btn_end_flg = true;
                                    loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                                } else{
                                    // PKあり場合は次のアクションはPK戦開始
                                    half_flag = 5;
                                    half_progress = 1;
                                    loadsContactsQuater(half_flag, half_progress, pk_opp_flg);
                                    openDialogPk();

                                }

                            }
                        } else if (half == 5) {
                            // PK戦開始の場合
                            if (game_progress == 1) {
                                loadsContactsQuater(half_flag, half_progress, pk_opp_flg);
                            } else {
                                // 次のアクションは試合終了
                                half_flag = 5;
                                half_progress = 1;
                                match_btn_end_flg = true;
                                loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                            }
                        } else {
                            // Any half outside 0 to 5 falls back to sending half 1, progress 1.
                            half_flag = 1;
                            half_progress = 1;
                            loadsContactsQuater(half_flag, half_progress, 1);
                        }

                    } else {
                        // With the flag already false, the stored pair is resent unchanged.
                        loadsContactsQuater(half_flag, half_progress, 1);
                    }
                    break;
            }
        }

    };

    // 試合開始・試合終了の自動更新dialog設定
    DialogInterface.OnClickListener matchDialogClickListener = new DialogInterface.OnClickListener() {
        // A refresh starts on either answer, before the switch. Only the positive answer disables
        // the match button and sends the start or finish request.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadsContactsWeb();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    vh.match.setEnabled(false);
                    if (match_btn_end_flg) {
                        // 試合開始を示す状況フラグがtrueの場合は試合開始
                        loadContactsMatch(LOG_TYPE_MATCH_START);
                    } else {
                        // 試合開始を示す状況フラグがfalseの場合は試合終了
                        match_btn_end_flg = true;
                        loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                    }
                    break;
            }
        }

    };

    // 入力途中の自動更新dialog設定
    DialogInterface.OnClickListener backDialogClickListener = new DialogInterface.OnClickListener() {
        // Only the positive answer acts; the negative one just closes the dialog.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // 試合中断
                    loadContactsInterrupt();
                    break;
            }
        }
    };

    // 画面を閉じるdialog設定
    DialogInterface.OnClickListener interuptDialogClickListener = new DialogInterface.OnClickListener() {
        // Closes the screen on any button of the dialog it is attached to.
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Builds the penalty order dialog on each call, filled with the team names from the last
     * refresh.
     */
    private void openDialogPk(){
        final Dialog dialog_pk = new Dialog(this);
        dialog_pk.setContentView(R.layout.dialog_pk);
        dialog_pk.show();

        final TextView tv_my_team_name = (TextView) dialog_pk.findViewById(R.id.my_team_name);
        final TextView tv_opp_team_name = (TextView) dialog_pk.findViewById(R.id.opp_team_name);
        final TextView tv_first_kick = (TextView) dialog_pk.findViewById(R.id.tv_first_kick);
        final TextView tv_sec_kick = (TextView) dialog_pk.findViewById(R.id.tv_sec_kick);
        tv_my_team_name.setText(team_name);
        tv_opp_team_name.setText(opp_team_name);
        // The first-kick label starts as black text on R.drawable.black and the second as white
        // text on black. The swap button changes only the texts, not these colors.
        tv_first_kick.setTextColor(Color.BLACK);
        tv_sec_kick.setTextColor(Color.WHITE);
        tv_first_kick.setBackgroundResource(R.drawable.black);
        tv_sec_kick.setBackgroundColor(Color.BLACK);

        //        OKボタン
        dialog_pk.findViewById(R.id.btn_bk_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OKボタンを押した場合の処理
                loadsContactsQuater(5, 1, pk_opp_flg);
                half = 5;
                game_progress = 0;
                half_flag = 5;
                half_progress = 0;
                dialog_pk.dismiss();
            }
        });
        //        キャンセルボタン
        dialog_pk.findViewById(R.id.btn_pk_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キャンセルボタンを押した場合の処理
                dialog_pk.dismiss();
            }
        });
        //        change_btn　/* 攻守入れ替えボタン */
        dialog_pk.findViewById(R.id.change_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String TAG_FIRST = "先攻";
                // Each press swaps the two labels. When the first label reads 先攻 it becomes 後攻 and
                // pk_opp_flg becomes 1; otherwise the labels go back and the flag becomes 0. Two
                // presses therefore restore both the labels and the flag.
                if (tv_first_kick.getText().equals(TAG_FIRST)) {
                    pk_opp_flg = 1;
                    tv_first_kick.setText("後攻");
                    tv_sec_kick.setText(TAG_FIRST);
                } else {
                    pk_opp_flg = 0;
                    tv_first_kick.setText(TAG_FIRST);
                    tv_sec_kick.setText("後攻");
                }
            }
        });
    }

    /**
     * 試合中断
     */
    private void loadContactsInterrupt() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {

                Context context = getApplicationContext();
                String responseCode = HttpHelper.getContactsInterrupt(context, game_id);
                // A null response is treated as failure and shows a toast. Any non-null response
                // code counts as success and closes the screen.
                if (responseCode == null) {
                    Log.d("Success!!!", "success");

                    return false;

                } else {

                    return true;

                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result == true) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 試合開始 or 試合終了
     *
     * @param type LOG_TYPE_MATCH_START:試合開始/LOG_TYPE_MATCH_FINISH:試合終了
     */
    private void loadContactsMatch(final Integer type) {
        new AsyncTask<Void, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                String resCode;
                // The start request passes 1 as its extra argument; any other type sends the
                // finish request.
                if (type == LOG_TYPE_MATCH_START) {
                    resCode = HttpHelper.getContactsMatchStart(context, game_id, 1);
                } else {
                    resCode = HttpHelper.getContactsMatchFinish(context, game_id);

                }
                // A non-null response is checked through HttpHelper.getReasonPhrase. A non-empty
                // reason is published to the UI thread and counts as failure, while a null or
                // empty reason counts as success. A null response is a failure with no message.
                if (resCode != null) {
                    // ERROR CHECK
                    String reason = HttpHelper.getReasonPhrase(resCode);
                    if ((reason != null) && (reason.length() > 0)) {
                        publishProgress(reason);
                        return false;

                    } else {
                        Log.d("Success!!!", "success");
                        return true;

                    }
                } else {
                    return false;

                }

            }

            @Override
            protected void onProgressUpdate(String... values) {
                for (String val : values) {
                    if ((val != null) && (val.length() > 0)) {
                        // ERROR REASON
                        Toast.makeText(getApplicationContext(), val, Toast.LENGTH_LONG).show();
                        loadContactsInterrupt();
                    }
                }
                super.onProgressUpdate(values);

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The match button is re-enabled before the branches whatever the outcome; the
                // finish branch disables it again.
                vh.match.setEnabled(true);

                if (result == true) {
                    // After a start, game_play and substitute become usable and lose their gray
                    // tint. The page reloads, onResume re-runs the table script, and the touch
                    // guard is dropped unless the panel is expanded.
                    if (type == LOG_TYPE_MATCH_START) {
                        vh.match.setText("試合終了");
                        match_btn_end_flg = false;
                        vh.game_play.setEnabled(true);
                        vh.game_play.getBackground().clearColorFilter();
                        vh.substitute.setEnabled(true);
                        vh.substitute.getBackground().clearColorFilter();
                        if (vh.webview != null) {
                            vh.webview.reload();
                            onResume();
                            if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                vh.webview.setOnTouchListener(null);
                            }
                        }
                    } else if (type == LOG_TYPE_MATCH_FINISH) {
                        // A successful finish greys out the controls and closes the screen.
                        vh.match.setEnabled(false);
                        match_btn_end_flg = true;
                        vh.game_play.setEnabled(false);
                        vh.game_play.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                        vh.substitute.setEnabled(false);
                        vh.substitute.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                        finish();
                    }
                } else {
                    // A failed finish sets the flag back to false, so the match button keeps
                    // offering to finish.
                    if(type == LOG_TYPE_MATCH_FINISH){
                        match_btn_end_flg = false;

                    }

                }
            }
        }.execute();
    }

    /**
     * クォータ開始 or クォータ終了
     *
     * @param half
     * @param half_progress
     * @param pkOppositionFlag 0:後攻/1:先攻
     */
    private void loadsContactsQuater(final Integer half, final Integer half_progress, final Integer pkOppositionFlag) {
        // The half and half_progress parameters shadow the fields of the same names, so the
        // request is built from the arguments only.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                // The helper's return value is not read and the task returns true, so
                // onPostExecute takes the refresh path after every request.
                HttpHelper.getContactsQuater(context, game_id, half, half_progress, pkOppositionFlag);
                return true;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Re-enabling and untinting here undoes the greying done in
                // gameplayDialogClickListener. The refresh that follows may disable the buttons
                // again from the server state.
                vh.game_play.setEnabled(true);
                vh.substitute.setEnabled(true);
                if (result == true) {
                    // The refresh loads the page URL itself when it finishes; reload and onResume
                    // act on the current page immediately.
                    loadsContactsWeb();
                    vh.webview.reload();
                    onResume();
                } else {
                    if (game_play_btn_end_flg = false) {
                        game_play_btn_end_flg = true;
                    }

                }
                vh.game_play.getBackground().clearColorFilter();
                vh.substitute.getBackground().clearColorFilter();
            }
        }.execute();
    }

    /**
     * Webの状況取得
     */
    private void loadsGetContactsStart() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                String responseCode = HttpHelper.getContactsStart(context, game_id);
                // equals is called on the response, so the helper must return a non-null string
                // here.
                if (responseCode.equals("40371") || responseCode.equals("40372")) {
                    return false;
                } else {
                    return true;
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result == false) {
                    Toast.makeText(getApplicationContext(), "他のユーザが入力中です", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }.execute();
    }


    /**
     * Web状態変更
     */
    @SuppressLint("StaticFieldLeak")
    private void loadsContactsWeb() {
        new AsyncTask<Void, Void, Boolean>() {
            // Never changed in this code; used as the match button's enabled state before
            // kick-off.
            private boolean isSet = true;
            // Values of the JSON game_status field handled by the switch in onPostExecute.
            // game_status starts at the finished value but is read only after a successful parse.
            private static final int GAME_STATUS_PREPARING = 0;

            private static final int GAME_STATUS_STARTED = 1;
            private static final int GAME_STATUS_FINISHED = -1;
            private int game_status = -1;
            // 試合の進行は裏で書き換えず、onPostExecute で画面の値に入れる
            private int web_game_progress;
            private int web_half;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Context context = getApplicationContext();
                // jsonWeb is a field written from this background thread. A null reply, or a
                // missing or non-numeric key, makes the task return false, and the UI then shows a
                // connection toast.
                jsonWeb = HttpHelper.getContactsWeb(context, game_id);
                if (jsonWeb != null) {
                    // JSON PARSING

                    try {
                        Log.d("@@@@jsonWebParam@@@@", jsonWeb);
                        // JSON取得
                        JSONObject root = new JSONObject(jsonWeb);

                        // Each getInt and getString throws JSONException on a missing key. The
                        // team names and scores go straight into the activity fields here, while
                        // progress and half wait for onPostExecute.
                        game_status = root.getInt("game_status");
                        web_game_progress = root.getInt("game_progress");
                        web_half = root.getInt("half");
                        team_name = root.getString("team_name");
                        opp_team_name = root.getString("opposition_team_name");
                        team_score = root.getInt("team_score");
                        opposition_team_score = root.getInt("opposition_team_score");
                        starters = root.getInt("starters");

                        // DataHolder is updated only after every key has parsed, so a failed parse
                        // leaves its previous JSON and starters in place.
                        DataHolder instance = DataHolder.getInstance();
                        instance.setWebInfo(jsonWeb);
                        instance.setStarters(starters);


                    } catch (JSONException e) {
                        Log.d("@@@@jsonWeb@@@@", String.valueOf(e));
                        e.printStackTrace();
                        return false;

                    }
                } else {
                    return false;

                }
                return true;

            }

            private boolean check(JSONArray items) {
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result == true) {
                    // Server progress and half become the screen state here on the UI thread.
                    // register_flag is cleared so later resumes refresh again.
                    game_progress = web_game_progress;
                    half = web_half;
                    register_flag = 0;

                    // When neither extra time nor a shootout is set, state 20 finishes the match
                    // automatically on refresh.
                    if (ex_flg.equals("0") && pk_flg.equals("0")){
                        if (half == 2 && game_progress == 0) {
                                loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                        }
                    }

                    if (vh.webview != null) {
                        vh.webview.clearCache(true);
                        // The stored access token is read on each refresh and added to the page
                        // URL together with game_id and three_pt_flg.
                        SharedPreferences prefs = getSharedPreferences("login_data_prefer", MODE_PRIVATE);
                        String pref_accessToken = prefs.getString("accessToken", "");
                        // Half 5 loads the shootout page and any other half the normal score page.
                        // The cache is cleared first so the page is fetched again.
                        if (half == 5) {
                            String url = "https://app.example/service/webview/soccer/pkindex.html?game_id=" +
                                    game_id + "&access_token=" + pref_accessToken +
                                    "&three_pt_flg=" + three_pt_flg;
                            vh.webview.clearCache(true);
                            vh.webview.loadUrl(url);
                            }else{
                            String url = "https://app.example/service/webview/soccer/index.html?game_id=" +
                                game_id + "&access_token=" + pref_accessToken +
                                "&three_pt_flg=" + three_pt_flg;
                            vh.webview.clearCache(true);
                            vh.webview.loadUrl(url);
                            }

                        // Rewrites labels, enabled states and both button flags for each
                        // game_status value. An unrecognised status leaves the buttons as they
                        // were.
                        switch (game_status) {
                            case GAME_STATUS_FINISHED:
                                vh.match.setText("試合終了");
                                vh.match.setEnabled(false);
                                match_btn_end_flg = false;

                                vh.game_play.setEnabled(false);
                                vh.game_play.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);

                                vh.substitute.setEnabled(false);
                                vh.substitute.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                                break;

                            // Before kick-off the match button offers to start, while game_play
                            // and substitute stay disabled and gray. game_play gets its first
                            // label only in state 00.
                            case GAME_STATUS_PREPARING:
                                vh.match.setText("試合開始");

                                vh.match.setEnabled(isSet);
                                match_btn_end_flg = true;

                                vh.substitute.setEnabled(false);

                                vh.substitute.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);

                                // 試合開始処理
                                if (half == 0 && game_progress == 0){
                                    vh.game_play.setText("前半終了");
                                }
                                vh.game_play.setEnabled(false);

                                game_play_btn_end_flg = true;
                                if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                    vh.webview.setOnTouchListener(null);
                                }
                                vh.game_play.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                                break;

                            case GAME_STATUS_STARTED:
                                vh.match.setText("試合終了");
                                vh.match.setEnabled(true);
                                match_btn_end_flg = false;

                                // Packs half and game_progress into one code,
                                // half*10+game_progress; for example, half 3 with progress 1 gives
                                // 31. This local shadows the half_progress field and is computed
                                // before any case below changes half, so the substitute check
                                // after the switch still sees the server state.
                                int half_progress = half*10+game_progress;
                                switch(half_progress){
                                    // State 10 labels the button as the second-half start and
                                    // clears the end flag, so the next press shows the start
                                    // wording.
                                    case 10:
                                        vh.game_play.setText("後半開始");
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = false;
                                        if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                            vh.webview.setOnTouchListener(null);
                                        }
                                        break;
                                    // State 21 labels the button as the second-half end. Without
                                    // extra time and a shootout the button is hidden, leaving the
                                    // match button to finish the game.
                                    case 21:
                                        vh.game_play.setText("後半終了");
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = true;
                                        // 延長戦ない且つPK戦ない場合後半終了ボタンを消す
                                        if ((ex_flg.equals("0") && pk_flg.equals("0"))){
                                            vh.game_play.setVisibility(View.INVISIBLE);
                                        }
                                        break;
                                    // State 41 hides the button when no shootout follows.
                                    case 41:
                                        vh.game_play.setText("延長後半終了");
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = true;
                                        // 延長戦後半終了にはPK戦ない場合、ボタンを消す
                                        if (pk_flg.equals("0")) vh.game_play.setVisibility(View.INVISIBLE);
                                        break;
                                    // In state 20 with no extra time, the local half becomes 4
                                    // when a shootout follows and 5 when none does, with progress
                                    // 0, which changes what the next game_play press sends. The
                                    // assignment after the inner branch sets the end flag false on
                                    // every path of this case.
                                    case 20:
                                        if (ex_flg.equals("0")) {
                                            if (pk_flg.equals("1")){
                                                vh.substitute.setEnabled(true);
                                                half = 4;
                                                game_progress = 0;
                                                game_play_btn_end_flg = true;
                                                vh.game_play.setText("PK戦");
                                            }else{
                                                half = 5;
                                                game_progress = 0;
                                            }
                                        } else {
                                            vh.game_play.setText("延長前半開始");
                                        }
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = false;
                                        if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                            vh.webview.setOnTouchListener(null);
                                        }
                                        break;
                                    // State 30 mirrors state 20, except that extra time labels the
                                    // button as the second extra-half start.
                                    case 30:
                                        if (ex_flg.equals("0")) {
                                            if (pk_flg.equals("1")){
                                                vh.substitute.setEnabled(false);
                                                vh.substitute.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                                                half = 4;
                                                game_progress = 0;
                                                vh.game_play.setText("PK戦");
                                            }else{
                                                half = 5;
                                                game_progress = 0;
                                            }
                                        } else {
                                            vh.game_play.setText("延長後半開始");
                                        }
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = false;
                                        if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                            vh.webview.setOnTouchListener(null);
                                        }
                                        break;
                                    // State 40 finishes the match when no shootout is set. With
                                    // one, the button reads PK戦 with the end flag true, so the
                                    // next press opens the PK dialog because half is 4 and
                                    // progress 0.
                                    case 40:
                                        if (pk_flg.equals("0")){
                                            loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                                        }else{
                                            vh.game_play.setText("PK戦");
                                            vh.game_play.setEnabled(true);
                                            vh.substitute.setEnabled(true);
                                            game_play_btn_end_flg = true;
                                            if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                                vh.webview.setOnTouchListener(null);
                                            }
                                        }
                                        break;
                                    case 31:
                                        vh.game_play.setText("延長前半終了");
                                        vh.game_play.setEnabled(true);
                                        vh.substitute.setEnabled(true);
                                        game_play_btn_end_flg = true;
                                        break;
                                    // State 50 hides game_play, clears its tint and greys out the
                                    // substitute button.
                                    case 50:
                                        vh.substitute.setEnabled(false);
                                        vh.substitute.getBackground().setColorFilter(getResources().getColor(R.color.lightGray), PorterDuff.Mode.XOR);
                                        // PK戦にボタンアクションなし
                                        vh.game_play.setVisibility(View.INVISIBLE);
                                        if (vh.sliding.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                                            vh.webview.setOnTouchListener(null);
                                        }
                                        vh.game_play.getBackground().clearColorFilter();
                                        break;
                                    // State 51 finishes the match when no shootout is set.
                                    // Otherwise the button is hidden, and every branch leaves the
                                    // local state at half 5, progress 0.
                                    case 51:
                                        // PK戦にボタンアクションなし
                                        if (pk_flg.equals("0")){
                                            loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                                        }else{
                                            vh.game_play.setVisibility(View.INVISIBLE);
                                            game_play_btn_end_flg = true;
                                            if (pk_flg.equals("1")){
                                                half = 5;
                                                game_progress = 0;
                                            }else if(team_score != opposition_team_score){
                                                half = 5;
                                                game_progress = 0;
                                            }else{
                                                half = 5;
                                                game_progress = 0;
                                            }
                                        }

                                        vh.game_play.getBackground().clearColorFilter();

                                        break;
                                }
                                // The substitute button is set once more after the switch. A PK戦
                                // label enables it only for state 20 without extra time and with a
                                // shootout. A hidden button enables it for 41 or 21 without a
                                // shootout, or 51 without extra time, since && binds before || and
                                // gives three pairs. Otherwise it is enabled.
                                if (vh.game_play.getText().equals("PK戦")){
                                    // 延長なし且つPK戦開始・選手交代可能
                                    if (half_progress == 20 && ex_flg.equals("0") && pk_flg.equals("1")){
                                        vh.substitute.setEnabled(true);
                                    }
                                } else if(vh.game_play.getVisibility() == View.INVISIBLE){
                                    if (half_progress == 41 && pk_flg.equals("0") || half_progress == 21 && pk_flg.equals("0") || half_progress == 51 && ex_flg.equals("0")){
                                        vh.substitute.setEnabled(true);
                                    }
                                }else{
                                    vh.substitute.setEnabled(true);
                                }
                                break;
                        }
                    }

                } else {
                    // A failed fetch or parse changes no screen state or button; only this toast
                    // appears.
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();

                }
            }
        }.execute();
    }

    // 画面部品の保持
    private class ViewHolder {
        TextView back;
        Button game_play;
        Button help;
        Button match;
        WebView webview;
        Button quarter1;
        SlidingUpPanelLayout sliding;
        Button substitute;
    }

    /**
     * Installed while the panel is expanded. The first touch on the page collapses the panel,
     * removes this listener and returns true, so the page never receives that touch.
     */
    private final View.OnTouchListener disabledTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            vh.sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            vh.webview.setOnTouchListener(null);
            return true;
        }
    };

    /* RemoteDebugingの設定 */
    @TargetApi(19)
    private void enableRemoteDebugging() {
        // The static WebView debugging switch exists from API 19 onward, hence the version guard;
        // any exception is printed and ignored.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
