/*
 * Shows a form for entering one player: names in two scripts, a uniform number, a school level and
 * year, and a gender. The player is handed back to the calling activity as result extras. Two
 * spinners are chained, so picking a school level rebuilds the year list. When the add button is
 * pressed, the level and year positions are turned into one grade code, the number is checked, and
 * the values are packed into an Intent for setResult before the activity finishes. The caller can
 * pre-fill the number and switch on placeholder filling through Intent extras.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Collects the input, and its only output is the result Intent built in the add button handler;
 * nothing is saved here.
 */
public class MemberAddActivity extends Activity {
    /**
     * Key of an optional int extra that pre-fills the uniform number field; it is read with -1 as
     * the "absent" default.
     */
    public static final String EXTRA_NUMBER = "number";
    /**
     * Key of a boolean extra, false by default; when true, empty name fields are replaced with "-"
     * before returning.
     */
    public static final String EXTRA_ENABLE_VALIDATION = "enable_validation";
    /**
     * Wires every view listener once; all later behaviour runs inside the spinner and button
     * callbacks set up here.
     */
    @Override protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_memberadd );
        TextView tv_modoru = (TextView)findViewById( R.id.tv_modoru );
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller gets the default cancelled
                // result and no player data.
                finish();
            }
        });


        final Spinner spinner_yeartype = (Spinner)findViewById(R.id.spinner_yeartype);
        final Spinner spinner_year = (Spinner)findViewById(R.id.spinner_year);
        final Spinner spinner_gender = (Spinner)findViewById(R.id.spinner_gender);

        // Shared by the level listener, which clears and refills it on each selection, so it must
        // stay final and outlive onCreate.
        final ArrayList<String> list_year = new ArrayList<>();
        ArrayList<String> list = new ArrayList<String>();

        // The blank first entry makes position 0 mean "no level chosen", which the add handler
        // maps to grade 0.
        list.add("");
        list.add("小");
        list.add("中");
        list.add("高");
        list.add("大");
        list.add("その他");

        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , list);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_yeartype.setAdapter(adp);
        spinner_yeartype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions 1 to 4 get year lists of 6, 3, 3 and 4 entries; these sizes must
                    // match the switch cases in the add handler, or a valid year would map to -1.
                    if(spinner_yeartype.getSelectedItemPosition() == 1){
                        list_year.clear();
                        list_year.add("1");
                        list_year.add("2");
                        list_year.add("3");
                        list_year.add("4");
                        list_year.add("5");
                        list_year.add("6");
                    } else if(spinner_yeartype.getSelectedItemPosition() == 2){
                        list_year.clear();
                        list_year.add("1");
                        list_year.add("2");
                        list_year.add("3");
                    } else if(spinner_yeartype.getSelectedItemPosition() == 3){
                        list_year.clear();
                        list_year.add("1");
                        list_year.add("2");
                        list_year.add("3");
                    } else if(spinner_yeartype.getSelectedItemPosition() == 4){
                        list_year.clear();
                        list_year.add("1");
                        list_year.add("2");
                        list_year.add("3");
                        list_year.add("4");
                    } else {
                        // Reached for the blank entry (position 0) and the last entry (position
                        // 5); the single "-" item keeps the year spinner non-empty.
                        list_year.clear();
                        list_year.add("-");
                    }
                    // A new adapter is built over the same refilled list on every level change, so
                    // the year selection starts again from the first item.
                    final ArrayAdapter<String> adp_spinner_year = new ArrayAdapter<String>(MemberAddActivity.this, android.R.layout.simple_spinner_dropdown_item , list_year);
                    spinner_year.setAdapter(adp_spinner_year);
                    spinner_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ArrayList<String> list_gender = new ArrayList<>();
        // As with the level list, a blank first entry makes gender position 0 mean "not chosen";
        // the position itself is what gets returned.
        list_gender.add("");
        list_gender.add("男性");
        list_gender.add("女性");
        final ArrayAdapter<String> adpt_gender = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list_gender);
        adpt_gender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
        spinner_gender.setAdapter(adpt_gender);


        final EditText back_num = ( EditText)findViewById( R.id.back_num );
        // -1 stands for "no number supplied", the same sentinel the add handler uses for an empty
        // number field.
        int number = getIntent().getIntExtra( EXTRA_NUMBER, -1 );

        getIntent().getStringExtra( "copy_status" );



        TextView tv = ( TextView ) findViewById( R.id.team_name );
        tv.setText("仮登録");

        // Only a supplied number is written into the field; otherwise the field keeps its layout
        // default.
        if ( number != -1 ) {
            back_num.setText( Integer.toString( number ) );
        }
        Button btn_add = (Button)findViewById(R.id.member_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            JSONArray lineups ;
            @Override

            public void onClick(View v) {

                // Fields are read when the button is clicked, not cached, so the values are
                // whatever is in them at that moment.
                EditText ed_lastname_nihon = ( EditText ) findViewById( R.id.lastname_nihon );
                String lastname_nihon = String.valueOf( ed_lastname_nihon.getText());

                EditText ed_fastname_nihon = ( EditText ) findViewById( R.id.fastname_nihon );
                String fastname_nihon = String.valueOf( ed_fastname_nihon.getText());

                EditText ed_lastname = ( EditText ) findViewById( R.id.lastname );
                String lastname = String.valueOf( ed_lastname.getText());

                EditText ed_fastname = ( EditText ) findViewById( R.id.fastname );
                String fastname = String.valueOf( ed_fastname.getText());

                EditText back_num = ( EditText ) findViewById( R.id.back_num );
                String back_number = String.valueOf( back_num.getText());

                // Built from the raw entries, before any "-" substitution, so lineup_name can be
                // empty even when the placeholder names are filled in.
                String name = lastname_nihon + fastname_nihon;

                Log.d("###LastName",String.valueOf(lastname_nihon) );
                Log.d("###FastName",String.valueOf(fastname_nihon) );
                Log.d("###LastName",String.valueOf(lastname) );
                Log.d("###FastName",String.valueOf(fastname) );
                Log.d("###BackNum",String.valueOf(back_number) );
                Log.d("###YearType",String.valueOf( spinner_yeartype.getSelectedItemPosition()) );
                Log.d("###Year",String.valueOf( spinner_year.getSelectedItemPosition()));
                Log.d("###Gender",String.valueOf(spinner_gender.getSelectedItemPosition()) );

                // Both positions are read at click time; the year position refers to whichever
                // list the current level produced.
                Integer pos_yearType = new Integer(spinner_yeartype.getSelectedItemPosition());
                Integer pos_year = new Integer(spinner_year.getSelectedItemPosition());
                Integer year;
                // Grade code is an offset plus the year position: level 1 gives 7+p, 2 gives 13+p,
                // 3 gives 16+p, 4 gives 19+p. For example, level 2 with year position 1 gives 14.
                // Level 0 gives 0, and any position with no case gives -1.
                if (pos_yearType == 0) {
                    year = 0;
                } else if (pos_yearType == 1) {
                    // Six cases cover the six-entry list for level 1, so codes 7 to 12 are
                    // possible here.
                    switch (pos_year) {
                        case 0:
                            year = 7;
                            break;
                        case 1:
                            year = 8;
                            break;
                        case 2:
                            year = 9;
                            break;
                        case 3:
                            year = 10;
                            break;
                        case 4:
                            year = 11;
                            break;
                        case 5:
                            year = 12;
                            break;
                        default:
                            year = -1;
                            break;
                    }
                } else if (pos_yearType == 2) {
                    switch (pos_year) {
                        case 0:
                            year = 13;
                            break;
                        case 1:
                            year = 14;
                            break;
                        case 2:
                            year = 15;
                            break;
                        default:
                            year = -1;
                            break;
                    }
                } else if (pos_yearType == 3) {
                    switch (pos_year) {
                        case 0:
                            year = 16;
                            break;
                        case 1:
                            year = 17;
                            break;
                        case 2:
                            year = 18;
                            break;
                        default:
                            year = -1;
                            break;
                    }
                } else if (pos_yearType == 4) {
                    // Four cases match the four-entry year list built for level 4, giving codes 19
                    // to 22.
                    switch (pos_year) {
                        case 0:
                            year = 19;
                            break;
                        case 1:
                            year = 20;
                            break;
                        case 2:
                            year = 21;
                            break;
                        case 3:
                            year = 22;
                            break;
                        default:
                            year = -1;
                            break;
                    }
                } else {
                    // Level position 5, the last entry, lands here, so it always returns grade -1
                    // whatever year is shown.
                    year = -1;
                }

                // Stored as the raw spinner position: 0 for blank, 1 or 2 for the two listed
                // genders.
                Integer gender = new Integer(spinner_gender.getSelectedItemPosition());

                int number;
                // An empty field becomes the -1 sentinel. A typed "-1" parses to the same value
                // and is rejected in the same way below.
                if ( back_number.isEmpty() ) {
                    number = -1;
                } else {
                    number = Integer.parseInt( back_number );
                }
                //入力チェック
                if ( getIntent().getBooleanExtra( EXTRA_ENABLE_VALIDATION, false ) ) {
                    //入力チェック
                    if ( number == -1 ) {
                        // A missing number stops the handler with an error dialog and leaves the
                        // activity open, so the user can correct the field.
                        DialogHelper.alert( MemberAddActivity.this, R.string.msg_input_error ).show();
                        return;
                    }
                    // Only in validation mode, each empty name field is replaced by "-", so every
                    // name extra returned is non-empty.
                    if ( TextUtils.isEmpty( fastname_nihon ) ){
                        fastname_nihon = "-";
                    }
                    if ( TextUtils.isEmpty( lastname_nihon ) ){
                        lastname_nihon = "-";
                    }
                    if ( TextUtils.isEmpty( fastname ) ){
                        fastname = "-";
                    }
                    if ( TextUtils.isEmpty( lastname ) ){
                        lastname = "-";
                    }
                }else {
                    // Without validation, the uniform number is the only required input; empty
                    // names pass through as empty strings.
                    if ( number == -1 ) {
                        DialogHelper.alert( MemberAddActivity.this, R.string.msg_input_error ).show();
                        return;
                    }

                }

                // Extra keys here are the contract with the caller, which reads them back from the
                // result Intent; renaming any of them breaks that reader.
                Intent data = new Intent();
                data.putExtra( "lineup_first_name", fastname_nihon );
                data.putExtra( "lineup_last_name", lastname_nihon );
                data.putExtra( "lineup_first_name_alphabet", fastname );
                data.putExtra( "lineup_last_name_alphabet", lastname );
                data.putExtra( "lineup_gender", gender );
                // Carries the grade code computed above: 0, -1, or a value from 7 to 22.
                data.putExtra( "lineup_grade", year );
                data.putExtra( "lineup_uniform_number", number );
                // Set to the constant 1 on every add, whatever the form contains.
                data.putExtra( "lineup_player", 1 );
                data.putExtra( "lineup_name", name );
                // The result must be set before finish() so the caller receives RESULT_OK together
                // with these extras.
                setResult( RESULT_OK, data );

                finish();
            }
        });
    }
}
