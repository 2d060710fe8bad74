/*
 * Shows a game's reserve players so one can be picked as a substitute and passed on to
 * PositionDialogActivity. onCreate reads the game id from DataHolder and the grid slot, side and
 * optional outgoing-player extras from the launching intent, then starts a background fetch. When
 * the fetch succeeds, the list, its row highlighting and the OK and cancel buttons are wired up,
 * sharing the chosen row through object_pos, mSelectedItem and mselected. The position dialog and
 * loadContactsTabSave form a second path: it reads back numbers typed into the ViewHolder fields
 * and sends them to the server only when every number parses and none repeats.
 */
package com.briberel.score.soccerscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeamPlayerBackNumRegister extends Activity{

	public static final String TAG = TabOneActivity.class.getSimpleName();

	private Integer rowCount = 5; // 先行取得

	/**
	 * Row index last tapped; it only affects colouring once mselected has become true.
	 */
	public int mSelectedItem;
	public boolean mselected = false;

	String grid_index;
	String opposition;

	/**
	 * JSON of the tapped reserve player; null means nothing is chosen, and the OK button then
	 * shows an alert instead of moving on.
	 */
	private JSONObject object_pos;
	private JSONArray object_save;

	private ViewHolder vh = new ViewHolder();
	private String game_id;
	private String team_abbr;
	private boolean registered = true;

	private JSONArray lineups;

	Intent my_intent;

	String out_lineup_id;
	String out_lineup_position;

	@SuppressLint("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sublist);

		//先行取得のアップデートとDB呼び出し初期設定
		DataHolder holder = DataHolder.getInstance();
		game_id = holder.getGameId();
		lineups = holder.getLineups(false);

		my_intent = getIntent();
		// grid_index must be present and numeric, because it is passed through Integer.parseInt
		// when the fetch is started, and it is forwarded unchanged to the next screen.
		grid_index = my_intent.getStringExtra("grid_index");
		opposition = my_intent.getStringExtra("opposition");

		// These two extras are copied only when present, so the fields stay null otherwise and the
		// OK handler leaves them out of the next intent.
		if(my_intent.hasExtra("out_lineup_id")){
			out_lineup_id =my_intent.getStringExtra("out_lineup_id");
		}
		if(my_intent.hasExtra("out_lineup_position")){
			out_lineup_position =my_intent.getStringExtra("out_lineup_position");
		}

		//仮登録されているメンバーデータの取得
		loadSubstituteMember(Integer.parseInt(grid_index));

	}

	private void setMember(int index, JSONObject object) {

		TextView member = vh.memberList.get(index);
		Log.d("!!!!!!MemberId",String.valueOf(member.getId()));

		object.optInt("lineup_id");
		String family_name = object.optString("lineup_last_name");
		String first_name = object.optString("lineup_first_name");

		member.setText(family_name+first_name);

	}

	/**
	 * Fills the back number field at index and stores the lineup id as its tag, which
	 * loadContactsTabSave later reads back as the player sent in.
	 */
	private void setBackNum(int index, JSONObject object) {
		EditText backNum = vh.backNumList.get(index);

		int lineup_id = object.optInt("lineup_id");
		String lineup_uniforum_number = object.optString("lineup_uniform_number");

		backNum.setText(lineup_uniforum_number);

		backNum.setTag(lineup_id);

	}

	@SuppressLint("StaticFieldLeak")
	private void loadSubstituteMember(int index){
		// Fetches reserve_lineups off the main thread; all view work waits for onPostExecute, and
		// nothing is wired up when the request fails.
		new AsyncTask<Void, Void, Boolean>(){
			private JSONArray subMembers;
			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean ret;

				Integer number = 0;

				Context applicationContext = getApplicationContext();
				String response = HttpHelper.getScoreMember(
						applicationContext, number, game_id
				);

				if(response == null){
					ret = false;
				}else{
					try {
						JSONObject json = new JSONObject(response);
						subMembers = json.getJSONArray("reserve_lineups");

						Log.d(TAG, "lineups=" + subMembers.toString());
						// Adds a display name to each reserve by joining last and first name with
						// no space, so a player with last name A and first name B shows as AB.
						for(int i=0; i<subMembers.length(); i++){
							JSONObject subMember = subMembers.optJSONObject(i);

							String family_name = subMember.optString("lineup_last_name");
							String first_name = subMember.optString("lineup_first_name");
							subMember.put("lineup_name", family_name + first_name);

							// optInt gives -1 when the number is missing or not numeric, and such
							// an entry loses the key, so only players with a usable number carry a
							// value for that list column.
							int lineup_uniform_number = subMember.optInt("lineup_uniform_number",-1);
							if(lineup_uniform_number == -1){
								subMember.remove("lineup_uniform_number");
							}
						}
						ret = true;
					} catch (JSONException e) {
						e.printStackTrace();
						ret = false;
					}
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					int resource = R.layout.dialog_sublist_item;
					String[] from = new String[]{"lineup_name" , "lineup_uniform_number"};
					ListView lv = (ListView)findViewById(R.id.list);

					//listviewのセル（行）を選択できるようにする
					lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					final SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
							JsonHelper.toMapList(subMembers),
							resource,from,new int[]{R.id.lineup_name,R.id.lineup_uniform_number}
					){

						@Override
						public View getView(int position, View convertView,
											ViewGroup parent) {
							// Colours are set only after the first tap; from then on each row is
							// explicitly set grey or white, so a recycled row view cannot keep the
							// grey of a row that was selected earlier.
							View view = super.getView(position, convertView, parent);
							//ステップ２：カスタムリストの背景色を変更
							if(mselected==true){

								//リストがクリックされたら
								if(position == mSelectedItem){
									//クリックされた行が選択されていたら色を変える
									view.setBackgroundColor(Color.parseColor("#D3D3D3"));
								}else{
									//クリックされた行が選択された以外は色をもとに戻す
									view.setBackgroundColor(Color.parseColor("#FFFFFF"));
								}
							}

							return view;
						}
					};
					lv.setAdapter(adapter);	//リストビューにアダプターをセット

					lv.setOnItemClickListener(

							new ListView.OnItemClickListener(){

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									// Looks up subMembers by the tapped position, the same array
									// the adapter's rows were built from.
									object_pos = subMembers.optJSONObject(position);

									mSelectedItem = position;
									mselected = true;
									//選択行の背景色を反映させるためにリストを再描画
									adapter.notifyDataSetChanged();

								}
					});

					//配置ボタンを押した時
					Button ok = (Button)findViewById(R.id.modal_ok);
					ok.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {

							// Passes the chosen player as a JSON string along with the slot and
							// side, then finishes, so going back from the next screen does not
							// return to this list.
							if(object_pos!=null) {
								Intent intent = new Intent(getApplicationContext(),PositionDialogActivity.class);
								Log.d("!!!!!SubMem",String.valueOf(object_pos));
								intent.putExtra("member",object_pos.toString());
								intent.putExtra("grid_index", grid_index);
								intent.putExtra("opposition",opposition);
								if(out_lineup_id!=null){
									intent.putExtra("out_lineup_id",out_lineup_id);
								}
								if(out_lineup_position!=null){
									intent.putExtra("out_lineup_position",out_lineup_position);
								}
								startActivity(intent);
								finish();

								object_pos = null;
							} else {
								DialogHelper.alert(MyTeamPlayerBackNumRegister.this,
										R.string.msg_no_member
								).show();
							}
						}
					});

					//キャンセルボタンを押した時
					Button cancel = (Button)findViewById(R.id.modal_close);
					cancel.setOnClickListener(new View.OnClickListener(){


						@Override
						public void onClick(View v) {
							// Clears the choice before closing, so a stale selection is not left
							// behind.
							object_pos = null;
							finish();
						}
                    });

				}

				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Each of the four position views writes a code into the shared posinput field, and a later
	 * tap overwrites an earlier one; OK starts the save and closes both the dialog and this
	 * activity without waiting for the server.
	 */
	private void openPositionDialog(final int index, final JSONArray object){


		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_position_demo);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		dialog.show();

		final View pos1 = dialog.findViewById(R.id.pos1);
		pos1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText posinput = dialog.findViewById(R.id.posinput);
				posinput.setText("DF");

			}
		});

		final View pos2 = dialog.findViewById(R.id.pos2);
		pos2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText posinput = dialog.findViewById(R.id.posinput);
				posinput.setText("FW");

			}
		});

		final View pos3 = dialog.findViewById(R.id.pos3);
		pos3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText posinput = dialog.findViewById(R.id.posinput);
				posinput.setText("MF");

			}
		});

		final View pos4 = dialog.findViewById(R.id.pos4);
		pos4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText posinput = dialog.findViewById(R.id.posinput);
				posinput.setText("GK");
			}
		});


		View cancel = dialog.findViewById(R.id.modal_close);
		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});



		View ok = dialog.findViewById(R.id.modal_ok);
		ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				loadContactsTabSave(object,index);
				finish();
				dialog.dismiss();
			}
		});
	}

	@SuppressLint("StaticFieldLeak")
	private void loadContactsTabSave(final JSONArray object_save, final int index){
		// Reads the field values in onPreExecute, on the main thread where views may be touched,
		// and does only the network call in doInBackground.
		new AsyncTask<Void, Void, Boolean>(){

			private List<Map<String,Object>> lineups = new ArrayList<>();
			private Map<Integer, Object> numbers = new HashMap<>();


			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				for(int i = 0; i<vh.backNumList.size(); i++){
					EditText inNum = vh.backNumList.get(i);
					String num = inNum.getText().toString();

					// The tag is the lineup id stored by setBackNum; String.valueOf turns a
					// missing tag into the text null.
					String in_lineup_id = String.valueOf(inNum.getTag());

					Map<String, Object> map = new HashMap<>();
					// Positions are 1-based, following field order, and object_save entry i
					// supplies the player going out at that position when it exists.
					map.put("position",i+1);
					JSONObject out = object_save.optJSONObject(i);
					if(out != null){
						map.put("out_lineup_id",out.optInt("lineup_id"));
					}
					if(registered){

						map.put("in_lineup_id",in_lineup_id);

					}else{
						map.put("in_lineup_uniform_number",num);
					}
					// Keys by the parsed back number, so an empty or non-numeric field becomes -1
					// and two fields holding the same number share one key.
					numbers.put(parseInt(num, -1), in_lineup_id);
					lineups.add(map);
				}
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean ret;
				// Example: fields 10, 10 and 7 give keys {10, 7}, size 2 against 3 rows, so
				// nothing is sent; a cancelled AsyncTask then calls onCancelled instead of
				// onPostExecute, so neither the toast nor finish runs.
				if(numbers.containsKey(-1)||numbers.keySet().size()!=lineups.size()){
					//背番号が未入力または重複している場合は送信しない
					cancel(true);
					ret = false;
				}else{
					Integer disp = 0;
					Context applicationContext = getApplicationContext();
					String response = HttpHelper.putScoreMember(
							applicationContext, disp,
							game_id,
							lineups);

					// Success requires a non-null response that parses as a JSON object; its
					// contents are only logged.
					if(response != null){
						try {
							JSONObject json = new JSONObject(response);
							Log.d("Response JSONTAP!!",String.valueOf(json));
						} catch (JSONException e) {
							Log.e(TAG, "Couldn't get json from server.");
							e.printStackTrace();
							ret = false;
							return ret;
						}
						ret = true;
					}
					else{
						ret = false;
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result == true){
					finish();
				}else{
					//今は通信状態が悪く、一度背番号を入力させた情報をDBに渡せない時のUI
					//なのでその場合はアラート出す。「回線状態を確認ください」など
					Toast.makeText(getApplicationContext(),
							"情報取得に失敗しました。回線状態をご確認ください。",
							Toast.LENGTH_LONG).show();
				}
			}


			// Any parse failure, including null or blank text, yields defVal instead of throwing.
			private int parseInt(String num, int defVal){
				int ret;
				try {
					ret = Integer.parseInt(num);
				} catch (Exception e) {
					ret = defVal;
				}
				return ret;
			}

		}.execute();
	}


	private class ViewHolder{
		@SuppressWarnings("unchecked")
		private List<TextView> memberList = new ArrayList();
		@SuppressWarnings("unchecked")
		private List<EditText> backNumList = new ArrayList();
		@SuppressWarnings("unchecked")
		private List<TextView> subStitueList = new ArrayList();//mapのほういいのか
	}
}
