/*
 * Exercises the live score screens against ScoreBookServer: SlideScoreActivity's match and period
 * buttons, placing players from links in the score page, the two-tab substitution screen, and the
 * score sheet and running log editors. Each test builds a fresh game for team 1 with
 * AppTestSupport's helpers and opens it through MatchDetailActivity, so the app fills DataHolder
 * as in normal use. It then checks both the screen and the server's view of the game through
 * HttpHelper. Links the pages would follow are passed straight to each screen's WebViewClient, and
 * dialogs are driven through ShadowDialog.
 */
package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.briberel.score.stubs.ScoreBookServer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** スコア入力・選手の配置・選手交代・スコアシート・ランニングスコア */
public class LiveScoreTest extends AppTestSupport {

    /**
     * Set by openScoreInput and read by members and nameOf, so those helpers only work after it.
     */
    private String gameId;

    /** 試合を作り、試合詳細からスコア入力画面を開く (アプリと同じく詳細がメンバーを DataHolder に置く) */
    private SlideScoreActivity openScoreInput(boolean starters) throws Exception {
        login(1);
        gameId = createGame(uniqueName("本番"));
        if (starters) {
            placeStarters(gameId);
        }
        // MatchDetailActivity reads the game to show from DataHolder.
        DataHolder.getInstance().setGameId(gameId);
        MatchDetailActivity detail = open(MatchDetailActivity.class);
        // The score button becomes visible only once the detail has loaded, so its visibility
        // doubles as the load signal.
        waitUntil("the match detail", () -> detail.findViewById(R.id.socreadd).getVisibility() == android.view.View.VISIBLE);
        click(detail, R.id.socreadd);
        SlideScoreActivity score = next(SlideScoreActivity.class);
        // match_btn turns enabled once the input screen has finished loading.
        waitUntil("the score input", () -> ((Button) score.findViewById(R.id.match_btn)).isEnabled());
        return score;
    }

    private static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Web ページのリンクを開いたときと同じく、画面の WebViewClient に URL を渡す */
    private static void openLink(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The return value is ignored; only what the client starts is checked.
        client.shouldOverrideUrlLoading(web, url);
    }

