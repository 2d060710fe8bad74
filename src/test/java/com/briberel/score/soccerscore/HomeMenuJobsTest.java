package com.briberel.score.soccerscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.briberel.score.stubs.ScoreBookServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** ヘルプ、パスワードリマインダー、その他メニュー、アプリの終了 */
public class HomeMenuJobsTest extends AppTestSupport {

    private void assertShowsHowTo(HowToActivity howTo) {
        WebView web = howTo.findViewById(R.id.webview);
        // The page is identified only by the URL passed to the web view; no content is rendered or
        // checked.
        assertEquals(Const.URL_HOW_TO_DO, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpOpensTheHowToPageFromLoginAndHome() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.information);
        assertShowsHowTo(next(HowToActivity.class));

        // Home needs a signed-in team, so login happens only after the login-screen half.
        login(1);
        HomeMenuActivity home = open(HomeMenuActivity.class);
        click(home, R.id.help);
        assertShowsHowTo(next(HowToActivity.class));
    }

    @Test
    public void passwordReminderOpensFromLoginAndGoesBack() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.password_forget);
        PasswordRemindActivity remind = next(PasswordRemindActivity.class);
        // Back from the reminder starts LoginActivity again instead of only finishing.
        click(remind, R.id.tv_modoru);
        next(LoginActivity.class);
    }

    @Test
    public void otherMenuShowsTermsPrivacyAndCopyright() {
        OtherActivity other = open(OtherActivity.class);
        // All three pages share one layout, so the body is always read from the same text view id.
        click(other, R.id.service);
        assertEquals(app.getString(R.string.service_text), text(next(ServiceActivity.class), R.id.text));
        click(other, R.id.privacy);
        assertEquals(app.getString(R.string.privacy_text), text(next(PrivacyActivity.class), R.id.text));
        click(other, R.id.copyright_info);
        String copyright = text(next(CopyrightActivity.class), R.id.text);
        assertTrue(copyright.contains("AndroidSlidingUpPanel") && copyright.contains("Apache License 2.0"));
    }

    @Test
    public void versionInfoShowsInstalledThenLatestVersion() {
        OtherActivity other = open(OtherActivity.class);
        click(other, R.id.version_info);
        VersionInfoActivity version = next(VersionInfoActivity.class);
        // The installed version shows at once; the latest one arrives later from the server, hence
        // the wait.
        assertEquals("1.1.0", text(version, R.id.my_versionname));
        waitUntil("the latest version", () -> text(version, R.id.myLatestVersion).equals("1.2.0"));
    }

    @Test
    public void versionInfoSaysServerBusyWhenUnreachable() {
        ScoreBookServer.get().setBusy(true);
        // finally frees the server even when an assertion fails.
        try {
            VersionInfoActivity version = open(VersionInfoActivity.class);
            assertEquals(app.getString(R.string.msg_serverBusy), waitToast());
            // When the lookup fails, the latest-version field keeps showing the installed version.
            assertEquals("1.1.0", text(version, R.id.myLatestVersion));
        } finally {
            ScoreBookServer.get().setBusy(false);
        }
    }

    @Test
    public void backOnHomeAsksBeforeQuitting() {
        login(1);
        HomeMenuActivity home = open(HomeMenuActivity.class);
        home.onBackPressed();
        assertEquals("アプリを終了しますか？", dialogMessageKeepOpen());
        // Negative keeps the app open, and the same question is then accepted.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());

        home.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        // Accepting both finishes home and kills the process, which ShadowProcess records instead
        // of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
