package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OtherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_other);

        //モドルボタンを押した時
        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
        // Finishing returns to whichever screen started this one.
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //前の画面に戻す
                finish();
            }
        });

        //＜各ブロック＞各クラスを挙動させる（サービス利用規約）
        LinearLayout layout_service = (LinearLayout)findViewById(R.id.service);
        layout_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each block starts a new activity on top without finishing this menu, so going
                // back from the opened screen lands here again.
                Intent intent = new Intent(getApplication(),ServiceActivity.class);
                startActivity(intent);
            }
        });

        //＜各ブロック＞各クラスを挙動させる（プライバシーポリシー）
        LinearLayout layout_privacy = (LinearLayout)findViewById(R.id.privacy);
        layout_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(),PrivacyActivity.class);
                startActivity(intent);
            }
        });

        //＜各ブロック＞各クラスを挙動させる（バージョン情報）
        LinearLayout layout_version = (LinearLayout)findViewById(R.id.version_info);
        layout_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(),VersionInfoActivity.class);
                startActivity(intent);
            }
        });

        //＜各ブロック＞各クラスを挙動させる（コピーライト）
        LinearLayout layout_copyright = (LinearLayout)findViewById(R.id.copyright_info);
        layout_copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(),CopyrightActivity.class);
                startActivity(intent);
            }
        });
    }
}
