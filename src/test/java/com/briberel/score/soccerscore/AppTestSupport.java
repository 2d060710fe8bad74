/*
 * Serves as the common base for the Robolectric tests. It starts ScoreBookServer once per class
 * and resets the DataHolder singleton and the busy flag before each test. Its helpers open
 * activities, follow the screens the app starts, and pump the main looper until a condition holds.
 * Network calls run on real background threads that post back to the paused main looper, so the
 * waiting helpers alternate idling with short sleeps instead of a single idle. The data setup
 * helpers call the app's own HttpHelper, so games are created with the same requests the screens
 * send.
 */
package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.briberel.score.stubs.ScoreBookServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** テスト共通: 代替サーバーの起動、画面遷移の追跡、非同期処理の待ち合わせ */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * Credentials the server accepts; login() fails the test if they are refused, and tests type
     * other values to provoke refusals.
     */
    static final String MAIL = "coach@scorebook.example";
    static final String PASSWORD = "kickoff2024";

    protected Application app;

    @BeforeClass
    public static void startStub() throws Exception {
        ScoreBookServer.ensureStarted();
    }

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Dropping the singleton keeps team, game and profile values from an earlier test from
        // leaking in; turning busy off and removing any HeldTasks executor serve the same purpose.
        DataHolder._instance = null;
        ScoreBookServer.get().setBusy(false);
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** 画面の裏の処理 (AsyncTask) を止めておき、テストの指示で裏だけ進める */
    protected static final class HeldTasks implements Executor {
        /**
         * Runnables queued by AsyncTask while this executor is installed, kept in submission
         * order.
         */
        private final List<Runnable> held = new ArrayList<>();

        /**
         * Installing itself in the constructor means creating a HeldTasks starts holding every
         * AsyncTask begun afterwards, until release.
         */
        HeldTasks() {
            ShadowPausedAsyncTask.overrideExecutor(this);
        }

        @Override
        public synchronized void execute(Runnable task) {
            // Only queues the task; nothing runs until finishInBackground.
            held.add(task);
        }

        /** 止めていた裏の処理を終える。結果 (onPostExecute) はメインスレッドのキューで待つ */
        synchronized void finishInBackground() throws InterruptedException {
            // Each task gets its own thread and is joined before the next starts, so held tasks
            // finish one after another in the order they were queued.
            for (Runnable task : held) {
                Thread thread = new Thread(task);
                thread.start();
                thread.join();
            }
            // Clearing keeps a later call from running the same tasks a second time.
            held.clear();
        }

        /** 止めるのをやめる */
        void release() throws InterruptedException {
            // Held tasks are flushed first so none are left behind when the normal executor comes
            // back.
            finishInBackground();
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** メインスレッドのキューを回しながら条件が成り立つまで待つ */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds and fails with the supplied description.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs callbacks that background threads have posted; the 20
            // ms sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** 画面の裏で続いている通信 (再読み込みなど) が落ち着くまで回す */
    protected static void settle() {
        // No condition here: it keeps idling for 300 ms, that is at most about 15 rounds of idle
        // plus a 20 ms sleep, so late responses still get delivered.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs posts that fall due, without
        // waiting in real time.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** アプリが次に開いた画面を確かめて起動する */
    protected <T extends Activity> T next(Class<T> type) {
        // Waits first because the start may come from a network callback; getNextStartedActivity
        // then consumes it, so the following call sees the next one.
        waitUntil("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the app started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned screen is fully shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** 代替サーバーに実際にログインし、アプリと同じくトークンとプロフィールを保存する */
    protected void login(int teamId) {
        Context context = app;
        // A false result means the server refused MAIL and PASSWORD, which ends the test at once.
        if (!HttpHelper.getContactsAuth(context, MAIL, PASSWORD)) {
            fail("login to the stub failed");
        }
        DataHolder holder = DataHolder.getInstance();
        holder.setUserProfile(HttpHelper.getProfileTeamDetail(context));
        app.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).edit()
                .putInt("my_team_id", teamId).commit();
        holder.setTeamId(teamId);
        // Only teams 1 and 2 are known: any id other than 1 gets team 2's name and abbreviation.
        holder.setTeamName(teamId == 1 ? "FCブリベル" : "ブリベルジュニア");
        holder.setTeamAbbr(teamId == 1 ? "FCB" : "BRJ");
    }

    /**
     * Static, so the count keeps rising across all tests in the same JVM.
     */
    private static int gameCount;

    /** 他のテストの試合と区別できる試合名 */
    protected static String uniqueName(String base) {
        // The counter plus nanoTime in base 36 keeps names distinct even if the server still has
        // games from earlier runs; base 本番 on the third call becomes 本番-3- followed by the base-36
        // time.
        return base + "-" + (++gameCount) + "-" + Long.toString(System.nanoTime(), 36);
    }

    /** アプリの HttpHelper で試合を登録し (名簿の全員が出場、11人制 (チーム2は5人制))、game_id を返す */
    protected String createGame(String name) throws Exception {
        int teamId = DataHolder.getInstance().getTeamId();
        // Renames the player_ keys to lineup_ so each player entry can be sent back unchanged as a
        // lineup entry.
        JSONArray players = new JSONObject(HttpHelper.getTeamPlayer(app, teamId)
                .replaceAll("\"player_", "\"lineup_")).getJSONArray("players");
        List<Map<String, Object>> lineups = JsonHelper.toMapList(players);
        for (Map<String, Object> lineup : lineups) {
            // Marks every roster player as taking part.
            lineup.put("lineup_player", 1);
        }
        HttpHelper.getContactsMatchSave(app, name, "春季大会", "市民グラウンド", "2026/12/20 10:00",
                "FCライバル", "FCR", lineups.size() >= 11 ? 11 : 5, 1, 1, lineups);
        // Looks the game up by its unique name so exactly one match comes back.
        return gameIdOf(HttpHelper.getContactsMatchList(app, teamId, name));
    }

    protected static String gameIdOf(String list) throws Exception {
        JSONArray games = new JSONObject(list).getJSONArray("games");
        // Fails unless exactly one game has the name.
        assertEquals(1, games.length());
        return games.getJSONObject(0).getString("game_id");
    }

    /** 自チーム・相手チーム (背番号 20〜) の先発をアプリの HttpHelper で配置する */
    protected void placeStarters(String gameId) throws Exception {
        // Own starters are the first entries of the bench list, one per starter slot; eleven
        // starters take bench entries 0 to 10 into grid slots 0 to 10, all at position 3.
        JSONArray reserve = new JSONObject(HttpHelper.getScoreMember(app, 0, gameId)).getJSONArray("reserve_lineups");
        int starters = new JSONObject(HttpHelper.getContactsWeb(app, gameId)).getInt("starters");
        List<Map<String, Object>> own = new ArrayList<>();
        List<Map<String, Object>> opp = new ArrayList<>();
        for (int i = 0; i < starters; i++) {
            Map<String, Object> in = new HashMap<>();
            in.put("grid_index", i);
            in.put("in_lineup_id", reserve.getJSONObject(i).getInt("lineup_id"));
            in.put("in_lineup_position", 3);
            own.add(in);
            Map<String, Object> oppIn = new HashMap<>();
            oppIn.put("grid_index", i);
            // Opponent shirt numbers count up from 20; eleven starters get 20 to 30.
            oppIn.put("in_lineup_uniform_number", 20 + i);
            oppIn.put("in_lineup_position", 3);
            opp.add(oppIn);
        }
        // Own side is sent with opposition 0 through put, the opponent with 1 through post.
        HttpHelper.putScoreMember(app, 0, gameId, own);
        HttpHelper.postScoreMember(app, 1, gameId, opp);
    }

    /** 試合を登録し、先発を配置して開始し、得点を付けて終了する (pk のときは PK 戦まで進めて PK の得点も付ける) */
    protected String createFinishedGame(String name, int goals, int oppGoals, boolean pk) throws Exception {
        String gameId = createGame(name);
        placeStarters(gameId);
        // An empty object reply means the start check passed; any other reply fails here before
        // the clock starts.
        assertEquals("{}", HttpHelper.getContactsStart(app, gameId).trim());
        HttpHelper.getContactsMatchStart(app, gameId, 1);
        ScoreBookServer stub = ScoreBookServer.get();
        for (int i = 0; i < goals + oppGoals; i++) {
            // The first goals entries go to the own side and the rest to the opponent; goals 2 and
            // oppGoals 1 record own, own, opponent.
            stub.recordGoal(Integer.parseInt(gameId), i >= goals);
        }
        if (pk) {
            // Moves the game to half 5, the value LiveScoreTest sees once the PK stage begins,
            // before the single PK goal.
            HttpHelper.getContactsQuater(app, gameId, 5, 1, 0);
            stub.recordGoal(Integer.parseInt(gameId), false);
        }
        HttpHelper.getContactsMatchFinish(app, gameId);
        return gameId;
    }

    protected static void click(Activity activity, int id) {
        // Idling after the click runs anything the handler posted, such as showing a dialog.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** 表示中のダイアログのメッセージを読んで閉じる (support・framework の両方) */
    protected static String dialogMessage() {
        // Dismissing after reading keeps this dialog from being taken as the latest by the next
        // check.
        String message = dialogMessageKeepOpen();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** 表示中のダイアログのメッセージ (ボタンを押すため閉じない) */
    protected static String dialogMessageKeepOpen() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The standard android.R.id.message view is present in both support and framework alert
        // dialogs, which is why one lookup serves both.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull("dialog has no message", message);
        return message.getText().toString();
    }

    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A support AlertDialog is not a framework AlertDialog, so each needs its own cast; any
        // other dialog type would throw ClassCastException here.
        Button button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String waitToast() {
        // Returns the latest toast, which may be one shown earlier in the test; callers use
        // ShadowToast.reset when an older toast would mislead.
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
