/*
 * Text-only screen that shows the terms of service title and body through TextPageActivity.
 */
package com.briberel.score.soccerscore;

/** サービス利用規約画面 */

public class ServiceActivity extends TextPageActivity {

    public ServiceActivity() {
        super(R.string.service_title, R.string.service_text);
    }
}
