/*
 * Provides the screen for creating, copying or editing a match. onCreate fills the form from
 * Intent extras and from the DataHolder singleton, then wires up the player-count spinner, the
 * date and time pickers, the save button and the member-choice buttons. The Intent strings
 * copy_status, update_status and score_list_status are kept in fields and decide which lineups are
 * checked and sent, and which screens close afterwards. Saving validates the form on the UI
 * thread, then loadContactsSave reads the fields in onPreExecute, sends them through HttpHelper in
 * doInBackground, and finishes screens in onPostExecute. DataHolder also holds the lineups and
 * starter count that onResume re-reads.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MatchRegisterActivity extends Activity {
    /**
     * Labels for the player-count spinner; onCreate fills it with five entries, index 0 being
     * blank, and the same list turns a selected position back into a label.
     */
    private List<String> list_number = new ArrayList<String>();
    /**
     * Last position reported by the player-count spinner listener; the restore code in onCreate
     * uses a local variable of the same name instead.
     */
    private Integer starters_pos;
    /**
     * Read from the Intent in onCreate; "1" means the match is being copied, which switches
     * validation and sending to the temporary lineups, and "0" clears the lineups for a fresh
     * match.
     */
    private String copy_status = "";
    /**
     * Read from the Intent in onCreate; when it is "1", a successful save also closes the
     * score-list screens and reopens the match list.
     */
    private String score_list_status = "";
    private static final int INVALID = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All extras are read before super.onCreate; any of them can be null, and each later
        // branch checks for that.
        Intent myIntent = getIntent(); // gets the previously created intent

        final String game_name = myIntent.getStringExtra("game_name");
        final String cup_name = myIntent.getStringExtra("cup_name");
        final String game_date = myIntent.getStringExtra("game_start_datetime");
        final String place_name = myIntent.getStringExtra("place_name");
        final String game_opposition = myIntent.getStringExtra("game_opposition");
        final String opposition_team_abbr = myIntent.getStringExtra("opposition_team_abbr");

        final String starters = myIntent.getStringExtra("starters");
        final String ex = myIntent.getStringExtra("ex");
        final String pk = myIntent.getStringExtra("pk");
        copy_status = myIntent.getStringExtra("copy_status");
        // Not kept in a field; the save-button listener captures this final local to choose
        // between update and create.
        final String update_status = myIntent.getStringExtra("update_status");
        score_list_status = myIntent.getStringExtra("score_list_status");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchregister);

        // Title
        TextView tv_title = (TextView) findViewById(R.id.tv_match_title);
        // Starts with the new-registration title; the branches further down replace it with the
        // edit title when a game_name extra is present and no copy is requested.
        tv_title.setText("新規試合登録");
        EditText ed_game_name = (EditText) findViewById(R.id.game_name);
        ed_game_name.setText(game_name);

        EditText ed_cup_name = (EditText) findViewById(R.id.cup_name);
        ed_cup_name.setText(cup_name);

        // Explicit indices keep each label at a fixed position, which the starters-to-position
        // switch relies on, e.g. "8人制" sits at index 3.
        list_number.add(0, "");
        list_number.add(1, "5人制");
        list_number.add(2, "7人制");
        list_number.add(3, "8人制");
        list_number.add(4, "11人制");

        final Spinner spinner_numberofplayer = (Spinner) findViewById(R.id.spinner_numberofplayer);
        ArrayAdapter<String> adpt_number = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_number);
        adpt_number.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_numberofplayer.setAdapter(adpt_number);
        // Defaults to index 4, "11人制", before any stored starter count is restored further down.
        spinner_numberofplayer.setSelection(4);

        final Button btn_save = (Button) findViewById(R.id.save_btn);

        spinner_numberofplayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Maps the chosen label to its numeric prefix and stores it in DataHolder, so the
                // starter count is shared as soon as the user picks; the blank entry at index 0
                // and any unmatched label fall to the default of 11.
                Integer row = position;
                String val = list_number.get(row);
                starters_pos = position;
                Integer starters;
                switch (val) {
                    case "4人制":
                        starters = 4;
                        break;
                    case "5人制":
                        starters = 5;
                        break;
                    case "6人制":
                        starters = 6;
                        break;
                    case "7人制":
                        starters = 7;
                        break;
                    case "8人制":
                        starters = 8;
                        break;
                    case "9人制":
                        starters = 9;
                        break;
                    case "10人制":
                        starters = 10;
                        break;
                    case "11人制":
                        starters = 11;
                        break;
                    default:
                        starters = 11;
                }
                DataHolder holder = DataHolder.getInstance();
                holder.setStarters(starters);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // The extra must hold a date and a time separated by a space, because index 1 of the split
        // is read unconditionally; the two halves go into the date and time fields.
        if (game_date != null) {
            //Date
            String date_time[] = game_date.split(" ");
            String date = date_time[0];
            String time = date_time[1];

            EditText et_date = (EditText) findViewById(R.id.spinner1);
            et_date.setText(date);

            //Timer
            EditText ed_time = (EditText) findViewById(R.id.spinner2);
            ed_time.setText(time);
        }

        // Team id, name and abbreviation come from the shared DataHolder rather than from the
        // Intent, and team_id is captured for the member-choice button.
        DataHolder holder = DataHolder.getInstance();
        final int team_id = holder.getTeamId();
        String team_name = holder.getTeamName();
        String team_abbr = holder.getTeamAbbr();
        EditText ed_team_name = (EditText) findViewById(R.id.team_name);
        ed_team_name.setText(team_name);
        EditText ed_team_abbr = (EditText) findViewById(R.id.team_abbr);
        ed_team_abbr.setText(team_abbr);

        EditText ed_place_name = (EditText) findViewById(R.id.place_name);
        ed_place_name.setText(place_name);

        final EditText ed_game_opp = (EditText) findViewById(R.id.game_opposition);
        ed_game_opp.setText(game_opposition);

        EditText ed_game_abbr = (EditText) findViewById(R.id.opposition_team_abbr);
        ed_game_abbr.setText(opposition_team_abbr);

        SettingsToggle toogle_ex = (SettingsToggle) findViewById(R.id.toogle_btn_ex);
        SettingsToggle toogle_pk = (SettingsToggle) findViewById(R.id.toogle_btn_pk);
        //Check if update or copy or create new match
        if (game_name != null) {
            // A game_name extra marks an existing match. The ex and pk toggles are restored only
            // when both extras are present, with "0" meaning unchecked and any other value
            // checked.
            tv_title.setText("試合編集");
            if (ex != null && pk != null) {
                toogle_ex.setChecked((ex.equals("0")) ? false : true);
                toogle_pk.setChecked((pk.equals("0")) ? false : true);
            }

            if (copy_status != null) {
                //When copy. change Title to"新規試合登録"
                if (copy_status.equals("1")) {
                    // Copy mode keeps the copied fields but resets the date and time to now. The
                    // format yields a date part and an "HH:mm" part separated by one space, and
                    // these are split into the two fields.
                    tv_title.setText("新規試合登録");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    String Current_Date = dateFormat.format(Calendar.getInstance().getTime());
                    if (Current_Date != null) {
                        //Date
                        String currentdate_time[] = Current_Date.split(" ");
                        String date = currentdate_time[0];
                        String time = currentdate_time[1];

                        EditText et_date = (EditText) findViewById(R.id.spinner1);
                        et_date.setText(date);

                        //Timer
                        EditText ed_time = (EditText) findViewById(R.id.spinner2);
                        ed_time.setText(time);
                    }
                } else {
                    tv_title.setText("試合編集");
                }
            }
        } else {
            // New match. copy_status "0" clears both DataHolder lineup slots, false for the team's
            // own lineup and true for the one sent as opposition, and defaults both toggles to
            // checked.
            tv_title.setText("新規試合登録");
            //checked ex,pk if create new in case of copy status =0
            if (copy_status != null && copy_status.equals("0")) {
                holder.setLineups(null, false);
                holder.setLineups(null, true);
                toogle_ex.setChecked(true);
                toogle_pk.setChecked(true);
            }
            // When update_status is present, the copy_status "0" reset is applied again; when it
            // is absent, each toggle follows its own extra and defaults to checked if the extra is
            // missing.
            if (update_status != null) {
                //checked ex,pk if create new in case of copy status =0
                if (copy_status != null && copy_status.equals("0")) {
                    holder.setLineups(null, false);
                    holder.setLineups(null, true);
                    toogle_ex.setChecked(true);
                    toogle_pk.setChecked(true);
                }

            } else {
                if (ex != null) {
                    toogle_ex.setChecked((ex.equals("0")) ? false : true);
                } else {
                    toogle_ex.setChecked(true);
                }

                if (pk != null) {
                    toogle_pk.setChecked((pk.equals("0")) ? false : true);
                } else {
                    toogle_pk.setChecked(true);
                }
            }
        }

        final Spinner num_player = (Spinner) findViewById(R.id.spinner_numberofplayer);
        // Restores the spinner from the starters extra, which must parse as an integer. With the
        // five-entry list, the count maps to its label index, e.g. "8" gives position 3 ("8人制");
        // any other count falls back to position 4 ("11人制").
        if (starters != null) {
            Integer pos_num_player = Integer.valueOf(starters);
            Integer starters_pos = 0;
            if (list_number.size() == 8) {
                switch (pos_num_player) {
                    case 4:
                        starters_pos = 1;
                        break;
                    case 5:
                        starters_pos = 2;
                        break;
                    case 6:
                        starters_pos = 3;
                        break;
                    case 7:
                        starters_pos = 4;
                        break;
                    case 8:
                        starters_pos = 5;
                        break;
                    case 9:
                        starters_pos = 6;
                        break;
                    case 10:
                        starters_pos = 7;
                        break;
                    case 11:
                        starters_pos = 8;
                        break;
                    default:
                        starters_pos = 8;
                }
            } else if (list_number.size() == 5) {
                switch (pos_num_player) {
                    case 5:
                        starters_pos = 1;
                        break;

                    case 7:
                        starters_pos = 2;
                        break;

                    case 8:
                        starters_pos = 3;
                        break;

                    case 11:
                        starters_pos = 4;
                        break;

                    default:
                        starters_pos = 4;
                }
            }
            num_player.setSelection(starters_pos);
        }

        // Shows the not-enough-members notice whenever DataHolder has no own-team lineup yet;
        // onResume repeats this check after returning from the member-choice screens.
        JSONArray lineups = holder.getLineups(false);

        if (lineups == null) {
            TextView tv_member = (TextView) findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.VISIBLE);
        } else {
            TextView tv_member = (TextView) findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.GONE);
        }

        TextView tvmodoru = (TextView) findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back text only closes this screen; nothing is saved or cleared in
                // DataHolder.
                MatchRegisterActivity.this.finish();
            }
        });
        final EditText dateSpinner = (EditText) findViewById(R.id.spinner1);
        // For Touch settings
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the date picker fragment on finger lift, and returning true for every
                // touch keeps the EditText from handling the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MatchRegisterActivity.this.showDatePickerDialog(v);
                }
                return true;
            }
        };
        // For Key settings
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Lets keypad users open the same date picker with the centre key; other keys
                // return false so normal handling continues.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    MatchRegisterActivity.this.showDatePickerDialog(v);
                    return true;
                }
                return false;
            }
        };
        // Set the touch and key as listener
        dateSpinner.setOnTouchListener(Spinner_OnTouch);
        dateSpinner.setOnKeyListener(Spinner_OnKey);

        final EditText timeSpinner = (EditText) findViewById(R.id.spinner2);
        timeSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current hour and minute in 24-hour mode, and the result
                // is zero-padded, e.g. 9 and 5 become "09:05".
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(MatchRegisterActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        timeSpinner.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("時間選択");
                mTimePicker.show();
            }
        });

        // This builder is shared across clicks for the validation dialog; the offline branch
        // creates its own builder that shadows it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText tv_game_name = (EditText) findViewById(R.id.game_name);
                EditText tv_cup_name = (EditText) findViewById(R.id.cup_name);
                EditText tv_place_name = (EditText) findViewById(R.id.place_name);
                EditText ed_date = (EditText) findViewById(R.id.spinner1);
                EditText ed_time = (EditText) findViewById(R.id.spinner2);
                EditText ed_opp_game = (EditText) findViewById(R.id.game_opposition);
                EditText ed_opp_abbr = (EditText) findViewById(R.id.opposition_team_abbr);

                final String gamename = tv_game_name.getText().toString();
                String cupname = tv_cup_name.getText().toString();
                String placename = tv_place_name.getText().toString();
                String date = ed_date.getText().toString();
                String time = ed_time.getText().toString();
                String oppgame = ed_opp_game.getText().toString();
                String oppabbr = ed_opp_abbr.getText().toString();

                // Connectivity is checked before validation, so an offline device gets only the
                // offline dialog even if fields are empty.
                if (!isNetworkAvailable()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MatchRegisterActivity.this);
                    builder.setMessage("インターネット接続がオフラインのようです。")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    DataHolder holder = DataHolder.getInstance();
                    JSONArray lineups;
                    JSONArray lineups_temporary;
                    String error_msg = "";
                    // All seven text fields must be non-empty. Any failure sets the same message,
                    // so later checks can overwrite it without losing information.
                    if (TextUtils.isEmpty(gamename) || TextUtils.isEmpty(cupname) || TextUtils.isEmpty(placename) || TextUtils.isEmpty(date) || TextUtils.isEmpty(time) || TextUtils.isEmpty(oppgame) || TextUtils.isEmpty(oppabbr)) {
                        error_msg = "情報を正しく入力してください。\n";
                    }
                    // Copy mode requires the temporary own-team lineup and copy_status "0"
                    // requires the regular one. With no copy_status, no lineup check is made here.
                    if (copy_status != null) {
                        if (copy_status.equals("1")) {
                            lineups_temporary = holder.getLineupsTemporary(false);
                            if (lineups_temporary == null) {
                                error_msg = "情報を正しく入力してください。\n";
                            }
                        } else if (copy_status.equals("0")) {
                            lineups = holder.getLineups(false);
                            if (lineups == null) {
                                error_msg = "情報を正しく入力してください。\n";
                            }
                        }

                    }

                    if (!error_msg.isEmpty()) {
                        builder.setMessage(error_msg)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        if (copy_status != null) {
                            //do nothing
                        }
                        // update_status "1" sends an update, while another non-null value sends
                        // nothing. With no update_status, both the copy and create branches call
                        // the create request, and loadContactsSave picks the lineup inside. The
                        // button stays disabled until the request finishes.
                        if (update_status != null) {
                            if (update_status.equals("1")) {
                                //update
                                btn_save.setEnabled(false);
                                MatchRegisterActivity.this.loadContactsSave(true);
                            }
                        } else {
                            if ("1".equals(copy_status)) {
                                //copy
                                btn_save.setEnabled(false);
                                MatchRegisterActivity.this.loadContactsSave(false);
                            } else {
                                //create new
                                btn_save.setEnabled(false);
                                MatchRegisterActivity.this.loadContactsSave(false);
                            }
                        }

                        //match list refresh
                        SharedPreferences prefer = getSharedPreferences("match_list_refresh_flg", 0);
                        SharedPreferences.Editor editor = prefer.edit();
                        editor.putInt("refresh_flg", 1);
                        editor.commit();
                    }
                }
            }
        });

        Button btn_member_choice = (Button) findViewById(R.id.member_choice_myteam);
        btn_member_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // copy_status is forwarded only when it is "1", so the member-choice screen can
                // tell copy mode apart. team_id comes from DataHolder, not from the Intent.
                Intent intent = new Intent(getApplicationContext(), MemberChoiceActivity.class);
                if (copy_status != null) {
                    if (copy_status.equals("1")) {
                        //copy
                        intent.putExtra("copy_status", "1");
                    }
                }
                intent.putExtra("team_id", team_id);
                MatchRegisterActivity.this.startActivity(intent);
            }
        });

        Button btn_member_choice_opp = (Button) findViewById(R.id.member_choice_opposition);
        btn_member_choice_opp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OtherMemberChoiceActivity.class);
                // Passes whatever opponent name is currently typed, even if empty.
                intent.putExtra("team_name", ed_game_opp.getText().toString());
                MatchRegisterActivity.this.startActivity(intent);
            }
        });
    }

    public void showDatePickerDialog(View v) {
        // DatePickerFragment is expected to write the chosen date back into the date field; this
        // method only shows it under the tag "Date".
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "Date");
    }

    @SuppressLint("StaticFieldLeak")
    private void loadContactsSave(final boolean update) {
        final Button btn_save = (Button) findViewById(R.id.save_btn);
        new AsyncTask<Void, Void, Boolean>() {
            String game_name;
            String cup_name;
            String place_name;
            String game_date;
            String opposition_team_name;
            String opposition_team_abbr;
            String error_status = "";
            String opposition_team_id;
            Integer starters;
            Integer ex;
            Integer pk;

            @Override
            protected void onPreExecute() {
                // Views may only be read on the UI thread, so every form value is captured here
                // and stored in the task's fields for doInBackground.
                btn_save.setEnabled(false);
                super.onPreExecute();
                EditText tv_game_name = (EditText) findViewById(R.id.game_name);
                EditText tv_cup_name = (EditText) findViewById(R.id.cup_name);
                EditText tv_place_name = (EditText) findViewById(R.id.place_name);
                EditText ed_date = (EditText) findViewById(R.id.spinner1);
                EditText ed_time = (EditText) findViewById(R.id.spinner2);
                EditText ed_opp_game = (EditText) findViewById(R.id.game_opposition);
                EditText ed_opp_abbr = (EditText) findViewById(R.id.opposition_team_abbr);

                Checkable ex_pt = (Checkable) findViewById(R.id.toogle_btn_ex);
                Checkable pk_pt = (Checkable) findViewById(R.id.toogle_btn_pk);


                game_name = String.valueOf(tv_game_name.getText());
                cup_name = String.valueOf(tv_cup_name.getText());
                place_name = String.valueOf(tv_place_name.getText());

                String date = String.valueOf(ed_date.getText());
                String time = String.valueOf(ed_time.getText());
                Log.d("****Time****", String.valueOf(time));
                // All whitespace is removed from the time, e.g. "09 : 30" becomes "09:30", and it
                // is joined to the date with one space.
                String time_no_space = time.replaceAll("\\s+", "");
                game_date = date + " " + time_no_space;

                opposition_team_name = String.valueOf(ed_opp_game.getText());
                opposition_team_abbr = String.valueOf(ed_opp_abbr.getText());

                // The toggles are read through Checkable and sent as 1 or 0.
                ex = (ex_pt.isChecked()) ? 1 : 0;
                pk = (pk_pt.isChecked()) ? 1 : 0;

                Spinner num_player = (Spinner) findViewById(R.id.spinner_numberofplayer);
                // Recomputes the starter count from the spinner's current position, with the same
                // label mapping and default of 11 as the selection listener, and stores it back in
                // DataHolder.
                Integer pos_num_player = num_player.getSelectedItemPosition();
                String val = list_number.get(pos_num_player);
                switch (val) {
                    case "4人制":
                        starters = 4;
                        break;
                    case "5人制":
                        starters = 5;
                        break;
                    case "6人制":
                        starters = 6;
                        break;
                    case "7人制":
                        starters = 7;
                        break;
                    case "8人制":
                        starters = 8;
                        break;
                    case "9人制":
                        starters = 9;
                        break;
                    case "10人制":
                        starters = 10;
                        break;
                    case "11人制":
                        starters = 11;
                        break;
                    default:
                        starters = 11;
                }

                DataHolder holder = DataHolder.getInstance();
                holder.setStarters(starters);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                String jsonStr;
                DataHolder holder = DataHolder.getInstance();

                // Each lineup is passed through filter, so a missing or empty array becomes null
                // and entries without a numeric uniform number are dropped.
                List<Map<String, Object>> lineups = filter(holder.getLineups(false));

                List<Map<String, Object>> lineups_temporary = filter(holder.getLineupsTemporary(false));

                List<Map<String, Object>> opposition_lineups = filter(holder.getLineups(true));

                List<Map<String, Object>> opposition_lineups_temporary = filter(holder.getLineupsTemporary(true));

                Boolean result;

                Context context = getApplicationContext();
                // Making a request to url and getting response
                if (update) {
                    // On update, copy mode sends the temporary own and opposition lineups, and
                    // every other case sends the regular ones.
                    if (copy_status != null) {
                        if (copy_status.equals("1")) {
                            //Copy
                            jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name, place_name, game_date, opposition_team_name, opposition_team_abbr, starters, ex, pk, lineups_temporary, opposition_lineups_temporary);
                        } else {
                            jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name, place_name, game_date, opposition_team_name, opposition_team_abbr, starters, ex, pk, lineups, opposition_lineups);

                        }
                    } else {
                        jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name, place_name, game_date, opposition_team_name, opposition_team_abbr, starters, ex, pk, lineups, opposition_lineups);
                    }
                } else {
                    // On create, copy mode sends the temporary own-team lineup and every other
                    // case sends the regular one. No opposition lineup is passed on this path.
                    if ("1".equals(copy_status)) {
                        jsonStr = HttpHelper.getContactsMatchSave(context, game_name, cup_name, place_name, game_date, opposition_team_name, opposition_team_abbr, starters, ex, pk, lineups_temporary);
                    } else {
                        jsonStr = HttpHelper.getContactsMatchSave(context, game_name, cup_name, place_name, game_date, opposition_team_name, opposition_team_abbr, starters, ex, pk, lineups);
                    }
                }
                // Only a reply of exactly "40025" counts as failure here and is remembered for the
                // toast. Any other reply, including null, is treated as success.
                if ("40025".equals(jsonStr)) {
                    error_status = "40025";
                    result = false;
                } else if (jsonStr == null) {
                    result = true;
                } else {
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Re-enables the save button on both outcomes, so a failed save can be retried.
                btn_save.setEnabled(true);
                if (result) {
                    //When save. close activity
                    MatchRegisterActivity.this.finish();
                    // With score_list_status "1", any open ScoreListActivity and
                    // ScoreListCopyActivity instances are closed, then a MatchListActivity start
                    // is posted to the main looper. Without a score_list_status, an open
                    // MatchListCopyActivity is closed instead.
                    if (score_list_status != null) {
                        if (score_list_status.equals("1")) {
                            if (ScoreListActivity.getInstance() != null) {
                                ScoreListActivity.getInstance().finish();
                            }
                            if (ScoreListCopyActivity.getInstance() != null) {
                                ScoreListCopyActivity.getInstance().finish();
                            }
                            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MatchRegisterActivity.this, MatchListActivity.class);
                                    startActivity(intent);
                                    MatchRegisterActivity.this.finish();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    } else {
                        //close MatchListCopyActivity if it is open
                        if (MatchListCopyActivity.getInstance() != null) {
                            MatchListCopyActivity.getInstance().finish();
                        }
                        MatchRegisterActivity.this.finish();
                    }
                } else {
                    // The "40025" failure gets the not-enough-players message, and every other
                    // failure gets the check-your-connection message.
                    if (error_status == "40025") {
                        Toast.makeText(getApplicationContext(),
                                "出場人数が不足しています。試合ルールの出場人数以上の選手登録を行なってください。",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "情報取得に失敗しました。回線状態をご確認ください。",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Returns null, not an empty list, for a null or empty array. Otherwise it converts
            // the array with JsonHelper.toMapList and keeps only maps whose lineup_uniform_number
            // is a Number, e.g. an entry whose number is a string is skipped.
            private List<Map<String, Object>> filter(JSONArray org) {
                if (org == null || org.length() == 0) return null;
                List<Map<String, Object>> ret = new ArrayList<>();
                List<Map<String, Object>> in = JsonHelper.toMapList(org);
                for (Map<String, Object> i : in) {
                    Object temp = i.get("lineup_uniform_number");
                    if (!(temp instanceof Number)) continue;
                    ret.add(i);
                }
                return ret;
            }

        }.execute();

    }

    @Override
    protected void onResume() {
        // Runs after returning from the member-choice screens, so the notice reflects lineups
        // chosen there.
        super.onResume();
        DataHolder holder = DataHolder.getInstance();

        JSONArray lineups = holder.getLineups(false);
        if (lineups == null) {
            TextView tv_member = (TextView) findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.VISIBLE);
        } else {
            TextView tv_member = (TextView) findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.GONE);
        }

        // In copy mode the temporary own-team lineup decides the notice, overriding the
        // regular-lineup result set just above.
        if (copy_status != null) {
            if (copy_status.equals("1")) {
                JSONArray lineups_temporary = holder.getLineupsTemporary(false);
                if (lineups_temporary == null) {
                    TextView tv_member = (TextView) findViewById(R.id.notenough_member);
                    tv_member.setVisibility(View.VISIBLE);
                } else {
                    TextView tv_member = (TextView) findViewById(R.id.notenough_member);
                    tv_member.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reports true only when an active network exists and is connected. A null active network,
     * such as with no connection at all, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }
}
