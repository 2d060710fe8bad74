/*
 * Robolectric tests that drive the match screens through their widgets, from the match list and
 * its search through registration, member choice, temporary players, detail, editing, copying and
 * deletion to the player roster and the finished-match list, checking what the server stores.
 * Static helpers read list rows as maps, so tests compare adapter data, not pixels. Each test logs
 * in, creates its own uniquely named matches, then waits until the adapter shows them.
 * DataHolder's singleton game id is state shared between screens and these tests. Some tests
 * switch the ScoreBookServer stub to busy to force a load failure, then switch it back.
 */
package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.briberel.score.stubs.ScoreBookServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 試合リスト・登録・メンバー・詳細・編集・コピー・削除・選手一覧・終了済み試合 */
public class MatchJobsTest extends AppTestSupport {

    // ---------------------------------------------------------------- 画面操作の補助

    private static List<String> column(ListView list, String key) {
        // Builds a fresh list on every call, so callers such as sorted may change it without
        // touching the adapter.
        List<String> values = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // With no adapter yet, the loop does not run and the result is an empty list, so waitUntil
        // conditions that use this stay false instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every adapter item must be a Map. String.valueOf turns a missing key into the text
            // "null", so a row without the key never equals a real expected value.
            values.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get(key)));
        }
        return values;
    }

    private static List<String> sorted(List<String> values) {
        // Sorts in place by natural String order, so assertions do not depend on row order. For
        // example, 山本律 comes before 山田太郎 because 本 has a lower code unit than 田.
        java.util.Collections.sort(values);
        return values;
    }

    private static int indexOf(ListView list, String key, String value) {
        // Returns -1 when no row holds the value; the caller passes that straight on as a
        // position.
        return column(list, key).indexOf(value);
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate a new row that is not attached to
        // the window, which is enough for reading texts and check states.
        return list.getAdapter().getView(position, null, list);
    }

    /** 画面に表示されている行 (アニメーションが動くよう、ウィンドウに付いている View) */
    private static View shownRow(ListView list, int position) {
        // Converts an adapter position into a child index. For example, position 3 with first
        // visible position 1 is child 2; an off-screen row gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** 一覧の行の SettingsToggle を切り替える */
    private static void toggle(ListView list, int position) {
        // Idles before the click so the rows are laid out and attached first; shownRow relies on
        // this.
        idleFor(500);
        // The click goes to the inner layout of the row's check view, the same view the register
        // screen's extra-time toggle is clicked on.
        shownRow(list, position).findViewById(R.id.check).findViewById(R.id.layout).performClick();
    }

    private static void search(Activity activity, int gradePosition, int genderIndex, String name) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(gradePosition);
        RadioGroup gender = activity.findViewById(R.id.radio_group);
        // genderIndex is the index of a child inside the radio group, not a view id; the id is
        // looked up so check() gets what it needs.
        gender.check(gender.getChildAt(genderIndex).getId());
        // The name is typed before the search click. An empty string clears the name filter, which
        // tests use to reset the list.
        type(activity, R.id.ed_search, name);
        click(activity, R.id.search);
    }

    /** 検索を押し、読み込みを裏で終える。結果はまだ一覧に届けない */
    private static HeldTasks searchLoadedButNotShown(Activity activity, String text) throws InterruptedException {
        HeldTasks tasks = new HeldTasks();
        type(activity, R.id.ed_search, text);
        click(activity, R.id.search);
        // Only the load is finished here; the tests click rows and check boxes after this and call
        // release() afterwards to let the narrowed result reach the list.
        tasks.finishInBackground();
        return tasks;
    }

    /** ▼メニューを開いて項目を選ぶ (support の PopupMenu) */
    private static void chooseMenu(Activity activity, int position) {
        click(activity, R.id.menu);
        // The menu is found through the application's latest popup window, so it must be opened
        // just before this, as the preceding click does.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // The position is passed as both position and id, and the row view comes from the adapter
        // rather than the screen.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idleFor(100);
    }

    private static ListView findList(View view) {
        // Depth-first search in child order; the first ListView met is returned.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Reached for a leaf view, or when no child subtree holds a ListView; chooseMenu then
        // fails on the null.
        return null;
    }

    private MatchRegisterActivity openRegister() {
        MatchListActivity list = open(MatchListActivity.class);
        ListView lv = list.findViewById(R.id.match_list_itemlist);
        // The add button is only pressed after the list adapter is set, so the list screen has
        // finished setting up its list first.
        waitUntil("the match list", () -> lv.getAdapter() != null);
        click(list, R.id.addmatch);
        return next(MatchRegisterActivity.class);
    }

    private void fillMatch(Activity reg, String name) {
        type(reg, R.id.game_name, name);
        type(reg, R.id.cup_name, "冬季リーグ");
        type(reg, R.id.place_name, "河川敷グラウンド");
        type(reg, R.id.game_opposition, "FCライバル");
        type(reg, R.id.opposition_team_abbr, "FCR");
        // Date and time are typed straight into the picker fields in the same formats the pickers
        // write, yyyy/MM/dd and HH:mm.
        type(reg, R.id.spinner1, "2026/12/24");
        type(reg, R.id.spinner2, "09:05");
    }

    private MemberChoiceActivity openMemberChoice(Activity reg) {
        click(reg, R.id.member_choice_myteam);
        MemberChoiceActivity choice = next(MemberChoiceActivity.class);
        ListView lv = choice.findViewById(R.id.member_list);
        // Waits for exactly 12 rows, the size of the roster that every later count in these tests
        // builds on.
        waitUntil("the roster", () -> lv.getAdapter().getCount() == 12);
        return choice;
    }

    /** 仮登録画面で選手を追加して呼び出し元へ返す */
    private void addPlayer(Activity host, String lastName, String number) {
        click(host, R.id.addmember);
        // The add screen is built from the intent the host started for a result, so it receives
        // whatever extras the host passed.
        MemberAddActivity add = open(MemberAddActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
        type(add, R.id.lastname_nihon, lastName);
        type(add, R.id.fastname_nihon, "一郎");
        type(add, R.id.back_num, number);
        click(add, R.id.member_add);
        // The save click comes first, because it produces the result intent that is handed back to
        // the host with RESULT_OK.
        shadowOf(host).receiveResult(new Intent(host, MemberAddActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    private JSONObject detail(String gameId) throws Exception {
        // Overwrites the shared game id as a side effect; the detail request reads it, and so will
        // any screen opened later.
        DataHolder.getInstance().setGameId(gameId);
        return new JSONObject(HttpHelper.getContactsMatchDetail(app));
    }

    private MatchDetailActivity openDetail(String gameId) {
        DataHolder.getInstance().setGameId(gameId);
        MatchDetailActivity detail = open(MatchDetailActivity.class);
        // The score-add view turning visible is the signal that the detail finished loading.
        waitUntil("the match detail", () -> detail.findViewById(R.id.socreadd).getVisibility() == View.VISIBLE);
        return detail;
    }

    // ---------------------------------------------------------------- 試合リストと検索

    @Test
    public void matchListShowsScheduledMatchesAndSearchNarrowsThem() throws Exception {
        login(1);
        String league = createGame(uniqueName("リーグ第1節"));
        String friendly = uniqueName("練習試合");
        createGame(friendly);
        HomeMenuActivity home = open(HomeMenuActivity.class);
        // Created before the register click so that the match list's first load can be held
        // unfinished.
        HeldTasks tasks = new HeldTasks();
        click(home, R.id.register);
        MatchListActivity list = next(MatchListActivity.class);
        ListView lv = list.findViewById(R.id.match_list_itemlist);
        // 読み込みが終わる前のメニューでは、削除する試合はまだない
        chooseMenu(list, 1);
        // The delete menu item is chosen while the list is still empty, so the screen reports that
        // there is nothing to delete.
        assertEquals("削除する試合がありません。", dialogMessage());
        tasks.finishInBackground();
        waitUntil("both matches", () -> column(lv, "game_name").contains(friendly) && column(lv, "game_id").contains(league));

        // 検索の読み込みが済んでも、一覧が替わるまでは表示中の行の試合を開く
        int leagueRow = indexOf(lv, "game_id", league);
        // From here the search result is loaded but not delivered, so the list still shows both
        // matches.
        tasks = searchLoadedButNotShown(list, friendly);
        // Clicks the row that was found before the search; the expected id proves the click used
        // the shown row, not the loaded result.
        shadowOf(lv).performItemClick(leagueRow);
        assertEquals(MatchDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(league, DataHolder.getInstance().getGameId());
        tasks.release();
        waitUntil("the narrowed list", () -> column(lv, "game_name").equals(List.of(friendly)));
        // The opponent name comes from createGame's defaults; the detail test expects the same
        // value.
        assertEquals("FCライバル", rowText(lv, 0, R.id.game_opp));

        // 行を選ぶと試合詳細へ
        shadowOf(lv).performItemClick(0);
        next(MatchDetailActivity.class);
        // Compares against the id the server returns for the narrowed name, so row 0 must be the
        // friendly match.
        assertEquals(gameIdOf(HttpHelper.getContactsMatchList(app, 1, friendly)), DataHolder.getInstance().getGameId());
    }

    // ---------------------------------------------------------------- 試合登録

    @Test
    public void registerMatchWithPickersTogglesAndMembers() throws Exception {
        login(1);
        MatchRegisterActivity reg = openRegister();
        String name = uniqueName("新人戦");
        fillMatch(reg, name);
        // Both fields are cleared so that the values checked later can only have come from the
        // pickers.
        type(reg, R.id.spinner1, "");
        type(reg, R.id.spinner2, "");

        // 日付: 入力欄に触れると DatePickerFragment
        EditText date = reg.findViewById(R.id.spinner1);
        // An ACTION_UP touch, not a click, is what opens the date picker fragment under the tag
        // "Date".
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(100);
        DatePickerDialog datePicker = (DatePickerDialog)
                ((DialogFragment) reg.getFragmentManager().findFragmentByTag("Date")).getDialog();
        // Month 0 is January, so (2027, 0, 9) is written as 2027/01/09.
        datePicker.updateDate(2027, 0, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("2027/01/09", text(reg, R.id.spinner1));

        click(reg, R.id.spinner2);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9, minute 5 becomes "09:05", so both parts are zero-padded.
        timePicker.updateTime(9, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("09:05", text(reg, R.id.spinner2));

        ((Spinner) reg.findViewById(R.id.spinner_numberofplayer)).setSelection(2);   // 7人制
        // Idles after changing the player-count spinner, then clicks the toggle's inner layout,
        // the same pattern toggle() uses for list rows.
        idleFor(500);
        reg.findViewById(R.id.toogle_btn_ex).findViewById(R.id.layout).performClick(); // 延長なし

        // Saves the member choice without changes, so all 12 roster players become the lineup held
        // in DataHolder.
        click(openMemberChoice(reg), R.id.save_btn);
        assertEquals(12, DataHolder.getInstance().getLineups(false).length());
        click(reg, R.id.save_btn);
        waitUntil("the register screen to close", reg::isFinishing);

        String id = gameIdOf(HttpHelper.getContactsMatchList(app, 1, name));
        JSONObject saved = detail(id);
        // The server keeps date and time as one field, joined by a single space.
        assertEquals("2027/01/09 09:05", saved.getString("game_date"));
        assertEquals("河川敷グラウンド", saved.getString("place_name"));
        // Spinner position 2 is stored as 7 starters.
        assertEquals(7, saved.getInt("starters"));
        assertEquals(0, saved.getInt("ex"));
        // PK stays 1 although only the extra-time toggle was clicked, so that toggle does not
        // change PK.
        assertEquals(1, saved.getInt("pk"));
        assertEquals(12, saved.getJSONArray("lineups").length());
    }

    @Test
    public void registerRefusesIncompleteInputAndTooFewPlayers() {
        login(1);
        MatchRegisterActivity reg = openRegister();
        fillMatch(reg, uniqueName("未完成"));
        type(reg, R.id.place_name, "");
        click(reg, R.id.save_btn);
        // The message ends with a newline; the expected text must keep it.
        assertEquals("情報を正しく入力してください。\n", dialogMessage());

        // メンバー未選択
        type(reg, R.id.place_name, "河川敷グラウンド");
        // With every field filled but no members chosen, the same input error comes back.
        click(reg, R.id.save_btn);
        assertEquals("情報を正しく入力してください。\n", dialogMessage());

        // 11人制で出場10人 → サーバーの 40025
        MemberChoiceActivity choice = openMemberChoice(reg);
        ListView lv = choice.findViewById(R.id.member_list);
        // Turning off the first two of 12 players leaves 10, fewer than the 11 the default rules
        // call for, so the server refuses the save.
        toggle(lv, 0);
        toggle(lv, 1);
        click(choice, R.id.save_btn);
        click(reg, R.id.save_btn);
        // The server's refusal arrives as a toast, and the register screen stays open.
        assertEquals("出場人数が不足しています。試合ルールの出場人数以上の選手登録を行なってください。", waitToast());
        assertFalse(reg.isFinishing());
    }

    // ---------------------------------------------------------------- 自チームのメンバー選択と仮登録

    @Test
    public void memberChoiceFiltersRosterAndAddsTemporaryPlayer() {
        login(1);
        MatchRegisterActivity reg = openRegister();
        // 選手を読み込めないときは、空の一覧のままにせず知らせる
        ScoreBookServer.get().setBusy(true);
        // The server stub is busy, so the member screen's load fails and must report it in a
        // toast; the busy flag is cleared again right after.
        click(reg, R.id.member_choice_myteam);
        next(MemberChoiceActivity.class);
        assertEquals("情報取得に失敗しました。回線状態をご確認ください。", waitToast());
        ScoreBookServer.get().setBusy(false);
        MemberChoiceActivity choice = openMemberChoice(reg);
        ListView lv = choice.findViewById(R.id.member_list);
        // The row is looked up by name because roster order is not fixed.
        int yamada = indexOf(lv, "lineup_name", "山田太郎");
        assertEquals("中１", rowText(lv, yamada, R.id.year));
        assertEquals("男性", rowText(lv, yamada, R.id.gender));
        assertEquals("1", rowText(lv, yamada, R.id.backno));

        // 仮登録: 背番号が空なら入力エラー
        click(choice, R.id.addmember);
        MemberAddActivity add = open(MemberAddActivity.class, shadowOf(choice).getNextStartedActivityForResult().intent);
        // Saving an empty add form shows the input error and does not finish the screen.
        click(add, R.id.member_add);
        assertEquals(app.getString(R.string.msg_input_error), dialogMessage());
        assertFalse(add.isFinishing());
        // Back number 99 is chosen on purpose: the later duplicate check reuses it.
        addPlayer(choice, "助っ人", "99");
        // A temporary player is listed with a ★ prefix, followed by the last name and then the
        // first name.
        waitUntil("the temporary player", () -> column(lv, "lineup_name").contains("★助っ人一郎"));

        // 出場する選手の背番号が空、または重複
        int sato = indexOf(lv, "lineup_name", "佐藤健");
        ((EditText) row(lv, sato).findViewById(R.id.backno)).setText("");
        // The edit was made on a row built by getView, so the save check can only see it if the
        // adapter carries the edit into its data.
        click(choice, R.id.save_btn);
        assertEquals(app.getString(R.string.msg_back_number_not_exit), dialogMessage());
        ((EditText) row(lv, sato).findViewById(R.id.backno)).setText("99");
        // 99 is already held by the temporary player, so the save reports a duplicate back number.
        click(choice, R.id.save_btn);
        assertEquals(app.getString(R.string.msg_back_number_identical), dialogMessage());
        ((EditText) row(lv, sato).findViewById(R.id.backno)).setText("2");

        // 絞り込み: 女性、中１、名前
        search(choice, 0, 1, "");
        // Gender child 1 with grade position 0 leaves three players; sorted() makes the check
        // independent of their order.
        waitUntil("women", () -> sorted(column(lv, "lineup_name")).equals(List.of("加藤さくら", "渡辺結衣", "田中陽菜")));
        search(choice, 7, 2, "");
        waitUntil("grade 7", () -> sorted(column(lv, "lineup_name")).equals(List.of("佐藤健", "山田太郎")));
        search(choice, 0, 2, "山");
        waitUntil("name", () -> sorted(column(lv, "lineup_name")).equals(List.of("山本律", "山田太郎")));
        // Resets every filter before saving, so the whole list, not a filtered subset, is what
        // gets saved.
        search(choice, 0, 2, "");

        click(choice, R.id.save_btn);
        assertTrue(choice.isFinishing());
        JSONArray saved = DataHolder.getInstance().getLineups(false);
        // 12 roster players plus the one temporary player gives 13 lineup entries.
        assertEquals(13, saved.length());
    }

    // ---------------------------------------------------------------- 試合詳細・メンバー一覧・編集・相手メンバー

    @Test
    public void matchDetailShowsWhatWasSavedAndTheMemberList() throws Exception {
        login(1);
        String name = uniqueName("交流戦");
        // Every value checked below comes from createGame's defaults, except the unique game name.
        MatchDetailActivity detail = openDetail(createGame(name));
        assertEquals(name, text(detail, R.id.game_name));
        assertEquals("春季大会", text(detail, R.id.match_name));
        assertEquals("2026/12/20 10:00", text(detail, R.id.start_time));
        assertEquals("市民グラウンド", text(detail, R.id.place_name));
        assertEquals("FCライバル", text(detail, R.id.team2_name));
        assertEquals("11人制", text(detail, R.id.number_of_players));
        // The edit button is shown for this scheduled match; the edit test relies on it.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.register_edit_btn).getVisibility());

        click(detail, R.id.member_list_myteam);
        MemberListActivity members = next(MemberListActivity.class);
        ListView lv = members.findViewById(R.id.member_list);
        // The full roster of 12, the same count openMemberChoice waits for.
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("FCブリベル", text(members, R.id.teamname));
        int kato = indexOf(lv, "lineup_name", "加藤さくら");
        assertEquals("小５", rowText(lv, kato, R.id.year));
        assertEquals("女性", rowText(lv, kato, R.id.gender));
        assertEquals("10", rowText(lv, kato, R.id.backno));
    }

    @Test
    public void editMatchSavesChangedFieldsAndOpponentMembers() throws Exception {
        login(1);
        String id = createGame(uniqueName("編集前"));
        MatchDetailActivity detail = openDetail(id);
        click(detail, R.id.register_edit_btn);
        MatchRegisterActivity reg = next(MatchRegisterActivity.class);
        assertEquals("試合編集", text(reg, R.id.tv_match_title));
        // The edit screen fills the date field with only the date part of the stored date and
        // time.
        assertEquals("2026/12/20", text(reg, R.id.spinner1));
        String name = uniqueName("編集後");
        type(reg, R.id.game_name, name);
        type(reg, R.id.game_opposition, "ユナイテッド");

        // 相手チームのメンバー: 5人未満は保存できない
        click(reg, R.id.member_choice_opposition);
        OtherMemberChoiceActivity other = next(OtherMemberChoiceActivity.class);
        assertEquals("ユナイテッド", text(other, R.id.teamname));
        // Adds four opponents, numbers 3 to 6, which is one short of the minimum of five.
        for (int number = 3; number <= 6; number++) {
            addPlayer(other, "相手" + number, String.valueOf(number));
        }
        click(other, R.id.save_btn);
        assertEquals(app.getString(R.string.msg_match_lack_of_members_error), dialogMessage());
        // The fifth opponent makes the save go through, and the screen finishes.
        addPlayer(other, "相手7", "7");
        click(other, R.id.save_btn);
        assertTrue(other.isFinishing());

        click(reg, R.id.save_btn);
        waitUntil("the edit screen to close", reg::isFinishing);
        JSONObject saved = detail(id);
        assertEquals(name, saved.getString("game_name"));
        // Lineup count after the edit, with the five opponents added.
        assertEquals(12, saved.getJSONArray("lineups").length());

        MatchDetailActivity shown = openDetail(id);
        assertEquals(name, text(shown, R.id.game_name));
        assertEquals("ユナイテッド", text(shown, R.id.team2_name));
        click(shown, R.id.member_list_opposition);
        MemberListActivity opponents = next(MemberListActivity.class);
        assertEquals("ユナイテッド", text(opponents, R.id.teamname));
        ListView lv = opponents.findViewById(R.id.member_list);
        // Opponent back numbers come back in the order they were added.
        assertEquals(List.of("3", "4", "5", "6", "7"), column(lv, "lineup_uniform_number"));
    }

    // ---------------------------------------------------------------- コピー

    @Test
    public void copyScheduledMatchMakesANewMatchDatedToday() throws Exception {
        login(1);
        String source = uniqueName("コピー元");
        String sourceId = createGame(source);
        createGame(uniqueName("後の試合"));
        MatchListActivity list = open(MatchListActivity.class);
        ListView lv = list.findViewById(R.id.match_list_itemlist);
        waitUntil("the match list", () -> column(lv, "game_name").contains(source));
        // Menu position 0 opens the copy screen.
        chooseMenu(list, 0);   // 試合コピー
        MatchListCopyActivity copy = next(MatchListCopyActivity.class);
        ListView copyList = copy.findViewById(R.id.match_list_itemlist);
        waitUntil("the copy list", () -> column(copyList, "game_id").contains(sourceId));
        // 検索の読み込みが済んでも、一覧が替わるまでは表示中の行の試合をコピーする
        HeldTasks tasks = searchLoadedButNotShown(copy, source);
        // Clicked while the search result is held, so the chosen match is the one shown on that
        // row.
        shadowOf(copyList).performItemClick(indexOf(copyList, "game_id", sourceId));
        assertEquals(sourceId, DataHolder.getInstance().getGameId());
        tasks.release();
        // The narrowed list arrives only after release; the register screen for the copy is opened
        // after that.
        waitUntil("the source match", () -> column(copyList, "game_name").equals(List.of(source)));

        MatchRegisterActivity reg = next(MatchRegisterActivity.class);
        assertEquals("新規試合登録", text(reg, R.id.tv_match_title));
        // A copy takes today's date, formatted like the date field, instead of the source match's
        // date.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()), text(reg, R.id.spinner1));
        String name = uniqueName("コピー先");
        type(reg, R.id.game_name, name);
        click(reg, R.id.save_btn);
        waitUntil("the copy to be saved", reg::isFinishing);
        // Saving the copy also closes the copy screen.
        assertTrue(copy.isFinishing());

        JSONObject saved = detail(gameIdOf(HttpHelper.getContactsMatchList(app, 1, name)));
        assertEquals("春季大会", saved.getString("cup_name"));
        // Cup name and lineups are carried over from the source match.
        assertEquals(12, saved.getJSONArray("lineups").length());
    }

    @Test
    public void copyFinishedMatchAndNothingToCopy() throws Exception {
        // Account 2 starts with no finished matches, so the copy menu has nothing to offer.
        login(2);
        ScoreListActivity scores = open(ScoreListActivity.class);
        waitUntil("the empty list", () -> ((ListView) scores.findViewById(R.id.score_list_itemlist)).getAdapter() != null);
        chooseMenu(scores, 0);
        assertEquals("コピーする試合がありません。", dialogMessage());

        String source = uniqueName("終了試合");
        String id = createFinishedGame(source, 1, 0, false);
        createFinishedGame(uniqueName("後の終了試合"), 0, 0, false);
        // The first screen is closed and a new one opened, so the two new finished matches are
        // loaded.
        scores.finish();
        ScoreListActivity reloaded = open(ScoreListActivity.class);
        waitUntil("the finished list", () -> ((ListView) reloaded.findViewById(R.id.score_list_itemlist)).getAdapter() != null);
        chooseMenu(reloaded, 0);
        ScoreListCopyActivity copy = next(ScoreListCopyActivity.class);
        ListView copyList = copy.findViewById(R.id.score_list_itemlist);
        waitUntil("the source match", () -> column(copyList, "game_name").contains(source));
        // 検索の読み込みが済んでも、一覧が替わるまでは表示中の行の試合をコピーする
        int sourceRow = indexOf(copyList, "game_name", source);
        HeldTasks tasks = searchLoadedButNotShown(copy, source);
        shadowOf(copyList).performItemClick(sourceRow);
        assertEquals(id, DataHolder.getInstance().getGameId());
        tasks.release();

        MatchRegisterActivity reg = next(MatchRegisterActivity.class);
        String name = uniqueName("再戦");
        type(reg, R.id.game_name, name);
        click(reg, R.id.save_btn);
        waitUntil("the copy to be saved", reg::isFinishing);
        next(MatchListActivity.class);
        // Once saved, the app goes to the match list; the copy is then looked up under account 2.
        assertEquals(6, detail(gameIdOf(HttpHelper.getContactsMatchList(app, 2, name))).getJSONArray("lineups").length());
    }

    // ---------------------------------------------------------------- 削除

    @Test
    public void deleteScheduledAndFinishedMatches() throws Exception {
        login(1);
        String name = uniqueName("削除予定");
        String id = createGame(name);
        createGame(uniqueName("残す試合"));
        MatchListDeleteActivity delete = open(MatchListDeleteActivity.class);
        ListView lv = delete.findViewById(R.id.match_list_itemlist);
        waitUntil("the match list", () -> column(lv, "game_id").contains(id));
        // Deleting with nothing selected only shows a prompt.
        click(delete, R.id.delete);
        assertEquals("削除する試合を選択してください。", dialogMessage());

        int idRow = indexOf(lv, "game_id", id);
        shadowOf(lv).performItemClick(idRow);
        // Selecting a row enables the delete button.
        assertTrue(delete.findViewById(R.id.delete).isEnabled());
        // 検索の読み込みが済んでも、一覧が替わるまでは表示中の行がそのまま描かれる
        HeldTasks tasks = searchLoadedButNotShown(delete, name);
        // The row is rebuilt from adapter data, so its check comes from the selection the adapter
        // keeps, not from the view that was clicked.
        assertTrue(((CheckBox) row(lv, idRow).findViewById(R.id.check)).isChecked());
        tasks.release();
        waitUntil("the narrowed list", () -> column(lv, "game_id").equals(List.of(id)));
        click(delete, R.id.delete);
        // The confirmation dialog is kept open so that its positive button can be pressed.
        assertEquals("選択した試合を削除しますか？", dialogMessageKeepOpen());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(delete.isFinishing());
        // The server returns a JSON array; "[]" means no match with that name is left.
        waitUntil("the match to be deleted", () -> HttpHelper.getContactsMatchList(app, 1, name).contains("[]"));

        String finished = uniqueName("削除済み");
        String finishedId = createFinishedGame(finished, 0, 0, false);
        createFinishedGame(uniqueName("残す終了試合"), 0, 0, false);
        ScoreListDeleteActivity scoreDelete = open(ScoreListDeleteActivity.class);
        ListView slv = scoreDelete.findViewById(R.id.score_list_itemlist);
        waitUntil("the finished list", () -> column(slv, "game_id").contains(finishedId));
        click(scoreDelete, R.id.delete);
        assertEquals("削除する試合を選択してください。", dialogMessage());
        int finishedRow = indexOf(slv, "game_id", finishedId);
        shadowOf(slv).performItemClick(finishedRow);
        tasks = searchLoadedButNotShown(scoreDelete, finished);
        assertTrue(((CheckBox) row(slv, finishedRow).findViewById(R.id.check)).isChecked());
        tasks.release();
        waitUntil("the narrowed finished list", () -> column(slv, "game_id").equals(List.of(finishedId)));
        click(scoreDelete, R.id.delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Finished matches are checked through the score list request, not the match list one.
        waitUntil("the finished match to be deleted", () -> HttpHelper.getContactsScoreList(app, 1, finished).contains("[]"));
    }

    // ---------------------------------------------------------------- 選手一覧

    @Test
    public void playerRosterShowsGradeAndGenderAndFilters() {
        login(1);
        HomeMenuActivity home = open(HomeMenuActivity.class);
        // 選手を読み込めないときは、空の一覧のままにせず知らせる
        ScoreBookServer.get().setBusy(true);
        // The first roster screen is opened only to show the load-failure toast; the second click
        // opens one that loads.
        click(home, R.id.player);
        next(PlayerListActivity.class);
        assertEquals("情報取得に失敗しました。回線状態をご確認ください。", waitToast());
        ScoreBookServer.get().setBusy(false);
        click(home, R.id.player);
        PlayerListActivity players = next(PlayerListActivity.class);
        ListView lv = players.findViewById(R.id.player_list);
        waitUntil("the roster", () -> lv.getAdapter().getCount() == 12);
        int yamamoto = indexOf(lv, "player_name", "山本律");
        assertEquals("その他", rowText(lv, yamamoto, R.id.year));
        assertEquals("男性", rowText(lv, yamamoto, R.id.gender));

        // Grade position 17 with gender child 2 leaves only 山本律, whose grade reads その他.
        search(players, 17, 2, "");
        waitUntil("grade other", () -> column(lv, "player_name").equals(List.of("山本律")));
        search(players, 0, 1, "");
        waitUntil("women", () -> sorted(column(lv, "player_name")).equals(List.of("加藤さくら", "渡辺結衣", "田中陽菜")));
        // Gender child 0 with a name filter narrows the list to a single player.
        search(players, 0, 0, "中村");
        waitUntil("name", () -> column(lv, "player_name").equals(List.of("中村悠真")));
    }

    // ---------------------------------------------------------------- 終了済み試合

    @Test
    public void finishedMatchesShowScoresWinnerColourAndPk() throws Exception {
        login(1);
        String tag = uniqueName("決勝");
        // The score arguments 2 and 1 appear as point1 text "2"; the flag on the second match
        // makes its PK score visible.
        String won = createFinishedGame(tag + "勝ち", 2, 1, false);
        String pk = createFinishedGame(tag + "PK", 1, 1, true);
        createFinishedGame(uniqueName("練習試合"), 0, 0, false);

        HomeMenuActivity home = open(HomeMenuActivity.class);
        click(home, R.id.score);
        Intent toList = shadowOf(app).getNextStartedActivity();
        assertEquals(ScoreListActivity.class.getName(), toList.getComponent().getClassName());
        // The list is built from the intent the home screen started, through a controller, so the
        // test can drive its lifecycle later.
        ActivityController<ScoreListActivity> list = Robolectric.buildActivity(ScoreListActivity.class, toList).setup();
        ScoreListActivity scores = list.get();
        ListView lv = scores.findViewById(R.id.score_list_itemlist);
        type(scores, R.id.ed_search, tag);
        click(scores, R.id.search);
        waitUntil("the two matches", () -> column(lv, "game_name").size() == 2);

        View win = row(lv, indexOf(lv, "game_id", won));
        assertEquals("2", ((TextView) win.findViewById(R.id.point1)).getText().toString());
        // In the 2-1 match the two scores take different colours, #f52035 and #0f59ed, and no PK
        // score is shown.
        assertEquals(Color.parseColor("#f52035"), ((TextView) win.findViewById(R.id.point1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#0f59ed"), ((TextView) win.findViewById(R.id.point2)).getCurrentTextColor());
        assertEquals(View.GONE, win.findViewById(R.id.pk_score).getVisibility());

        View shootout = row(lv, indexOf(lv, "game_id", pk));
        // The 1-1 match shows its first score in #000000, and its PK score is shown instead.
        assertEquals(Color.parseColor("#000000"), ((TextView) shootout.findViewById(R.id.point1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, shootout.findViewById(R.id.pk_score).getVisibility());
        assertEquals("1", ((TextView) shootout.findViewById(R.id.team_pk_score)).getText().toString());
        assertEquals("0", ((TextView) shootout.findViewById(R.id.opposition_team_pk_score)).getText().toString());
        // The PK side with 1 against 0 takes the same colour as the winning score in the 2-1
        // match.
        assertEquals(Color.parseColor("#f52035"), ((TextView) shootout.findViewById(R.id.team_pk_score)).getCurrentTextColor());

        // 行を選ぶとスコアシートへ
        shadowOf(lv).performItemClick(indexOf(lv, "game_id", won));
        // Clicking a row starts the score sheet for a result, passing the game id as an extra.
        Intent sheet = shadowOf(scores).getNextStartedActivityForResult().intent;
        assertEquals(ScoreCheckActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(won, sheet.getStringExtra("game_id"));

        // スコアシートから戻ると (onRestart と onActivityResult の両方で) 読み直し、検索の絞り込みのまま
        for (int i = 0; i < 3; i++) {
            // Repeating the restart and the result three times checks that the two reloads each
            // time still keep the search filter, leaving two rows.
            list.pause().stop().restart();
            shadowOf(scores).receiveResult(sheet, Activity.RESULT_OK, null);
            list.resume();
            // Lets posted work run before the row count is checked.
            settle();
            waitUntil("the two matches again", () -> column(lv, "game_name").size() == 2);
        }

        // 閉じた画面は静的フィールドに残らない
        list.pause().stop().destroy();
        // After destroy the static instance must be null, so a closed screen is not kept through
        // that field.
        assertNull(ScoreListActivity.getInstance());
    }
}
