/*
 * Keypad screen for placing an opposing player by back number. onCreate takes the game id from
 * DataHolder and the grid slot, opposition value and optional outgoing lineup data from the
 * intent, then starts a background fetch of the back numbers already in the lineup. OK rejects an
 * empty or already used number; otherwise it passes the number and the intent values on to
 * PositionDialogActivity and closes this screen.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** スコア入力画面から相手チームの選手を背番号で配置する (自チームは MyTeamPlayerBackNumRegister) */

public class OppTeamPlayerBackNumRegister extends Activity {

	/**
	 * Index i holds the button for digit i; the loop in onCreate relies on this order to give each
	 * key its digit.
	 */
	private static final int[] NUM_KEYS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
			R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};

	/**
	 * Values from the launching intent, kept so that register() can forward them.
	 */
	private String game_id;
	private String grid_index;
	private String opposition;
	private String out_lineup_id;
	private String out_lineup_position;

	// 出場中の相手選手の背番号
	private List<String> numbers = new ArrayList<>();

	private EditText edinput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_demo);

		game_id = DataHolder.getInstance().getGameId();

		Intent my_intent = getIntent();
		grid_index = my_intent.getStringExtra("grid_index");
		opposition = my_intent.getStringExtra("opposition");
		out_lineup_id = my_intent.getStringExtra("out_lineup_id");
		out_lineup_position = my_intent.getStringExtra("out_lineup_position");

		edinput = (EditText) findViewById(R.id.numinput);

		//数字ボタン(3桁まで)
		for (int i = 0; i < NUM_KEYS.length; i++) {
			final String digit = String.valueOf(i);
			findViewById(NUM_KEYS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Appends only while the field has two characters or fewer, so the number is
					// at most three digits.
					if (edinput.getText().length() <= 2) {
						edinput.setText(edinput.getText() + digit);
					}
				}
			});
		}
		findViewById(R.id.modal_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edinput.setText("");
			}
		});
		findViewById(R.id.modal_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.modal_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});

		loadLineupNumbers();
	}

	//背番号を確認してポジション選択へ
	private void register() {
		String uniform_num = String.valueOf(edinput.getText());
		if (TextUtils.isEmpty(uniform_num)) {
			DialogHelper.alert(this, R.string.msg_no_back_number).show();
			return;
		}
		// Integer.valueOf drops leading zeros, so a typed 07 matches a stored 7, and with three
		// digits at most it cannot overflow. The number forwarded below is still the typed text.
		// If the fetch has not finished yet, the list is empty and every number passes.
		if (numbers.contains(String.valueOf(Integer.valueOf(uniform_num)))) {
			DialogHelper.alert(this, R.string.msg_back_number_identical).show();
			edinput.setText("");
			return;
		}
		Intent intent = new Intent(getApplicationContext(), PositionDialogActivity.class);
		intent.putExtra("uniform_num", uniform_num);
		intent.putExtra("grid_index", grid_index);
		intent.putExtra("opposition", opposition);
		if (out_lineup_id != null) {
			intent.putExtra("out_lineup_id", out_lineup_id);
		}
		if (out_lineup_position != null) {
			intent.putExtra("out_lineup_position", out_lineup_position);
		}
		startActivity(intent);
		// Finishing here keeps the keypad off the back stack once the position dialog opens.
		finish();
	}

	//出場中の相手選手の背番号を取得
	@SuppressLint("StaticFieldLeak")
	private void loadLineupNumbers() {
		// The fetch runs off the UI thread; register() can be tapped before it ends.
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> result = new ArrayList<>();
				Context context = getApplicationContext();
				String response = HttpHelper.getScoreMember(context, 1, game_id);
				// A null response leaves the list empty, and a JSON error keeps only the numbers
				// read before it, so the duplicate check in register() covers fewer players.
				if (response != null) {
					try {
						JSONArray lineups = new JSONObject(response).getJSONArray("lineups");
						for (int i = 0; i < lineups.length(); i++) {
							result.add(lineups.getJSONObject(i).optString("lineup_uniform_number"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<String> result) {
				// onPostExecute runs on the UI thread, so swapping in the new list does not race
				// with register().
				numbers = result;
			}
		}.execute();
	}
}
