/*
 * Creates AlertDialog builders that share one title and button labels taken from string resources.
 * The alert overloads give a single positive button, and the confirm overloads add a negative one;
 * each takes its message either as a resource id or as a CharSequence, plus an optional click
 * listener. Every overload hands off to the private dialog method, which fills in the builder and
 * returns it without showing it, so callers still call show() or create() themselves.
 */
package com.briberel.score.soccerscore;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v7.app.AlertDialog;

/**
 * ダイアログを表示する
 */
public class DialogHelper {

    @SuppressWarnings("unused")
    private static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * The private constructor keeps the class from being instantiated; only its static helpers are
     * used.
     */
    @SuppressWarnings("unused")
    private DialogHelper() {
    }

    /**
     * アラートダイアログを表示する
     *
     * @param context アプリケーションコンテキスト
     * @param resid   メッセージ
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder alert(@NonNull Context context, @StringRes int resid) {
        // The message is resolved from resid with getText, which keeps styled text; with no
        // listener, the positive button just closes the dialog.
        return dialog(context,
                context.getText(R.string.dialog_title),
                context.getText(resid),
                context.getText(R.string.dialog_positive),
                null,
                null);
    }

    /**
     * アラートダイアログを表示する
     *
     * @param context  アプリケーションコンテキスト
     * @param resid    メッセージ
     * @param listener OnClickListener
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder alert(@NonNull Context context, @StringRes int resid,
                                            @Nullable DialogInterface.OnClickListener listener) {
        // The listener receives the positive tap with which set to
        // DialogInterface.BUTTON_POSITIVE.
        return dialog(context,
                context.getText(R.string.dialog_title),
                context.getText(resid),
                context.getText(R.string.dialog_positive),
                null,
                listener);
    }

    /**
     * アラートダイアログを表示する
     *
     * @param context アプリケーションコンテキスト
     * @param message メッセージ
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder alert(@NonNull Context context,
                                            @Nullable CharSequence message) {
        // Works like the resource version, but the message text is passed straight through.
        return dialog(context,
                context.getText(R.string.dialog_title),
                message,
                context.getText(R.string.dialog_positive),
                null,
                null);
    }

    /**
     * アラートダイアログを表示する
     *
     * @param context  アプリケーションコンテキスト
     * @param message  メッセージ
     * @param listener OnClickListener
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder alert(@NonNull Context context,
                                            @Nullable CharSequence message,
                                            @Nullable DialogInterface.OnClickListener listener) {
        return dialog(context,
                context.getText(R.string.dialog_title),
                message,
                context.getText(R.string.dialog_positive),
                null,
                listener);
    }

    /**
     * 確認ダイアログを表示する
     *
     * @param context  アプリケーションコンテキスト
     * @param resid    メッセージ
     * @param listener OnClickListener
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder confirm(@NonNull Context context, @StringRes int resid,
                                              @Nullable DialogInterface.OnClickListener listener) {
        // One listener is attached to both buttons, so it must test which against BUTTON_POSITIVE
        // and BUTTON_NEGATIVE to tell confirmation from refusal.
        return dialog(context,
                context.getText(R.string.dialog_title),
                context.getText(resid),
                context.getText(R.string.dialog_positive),
                context.getText(R.string.dialog_negative),
                listener);
    }

    /**
     * 確認ダイアログを表示する
     *
     * @param context  アプリケーションコンテキスト
     * @param message  メッセージ
     * @param listener OnClickListener
     * @return AlertDialog.Builder
     */
    @UiThread
    public static AlertDialog.Builder confirm(@NonNull Context context,
                                              @Nullable CharSequence message,
                                              @Nullable DialogInterface.OnClickListener listener) {
        // This is the CharSequence form of the confirmation dialog; the listener rule is the same
        // as for the resource-id form.
        return dialog(context,
                context.getText(R.string.dialog_title),
                message,
                context.getText(R.string.dialog_positive),
                context.getText(R.string.dialog_negative),
                listener);
    }

    /**
     * 定型のダイアログを表示する(Builderを返す)
     *
     * @param context    アプリケーションコンテキスト
     * @param title      ダイアログタイトル
     * @param message    メッセージ
     * @param positive   "正"ボタン表示文字列
     * @param negative   "負"ボタン表示文字列
     * @param listener   OnClickListener
     * @return AlertDialog.Builder
     */
    @UiThread
    private static AlertDialog.Builder dialog(@NonNull Context context,
                                              @Nullable CharSequence title,
                                              @Nullable CharSequence message,
                                              @Nullable CharSequence positive,
                                              @Nullable CharSequence negative,
                                              @Nullable DialogInterface.OnClickListener listener
    ) {
        // Passing a null negative label leaves the dialog with no negative button, which is how
        // the alert overloads end up with one button. setCancelable(false) stops the back key and
        // outside taps from closing it, so a button tap is the only way to dismiss it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .setCancelable(false);
    }

}
