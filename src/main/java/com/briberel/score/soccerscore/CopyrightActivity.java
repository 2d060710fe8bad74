package com.briberel.score.soccerscore;

/** コピーライト画面 */

public class CopyrightActivity extends TextPageActivity {

    public CopyrightActivity() {
        super(R.string.copyright_title, R.string.copyright_text);
    }
}
