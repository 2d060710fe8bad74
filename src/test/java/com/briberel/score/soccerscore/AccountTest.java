/*
 * Drives login, token handling and team choice against ScoreBookServer, then checks what the app
 * wrote to the login_data_prefer preferences and which screen it started next. Tests that need a
 * signed-in user call login first, so real tokens and a profile exist before the screen under test
 * is opened. Server trouble comes from switching ScoreBookServer to busy. The test then looks for
 * the toast, dialog or fallback screen the app shows.
 */
package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.briberel.score.stubs.ScoreBookServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** ログイン・トークン・チーム選択 */
public class AccountTest extends AppTestSupport {

    /**
     * Same preference file the app keeps its tokens and chosen team id in, so assertions see
     * exactly what the app stored.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
    }

    @Test
    public void savedTokenGoesStraightToHome() {
        login(1);
        open(SplashActivity.class);
        // Advances the main looper clock by two seconds so delayed splash work runs before next()
        // looks for the started screen.
        idleFor(2000);
        HomeMenuActivity home = next(HomeMenuActivity.class);
        assertEquals("FCブリベル", text(home, R.id.team_name));
    }

    @Test
    public void loginChecksMailAndPassword() {
        LoginActivity login = open(LoginActivity.class);
        // An empty form gets the generic login error rather than email_invalid, so the blank check
        // comes before any format check.
        click(login, R.id.login_btn);
        assertEquals(app.getString(R.string.msg_login_error), dialogMessage());

        // A malformed address is reported with the email_invalid message instead.
        type(login, R.id.email_address, "coach scorebook@example");
        click(login, R.id.login_btn);
        assertEquals(app.getString(R.string.email_invalid), dialogMessage());

        type(login, R.id.email_address, MAIL);
        // A valid address with a short password, and later with one that differs from PASSWORD,
        // must both fail without storing a token.
        type(login, R.id.password, "kick");
        click(login, R.id.login_btn);
        assertEquals(app.getString(R.string.msg_login_error), dialogMessage());
        assertEquals("", prefs().getString("accessToken", ""));

        type(login, R.id.password, "kickoff2025");
        click(login, R.id.login_btn);
        assertEquals(app.getString(R.string.msg_login_error), dialogMessage());
        // A refused login starts no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", prefs().getString("accessToken", ""));
    }

    @Test
    public void expiredAccessTokenIsRefreshedWithoutTheUserNoticing() {
        login(1);
        // Replaces the valid token from login so the first roster request is rejected; the refresh
        // token saved by login is left in place for the app to use.
        prefs().edit().putString("accessToken", "expired-token").commit();
        PlayerListActivity players = open(PlayerListActivity.class,
                new android.content.Intent(app, PlayerListActivity.class).putExtra("team_id", 1));
        ListView list = players.findViewById(R.id.player_list);
        // Twelve rows means the roster loaded despite the bad token, and the stored token must
        // then have been replaced by a new one.
        waitUntil("the roster", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        assertNotEquals("expired-token", prefs().getString("accessToken", ""));
    }

    @Test
    public void refusedRefreshTokenSendsTheUserToTheStartScreen() {
        // No login here, so only a bad access token and a refresh token the server refuses are
        // stored; splash cannot recover and must fall back to MainActivity.
        prefs().edit().putString("accessToken", "expired-token").putString("refreshToken", "revoked-token").commit();
        open(SplashActivity.class);
        idleFor(2000);
        next(MainActivity.class);
    }

    @Test
    public void failedProfileLoadOnSplashLeadsToTheStartScreen() {
        login(1);
        // With valid tokens but a busy server, the profile request fails, and the app toasts the
        // network message and goes to the start screen instead of home.
        ScoreBookServer.get().setBusy(true);
        open(SplashActivity.class);
        idleFor(2000);
        assertEquals("情報取得に失敗しました。回線状態をご確認ください。", waitToast());
        next(MainActivity.class);
    }

    @Test
    public void choosingTheOtherTeamShowsItOnHome() {
        login(1);
        HomeMenuActivity home = open(HomeMenuActivity.class);
        assertEquals("FCブリベル", text(home, R.id.team_name));

        // Home starts the chooser for a result; the captured intent is reused to build the chooser
        // twice.
        click(home, R.id.match_change);
        android.content.Intent toTeams = shadowOf(home).getNextStartedActivityForResult().intent;
        // チーム一覧もプロフィールも読み込めないときは、それぞれ知らせる
        ScoreBookServer.get().setBusy(true);
        open(MathchChangeActivity.class, toTeams);
        // Waits for the toast count to reach two because each failed request posts its own toast;
        // only the latest text is compared.
        waitUntil("two failure toasts", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("情報取得に失敗しました。回線状態をご確認ください。", ShadowToast.getTextOfLatestToast());
        ScoreBookServer.get().setBusy(false);
        MathchChangeActivity teams = open(MathchChangeActivity.class, toTeams);
        ListView list = teams.findViewById(R.id.team_list_itemlist);
        waitUntil("the team list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // 自チームの写真 (team/1 の team_photo) が、写真のないときの図形に代わって表示される
        ImageView photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.team_photo);
        assertTrue(photo.getDrawable() instanceof RoundedBitmapDrawable);
        // The current team, id 1 from login, is preselected as row 0.
        assertEquals(0, list.getCheckedItemPosition());

        // The chooser's result intent is handed to home by hand, with the request code home used
        // to start it.
        shadowOf(list).performItemClick(1);
        home.onActivityResult(HomeMenuActivity.REQUEST_CODE_TEAM_SELECT, Activity.RESULT_OK, shadowOf(teams).getResultIntent());
        assertEquals("ブリベルジュニア", text(home, R.id.team_name));
        // The choice updates id and abbreviation in DataHolder and is saved as my_team_id in the
        // preferences.
        assertEquals(2, DataHolder.getInstance().getTeamId());
        assertEquals("BRJ", DataHolder.getInstance().getTeamAbbr());
        assertEquals(2, prefs().getInt("my_team_id", -1));
    }
}