    private void confirm() {
        // Waits for the dialog but leaves it open so its positive button can be pressed.
        dialogMessageKeepOpen();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * opposition 0 asks for the own side and 1 for the opponent.
     */
    private JSONObject members(int opposition) throws Exception {
        return new JSONObject(HttpHelper.getScoreMember(app, opposition, gameId));
    }

    /**
     * Searches only the on-field lineups, not the reserves; returns null when nobody holds the
     * slot.
     */
    private static JSONObject atGrid(JSONObject members, int grid) throws Exception {
        JSONArray field = members.getJSONArray("lineups");
        for (int i = 0; i < field.length(); i++) {
            if (field.getJSONObject(i).getInt("grid_index") == grid) {
                return field.getJSONObject(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- スコア入力

    @Test
    public void liveScoreRunsThroughHalvesExtraTimeAndPkToTheFinalWhistle() throws Exception {
        SlideScoreActivity score = openScoreInput(true);
        // The input page URL carries the game id followed by the current access token.
        assertTrue(lastUrl(score).startsWith("https://app.example/service/webview/soccer/index.html?game_id=" + gameId + "&access_token="));
        Button match = score.findViewById(R.id.match_btn);
        Button play = score.findViewById(R.id.game_play_btn);
        assertEquals("試合開始", match.getText().toString());

        click(score, R.id.match_btn);
        confirm();
        // After the confirmed kick-off the main button turns into the finish button and the period
        // button becomes usable.
        waitUntil("kick-off", () -> match.getText().toString().equals("試合終了") && play.isEnabled());
        for (String next : new String[]{"前半終了", "後半開始", "後半終了", "延長前半開始", "延長前半終了", "延長後半開始", "延長後半終了"}) {
            waitUntil(next, () -> play.getText().toString().equals(next) && play.isEnabled());
            // settle() lets reloads from the previous period change finish before the next press,
            // so the click lands on the updated button.
            settle();
            click(score, R.id.game_play_btn);
            confirm();
        }
        waitUntil("PK", () -> play.getText().toString().equals("PK戦") && play.isEnabled());
        settle();
        click(score, R.id.game_play_btn);
        // The PK dialog shows who kicks first; change_btn flips it from 先攻 to 後攻 before OK.
        Dialog pk = ShadowDialog.getLatestDialog();
        TextView first = pk.findViewById(R.id.tv_first_kick);
        assertEquals("先攻", first.getText().toString());
        pk.findViewById(R.id.change_btn).performClick();
        assertEquals("後攻", first.getText().toString());
        pk.findViewById(R.id.btn_bk_ok).performClick();
        waitUntil("the PK sheet", () -> lastUrl(score).contains("/pkindex.html?game_id=" + gameId));
        // Starting the shoot-out puts the game in half 5.
        assertEquals(5, new JSONObject(HttpHelper.getContactsWeb(app, gameId)).getInt("half"));

        click(score, R.id.match_btn);
        assertEquals("本当に試合終了しますか？", dialogMessageKeepOpen());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the final whistle", score::isFinishing);
        // A finished game drops out of the match list and appears in the score list, both found by
        // the game's unique name.
        assertEquals("{\"games\":[]}", HttpHelper.getContactsMatchList(app, 1, nameOf()).trim());
        assertEquals(gameId, gameIdOf(HttpHelper.getContactsScoreList(app, 1, nameOf())));

        // 終了した試合は編集もスコア入力もできない
        DataHolder.getInstance().setGameId(gameId);
        MatchDetailActivity detail = open(MatchDetailActivity.class);
        waitUntil("the match detail", () -> !text(detail, R.id.game_name).isEmpty());
        assertEquals(android.view.View.INVISIBLE, detail.findViewById(R.id.register_edit_btn).getVisibility());
        assertEquals(android.view.View.INVISIBLE, detail.findViewById(R.id.socreadd).getVisibility());
    }

    /**
     * The detail call takes no game id, so DataHolder is set first; the unique name is read back
     * for the list filters.
     */
    private String nameOf() throws Exception {
        DataHolder.getInstance().setGameId(gameId);
        return new JSONObject(HttpHelper.getContactsMatchDetail(app)).getString("game_name");
    }

    @Test
    public void scoreInputIsLockedForASecondUserAndReleasedOnInterrupt() throws Exception {
        SlideScoreActivity score = openScoreInput(true);
        SharedPreferences prefs = app.getSharedPreferences("login_data_prefer", 0);
        // Snapshots the first login's values; the second login below overwrites them in the same
        // preferences and so acts as a second device.
        Map<String, ?> firstDevice = prefs.getAll();

        // 別の端末 (別のログイン) からは入力中
        login(1);
        DataHolder.getInstance().setGameId(gameId);
        SlideScoreActivity other = open(SlideScoreActivity.class,
                new Intent(app, SlideScoreActivity.class).putExtra("ex", "1").putExtra("pk", "1"));
        // The lock held by the first screen makes the second one toast and close.
        assertEquals("他のユーザが入力中です", waitToast());
        assertTrue(other.isFinishing());
        Map<String, ?> secondDevice = prefs.getAll();

        // 先の端末が中断するとロックが外れ、別の端末から入力できる
        restore(prefs, firstDevice);
        click(score, R.id.interrup_btn);
        waitUntil("the interrupt", score::isFinishing);
        // The second login's tokens return, and an empty start check shows the lock is now free
        // for them.
        restore(prefs, secondDevice);
        assertEquals("{}", HttpHelper.getContactsStart(app, gameId).trim());
    }

    /**
     * Restores only String entries; ints such as my_team_id keep their current value, which is
     * team 1 for both logins here.
     */
    private static void restore(SharedPreferences prefs, Map<String, ?> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        editor.commit();
    }

    @Test
    public void kickOffIsRefusedWithoutStarters() throws Exception {
        SlideScoreActivity score = openScoreInput(false);
        // 通信に失敗した試合開始は、もう一度試合開始として押せる
        Button match = score.findViewById(R.id.match_btn);
        ScoreBookServer.get().setBusy(true);
        click(score, R.id.match_btn);
        confirm();
        // The match button turning enabled again means the failed request left the kick-off
        // undone.
        waitUntil("the failed kick-off", match::isEnabled);
        ScoreBookServer.get().setBusy(false);
        // Clears toasts from the failed attempt so waitToast reads the refusal.
        ShadowToast.reset();
        click(score, R.id.match_btn);
        assertEquals("試合開始しますか？\n※試合時間をカウントし始めます。 ", dialogMessageKeepOpen());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The server's code 40375 reason is toasted, the screen closes, and game_status stays 0.
        assertEquals(HttpHelper.getReasonPhrase(40375), waitToast());
        waitUntil("the screen to close", score::isFinishing);
        assertEquals(0, new JSONObject(HttpHelper.getContactsWeb(app, gameId)).getInt("game_status"));
    }

    // ---------------------------------------------------------------- 選手の配置

    @Test
    public void sheetLinksPlaceOwnPlayerAndOpponentByShirtNumber() throws Exception {
        SlideScoreActivity score = openScoreInput(false);
        // 選手の枠でないリンクでは何も開かない
        openLink(score, "https://app.example/service/webview/soccer/index.html?game_id=" + gameId);
        assertNull(shadowOf(app).peekNextStartedActivity());
        // grid_index and opposition in the link pick the slot and side; opposition 0 opens the own
        // bench picker for a result.
        openLink(score, "https://app.example/service/webview/soccer/index.html?grid_index=0&opposition=0");
        Intent own = shadowOf(score).getNextStartedActivityForResult().intent;
        MyTeamPlayerBackNumRegister pick = open(MyTeamPlayerBackNumRegister.class, own);
        ListView bench = pick.findViewById(R.id.list);
        // All twelve team 1 players are on the bench because no starters were placed.
        waitUntil("the bench", () -> bench.getAdapter() != null && bench.getAdapter().getCount() == 12);
        click(pick, R.id.modal_ok);
        // OK without a selection is refused with msg_no_member.
        assertEquals(app.getString(R.string.msg_no_member), dialogMessage());
        shadowOf(bench).performItemClick(2);
        // The selected row is drawn with a light grey background.
        assertEquals(Color.parseColor("#D3D3D3"), ((ColorDrawable) bench.getAdapter().getView(2, null, bench).getBackground()).getColor());
        click(pick, R.id.modal_ok);
        // The picker itself starts the position dialog.
        Intent toPosition = shadowOf(app).getNextStartedActivity();
        PositionDialogActivity position = open(PositionDialogActivity.class, toPosition);
        click(position, R.id.pos1);
        click(position, R.id.modal_ok);
        // The dialog closes only after its save, so the server lineup is polled afterwards.
        waitUntil("the position dialog to close after the save", position::isFinishing);
        waitUntil("the player on the pitch", () -> {
            try {
                return atGrid(members(0), 0) != null;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject placed = atGrid(members(0), 0);
        // Bench row 2 now sits in slot 0 with position 1 from pos1.
        assertEquals("鈴木", placed.getString("lineup_last_name"));
        assertEquals(1, placed.getInt("lineup_position"));

        // 既に出場している選手をもう一度
        PositionDialogActivity placedAgain = open(PositionDialogActivity.class, toPosition);
        click(placedAgain, R.id.modal_ok);
        assertEquals("既に出場しています。", waitToast());
        // The duplicate is refused with a toast and the dialog stays open.
        assertFalse(placedAgain.isFinishing());

        // 相手チームは背番号で
        openLink(score, "https://app.example/service/webview/soccer/index.html?grid_index=1&opposition=1");
        Intent opp = shadowOf(score).getNextStartedActivityForResult().intent;
        OppTeamPlayerBackNumRegister keypad = open(OppTeamPlayerBackNumRegister.class, opp);
        click(keypad, R.id.modal_ok);
        // OK with no number typed is refused.
        assertEquals(app.getString(R.string.msg_no_back_number), dialogMessage());
        click(keypad, R.id.num1);
        click(keypad, R.id.num0);
        // Digit buttons append, so 1 then 0 gives 10.
        assertEquals("10", text(keypad, R.id.numinput));
        click(keypad, R.id.modal_ok);
        PositionDialogActivity oppPosition = next(PositionDialogActivity.class);
        // OK without choosing a position still places the opponent.
        click(oppPosition, R.id.modal_ok);
        waitUntil("the opponent on the pitch", () -> {
            try {
                return atGrid(members(1), 1) != null;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(10, atGrid(members(1), 1).getInt("lineup_uniform_number"));

        OppTeamPlayerBackNumRegister again = open(OppTeamPlayerBackNumRegister.class, opp);
        // Waits until the keypad's private numbers list holds the shirt numbers already on the
        // pitch, so the duplicate check has data.
        waitUntil("the shirt numbers on the pitch", () -> !((List<?>) ReflectionHelpers.getField(again, "numbers")).isEmpty());
        click(again, R.id.num1);
        click(again, R.id.num0);
        click(again, R.id.modal_ok);
        // Number 10 already holds slot 1, so entering it again is refused.
        assertEquals(app.getString(R.string.msg_back_number_identical), dialogMessage());
    }

    // ---------------------------------------------------------------- 選手交代

    @Test
    @Config(shadows = {TabHostShadows.RealTabHost.class, TabHostShadows.RealTabSpec.class,
            TabHostShadows.RealTabActivity.class, TabHostShadows.LocalActivities.class})
    public void substitutionsForOwnTeamAndOpponent() throws Exception {
        // The TabHost shadows in Config make the tabs real child activities, which
        // getLocalActivityManager returns below.
        SlideScoreActivity score = openScoreInput(true);
        // Remembers the first bench player so the saved substitution can be checked by id.
        int benchId = members(0).getJSONArray("reserve_lineups").getJSONObject(0).getInt("lineup_id");
        click(score, R.id.substitute_player);
        SubstituteActivity substitute = next(SubstituteActivity.class);
        TabOneActivity own = (TabOneActivity) substitute.getLocalActivityManager().getActivity("One");
        TableLayout ownRows = own.findViewById(R.id.substitue_one_tl);
        // Row 0 shows a member name once the own lineup has loaded.
        waitUntil("the own lineup", () -> !((TextView) ownRows.getChildAt(0).findViewById(R.id.member)).getText().toString().isEmpty());

        // 控えの読み込みに失敗しても、もう一度押せる
        ScoreBookServer.get().setBusy(true);
        ownRows.getChildAt(0).findViewById(R.id.substitute_num).performClick();
        // isBusy is the tab's private in-flight flag; once it drops, the button can be pressed
        // again.
        waitUntil("the failed bench list", () -> !(Boolean) ReflectionHelpers.getField(own, "isBusy"));
        ScoreBookServer.get().setBusy(false);

        // 控えの選手を 1 行目に
        ownRows.getChildAt(0).findViewById(R.id.substitute_num).performClick();
        waitUntil("the bench list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        Dialog benchDialog = ShadowDialog.getLatestDialog();
        ListView bench = benchDialog.findViewById(R.id.list);
        shadowOf(bench).performItemClick(0);
        assertEquals(Color.parseColor("#D3D3D3"), ((ColorDrawable) bench.getAdapter().getView(0, null, bench).getBackground()).getColor());
        benchDialog.findViewById(R.id.modal_ok).performClick();
        // idleFor runs posted work so the position dialog replaces the bench dialog.
        idleFor(100);
        Dialog positionDialog = ShadowDialog.getLatestDialog();
        positionDialog.findViewById(R.id.pos4).performClick();
        positionDialog.findViewById(R.id.modal_ok).performClick();
        idleFor(100);

        // 同じ控えの選手を 2 行目にも
        ownRows.getChildAt(1).findViewById(R.id.substitute_num).performClick();
        // Waits for a dialog newer than the last position dialog that holds a list.
        waitUntil("the bench list again", () -> ShadowDialog.getLatestDialog() != positionDialog && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        Dialog second = ShadowDialog.getLatestDialog();
        shadowOf((ListView) second.findViewById(R.id.list)).performItemClick(0);
        second.findViewById(R.id.modal_ok).performClick();
        // The same bench player in a second row is rejected at OK.
        assertEquals("選手が重複しています。", dialogMessage());
        // dialogMessage closed only the message dialog, so the bench dialog is dismissed here.
        second.dismiss();

        // 保存に失敗しても、もう一度保存できる
        ScoreBookServer.get().setBusy(true);
        own.findViewById(R.id.tab_save_btn).performClick();
        // The save button turning enabled again marks the failed request.
        waitUntil("the failed own save", () -> own.findViewById(R.id.tab_save_btn).isEnabled());
        ScoreBookServer.get().setBusy(false);
        own.findViewById(R.id.tab_save_btn).performClick();
        // Slot 0 now holds the bench player from before, at position 4 from pos4.
        waitUntil("the own substitution", () -> {
            try {
                return atGrid(members(0), 0).getInt("lineup_id") == benchId;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(4, atGrid(members(0), 0).getInt("lineup_position"));

        // 相手の選手を読み込めていなくても背番号を入れられる
        ScoreBookServer.get().setBusy(true);
        // Opened on its own while the server is busy, so no opponent lineup is loaded.
        TabTwoActivity offline = open(TabTwoActivity.class, new Intent(app, TabTwoActivity.class).putExtra("opp_team_abbr", "FCR"));
        ((TableLayout) offline.findViewById(R.id.substitue_two_tl)).getChildAt(0).findViewById(R.id.substitute_num_opp).performClick();
        Dialog offlineKeypad = ShadowDialog.getLatestDialog();
        offlineKeypad.findViewById(R.id.num9).performClick();
        offlineKeypad.findViewById(R.id.modal_ok).performClick();
        // The keypad gave way to the position dialog even without loaded data.
        assertNotEquals(offlineKeypad, ShadowDialog.getLatestDialog());
        ScoreBookServer.get().setBusy(false);
        Dialog offlinePosition = ShadowDialog.getLatestDialog();
        offlinePosition.findViewById(R.id.pos4).performClick();
        offlinePosition.findViewById(R.id.modal_ok).performClick();
        TableLayout offlineRows = offline.findViewById(R.id.substitue_two_tl);
        // 背番号を決めた行を選び直して位置のダイアログを閉じても、先の背番号は使用中のまま
        offlineRows.getChildAt(0).findViewById(R.id.substitute_num_opp).performClick();
        Dialog redo = ShadowDialog.getLatestDialog();
        redo.findViewById(R.id.num7).performClick();
        redo.findViewById(R.id.modal_ok).performClick();
        // modal_close shuts the position dialog without a choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_close).performClick();
        offlineRows.getChildAt(1).findViewById(R.id.substitute_num_opp).performClick();
        Dialog nextRow = ShadowDialog.getLatestDialog();
        nextRow.findViewById(R.id.num9).performClick();
        nextRow.findViewById(R.id.modal_ok).performClick();
        // 9 stays taken by row 0 even though row 0 was reselected and 7 typed.
        assertEquals(app.getString(R.string.msg_back_number_identical), dialogMessage());
        // 位置を選ばずに OK なら、前の行で選んだ位置ではなく、その行の既定の位置
        nextRow.findViewById(R.id.num8).performClick();
        nextRow.findViewById(R.id.modal_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_ok).performClick();
        // Row 0 keeps FW from pos4, while row 1, confirmed without a choice, shows DF.
        assertEquals("FW", ((TextView) offlineRows.getChildAt(0).findViewById(R.id.back_position_opp)).getText().toString());
        assertEquals("DF", ((TextView) offlineRows.getChildAt(1).findViewById(R.id.back_position_opp)).getText().toString());

        // 相手チームは背番号で
        substitute.getTabHost().setCurrentTab(1);
        TabTwoActivity opp = (TabTwoActivity) substitute.getLocalActivityManager().getActivity("Two");
        TableLayout oppRows = opp.findViewById(R.id.substitue_two_tl);
        // Opponent row 0 shows 20, the first shirt number placeStarters assigned.
        waitUntil("the opponent lineup", () -> ((TextView) oppRows.getChildAt(0).findViewById(R.id.back_num_opp)).getText().toString().equals("20"));
        oppRows.getChildAt(0).findViewById(R.id.substitute_num_opp).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.num9).performClick();
        keypad.findViewById(R.id.num9).performClick();
        keypad.findViewById(R.id.modal_ok).performClick();
        Dialog oppPosition = ShadowDialog.getLatestDialog();
        oppPosition.findViewById(R.id.modal_ok).performClick();
        // Two presses of 9 give 99, replacing 20 in row 0.
        assertEquals("99", ((TextView) oppRows.getChildAt(0).findViewById(R.id.back_num_opp)).getText().toString());

        ((TextView) oppRows.getChildAt(2).findViewById(R.id.back_num_opp)).setText("21");
        opp.findViewById(R.id.tab_save_btn).performClick();
        assertEquals("選手が重複しています。", dialogMessage());
        ((TextView) oppRows.getChildAt(2).findViewById(R.id.back_num_opp)).setText("22");
        ScoreBookServer.get().setBusy(true);
        opp.findViewById(R.id.tab_save_btn).performClick();
        waitUntil("the failed opponent save", () -> opp.findViewById(R.id.tab_save_btn).isEnabled());
        ScoreBookServer.get().setBusy(false);
        opp.findViewById(R.id.tab_save_btn).performClick();
        waitUntil("the opponent substitution", () -> {
            try {
                return atGrid(members(1), 0).getInt("lineup_uniform_number") == 99;
            } catch (Exception e) {
                return false;
            }
        });
    }

    // ---------------------------------------------------------------- スコアシートとランニングスコア

    @Test
    public void scoreSheetAndRunningLogEditorsReturnToTheAnchor() throws Exception {
        SlideScoreActivity score = openScoreInput(true);
        click(score, R.id.score_check);
        ScoreCheckActivity sheet = next(ScoreCheckActivity.class);
        String token = app.getSharedPreferences("login_data_prefer", 0).getString("accessToken", "");
        // The sheet URL carries team, game and current token.
        assertEquals("https://teamnote.example/service/webview/score_soccer/index.php?team_id=1&game_id=" + gameId
                + "&access_token=" + token, lastUrl(sheet));

        click(sheet, R.id.running_btn);
        Intent toRunning = shadowOf(app).getNextStartedActivity();
        // Built with a controller rather than next() so it can be paused and resumed later.
        ActivityController<RunningActivity> running = Robolectric.buildActivity(RunningActivity.class, toRunning).setup();
        // The links differ only in action; game_log_id 7 is carried into each editor.
        String log = "https://scoreapp.example/service/webview/score_soccer/running.php?game_log_id=7&action=";
        assertTrue(lastUrl(running.get()).endsWith("running.php?game_id=" + gameId + "&access_token=" + token + "&anchor="));

        openLink(running.get(), log + "insert_before");
        // insert_before maps to insert_position 0 and insert_after to 1.
        assertTrue(lastUrl(next(RunningInsertBeforeActivity.class)).endsWith("&action=add&game_log_id=7&insert_position=0"));
        openLink(running.get(), log + "insert_after");
        assertTrue(lastUrl(next(RunningInsertAfterActivity.class)).endsWith("&action=add&game_log_id=7&insert_position=1"));
        openLink(running.get(), log + "edit_pk");
        assertTrue(lastUrl(next(RunningEditActivity.class)).contains("/pk_edit.html?game_id=" + gameId));
        openLink(running.get(), log + "edit");
        RunningEditActivity edit = next(RunningEditActivity.class);
        assertTrue(lastUrl(edit).contains("/score_edit.html?game_id=" + gameId));

        // 戻る: ページのコールバックを呼び、ページが action=back&anchor= のリンクを開く
        click(edit, R.id.tv_modoru);
        assertEquals("window.webViewBackButtonCallback();", shadowOf((WebView) edit.findViewById(R.id.webview)).getLastEvaluatedJavascript());
        // 編集の終了を送れなければ、知らせて画面に残る
        ScoreBookServer.get().setBusy(true);
        // A back link with an anchor makes the editor send the end of the edit before closing.
        openLink(edit, "https://score-app.example/service/webview/score_soccer/score_edit.html?action=back&anchor=log7");
        assertEquals("情報取得に失敗しました。回線状態をご確認ください。", waitToast());
        assertFalse(edit.isFinishing());
        ScoreBookServer.get().setBusy(false);
        openLink(edit, "https://score-app.example/service/webview/score_soccer/score_edit.html?action=back&anchor=log7");
        waitUntil("the editor to close", edit::isFinishing);
        // Pause and resume make the running log reload at the anchor the editor returned, log7.
        running.pause().resume();
        assertTrue(lastUrl(running.get()).endsWith("&anchor=log7"));
    }
}
