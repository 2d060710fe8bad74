/*
 * Date dialog for the game registration screen. It opens on the date already typed into the
 * hosting activity's R.id.spinner1 field, or on today if there is none, and writes the picked date
 * back to that field in yyyy/MM/dd form.
 */
package com.briberel.score.soccerscore;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 試合登録画面の日付選択ダイアログ (yyyy/MM/dd で R.id.spinner1 に書き込む) */

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String DATE_FORMAT = "yyyy/MM/dd";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 入力済みの日付があればその日付、なければ今日
        Calendar calendar = Calendar.getInstance();
        String date = getDateField().getText().toString();
        try {
            // If the text does not parse, for example when the field is empty, the exception is
            // swallowed and the calendar stays at today.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
        } catch (ParseException e) {
        }
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, so month 0 is written as 01; %04d and %02d zero-pad
        // the parts to match DATE_FORMAT.
        getDateField().setText(String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, day));
    }

    /**
     * Looks the field up on each call, so the fragment must be attached to an activity whose
     * layout has R.id.spinner1.
     */
    private EditText getDateField() {
        return (EditText) getActivity().findViewById(R.id.spinner1);
    }
}
