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

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** テスト共通: 代替サーバーの起動、画面遷移の追跡、非同期処理の待ち合わせ */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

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
        DataHolder._instance = null;
    }

    /** メインスレッドのキューを回しながら条件が成り立つまで待つ */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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

    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** アプリが次に開いた画面を確かめて起動する */
    protected <T extends Activity> T next(Class<T> type) {
        waitUntil("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** 代替サーバーに実際にログインし、アプリと同じくトークンとプロフィールを保存する */
    protected void login(int teamId) {
        Context context = app;
        if (!HttpHelper.getContactsAuth(context, MAIL, PASSWORD)) {
            fail("login to the stub failed");
        }
        DataHolder holder = DataHolder.getInstance();
        holder.setUserProfile(HttpHelper.getProfileTeamDetail(context));
        app.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).edit()
                .putInt("my_team_id", teamId).commit();
        holder.setTeamId(teamId);
        holder.setTeamName(teamId == 1 ? "FCブリベル" : "ブリベルジュニア");
        holder.setTeamAbbr(teamId == 1 ? "FCB" : "BRJ");
    }

    protected static void click(Activity activity, int id) {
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
        String message = dialogMessageKeepOpen();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** 表示中のダイアログのメッセージ (ボタンを押すため閉じない) */
    protected static String dialogMessageKeepOpen() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull("dialog has no message", message);
        return message.getText().toString();
    }

    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String waitToast() {
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
