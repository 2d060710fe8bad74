/*
 * Shared base for screens that only show text. Each subclass passes a title and body string
 * resource through its no-argument constructor. onCreate puts them into a common layout, and
 * tapping the back text finishes the activity.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** 文章を表示するだけの画面(サービス利用規約、プライバシーポリシー、コピーライト)の共通部分 */

public abstract class TextPageActivity extends Activity {

    private final int titleId;
    private final int textId;

    /**
     * Android creates activities through a public no-argument constructor, so subclasses supply
     * the resource ids by calling this from one.
     */
    protected TextPageActivity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text_page);

        TextView tv_modoru = (TextView) findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(titleId);
        ((TextView) findViewById(R.id.text)).setText(textId);
    }
}
