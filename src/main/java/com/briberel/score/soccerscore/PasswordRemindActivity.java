/*
 * Shows the password reminder screen, whose back label opens the login screen.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**パスワードリマインダー画面  */

public class PasswordRemindActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_passwordremind);

        TextView tvbtn = (TextView)findViewById(R.id.tv_modoru);
        tvbtn.setOnClickListener(new View.OnClickListener() {

            //ここに戻るボタンが押された時のイベントが入る
            @Override
            public void onClick(View v) {
                // Starts a new LoginActivity without finishing this one, which stays on the back
                // stack.
                Intent intent = new Intent(PasswordRemindActivity.this.getApplication(),LoginActivity.class);
                startActivity(intent);
            }
        });
    }
}
