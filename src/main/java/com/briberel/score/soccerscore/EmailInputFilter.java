package com.briberel.score.soccerscore;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class EmailInputFilter implements InputFilter {

    // 入力許可文字 ※スペースは許さない。0-9a-zA-Z.!#$%&'*+/=?^_`{|}~-
    private static String CHARACTER = "0-9a-zA-Z\\.!#\\$%&\\'\\*\\+/=\\?\\^_`\\{\\|\\}~\\-";

    // @前後に許可文字が1文字以上で且つドットが1つ以上メールアドレスパターン
    private static String EMAIL_PATTERN = String.format("^[%s]+@[%s]+\\.+[%s]+$", CHARACTER, CHARACTER, CHARACTER);

    // @と許可文字をフィルタ
    private static String FILTER_PATTERN = String.format("^[@%s]+$", CHARACTER);

    /**
     * @see android.text.InputFilter#filter(CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The whole inserted chunk is tested, so pasting "a b" drops all of it; an empty source,
        // as in a deletion, also returns empty, so deleting still works.
        if (!source.toString().matches(FILTER_PATTERN)) {
            return "";
        }
        return source;
    }

    /**
     * バリデーション
     *
     * @param email メールアドレス文字列
     * @return true の場合は入力OK
     */
    public static boolean validation(String email) {
        return (!TextUtils.isEmpty(email) && email.matches(EMAIL_PATTERN));
    }

    /**
     * メールアドレスに使われている文字が記号を含め、すべて正常な範囲かの判定
     *
     * @param target 判定したい文字
     */
    public static boolean isEmailValid(String target) {

        //記号を含むメールアドレスの正規表現パターン
        String pattern = "^[a-zA-Z0-9@._+-]*$";

        return target.matches(pattern);
    }
}
