/*
 * Text-only screen that shows the privacy policy title and body through TextPageActivity.
 */
package com.briberel.score.soccerscore;

/** プライバシーポリシー画面 */

public class PrivacyActivity extends TextPageActivity {

    public PrivacyActivity() {
        super(R.string.privacy_title, R.string.privacy_text);
    }
}
