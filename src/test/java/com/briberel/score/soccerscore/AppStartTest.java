/*
 * Resolves the launcher activity through the package manager instead of naming it, so the
 * manifest's launcher entry is checked as well. It then follows each screen the app starts with
 * next(): splash, the start screen, login, home and the team chooser. No tokens are saved
 * beforehand, so splash has to fall through to MainActivity. The chooser's result is passed to
 * home by hand before the team name is read.
 */
package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * 起動: ランチャーのインテントから SplashActivity を開き、トップ画面からログインしてホームへ。
 * README の起動コマンドはこのテストを実行し、たどり着いた画面とホームのチーム名を表示する。
 */
public class AppStartTest extends AppTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsSplashThenLoginReachesHome() throws Exception {
        // Reads the launcher component class name; the cast is unchecked because Class.forName
        // returns Class<?>.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(SplashActivity.class, launcher);
        open(launcher, launch);
        // Advances the main looper clock two seconds so splash can start its next screen.
        idleFor(2000);

        MainActivity top = next(MainActivity.class);
        click(top, R.id.login);
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.email_address, MAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login_btn);

        HomeMenuActivity home = next(HomeMenuActivity.class);
        // チームが2つあり未選択なので、チーム変更画面が開く
        waitUntil("the team chooser", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent choose = shadowOf(home).getNextStartedActivityForResult().intent;
        MathchChangeActivity teams = open(MathchChangeActivity.class, choose);
        ListView list = teams.findViewById(R.id.team_list_itemlist);
        waitUntil("the team list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0 is team 1, the team whose name home is expected to show afterwards.
        shadowOf(list).performItemClick(0);
        home.onActivityResult(HomeMenuActivity.REQUEST_CODE_TEAM_SELECT, Activity.RESULT_OK, shadowOf(teams).getResultIntent());

        String team = text(home, R.id.team_name);
        System.out.println("Reached " + home.getClass().getSimpleName() + ", team: " + team);
        assertEquals("FCブリベル", team);
    }
}
