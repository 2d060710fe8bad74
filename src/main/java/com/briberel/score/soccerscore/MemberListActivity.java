/*
 * Shows one team's lineup from DataHolder as a list and also holds a nested checkable-list adapter
 * that deletes checked games. onCreate picks either the own team or the opposition from the
 * intent, marks lineup entries that have no team_member_id, keeps only players with a uniform
 * number, and binds grade, gender, name and number into rows. MemberListAdapter turns the numeric
 * grade and gender codes into display labels. The nested MyAdapter keeps per-row check state in
 * static lists, and deleteCheckItems pairs that state by index with the games in DataHolder's
 * match list before sending the deletion from a background task.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListActivity extends Activity {

	private static final String TAG = MemberListActivity.class.getSimpleName();

	/**
	 * Intent extras read in onCreate: a boolean that selects the opposition lineup (false when
	 * absent) and the team name shown when that flag is set.
	 */
	public static final String EXTRA_OPPOSITION = "opposition";
	public static final String EXTRA_OPPOSITION_TEAM_NAME = "opposition_team_name";

	/**
	 * Rows backing the adapter, filled once in onCreate; they stay empty when the lineup array is
	 * null or has no entries.
	 */
	private List<Map<String, Object>> mData;
	private MemberListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_member_list);

		DataHolder holder = DataHolder.getInstance();
		String team_name = holder.getTeamName();

		// With the flag set, the header shows the name from the intent extra instead of
		// DataHolder's, and it is null if that extra is missing.
		boolean opposition = getIntent().getBooleanExtra(EXTRA_OPPOSITION, false);
		if (opposition) {
			team_name = getIntent().getStringExtra(EXTRA_OPPOSITION_TEAM_NAME);
		}

		TextView tvmodoru = (TextView)findViewById(R.id.tv_modoru);
		tvmodoru.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		TextView tv_teamname = (TextView)findViewById(R.id.teamname);
		tv_teamname.setText(team_name);

		mData = new ArrayList<Map<String, Object>>();
		// The same flag chooses which lineup DataHolder returns, so the header name and the rows
		// come from the same team.
		JSONArray array = holder.getLineups(opposition);
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jobj_data = array.getJSONObject(i);
					// Entries without team_member_id get a display name of "★" plus last and first
					// name, and a copy_status of "1". A missing name field throws JSONException,
					// which only skips that entry's marking.
					if (!jobj_data.has("team_member_id")) {
						jobj_data.put("lineup_name", "★" + jobj_data.getString("lineup_last_name") + jobj_data.getString("lineup_first_name"));
						jobj_data.put("copy_status", "1");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// This runs after the marking loop so the maps built by filter already carry the added
			// lineup_name and copy_status values.
			mData.addAll(filter(array));
		}
		int resource = R.layout.member_list_item;
		String[] from = { "lineup_grade", "lineup_gender", "lineup_name", "lineup_uniform_number" };
		int[] to = { R.id.year, R.id.gender, R.id.name, R.id.backno };
		mAdapter = new MemberListAdapter(this, mData, resource, from, to);
		// Only a SettingsToggle with id check is bound here, and it is checked unless the value
		// equals Integer 0. Returning false for every other view leaves it to SimpleAdapter's
		// default binding, which reaches setViewText below for TextViews.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean ret = true;
				if (view.getId() == R.id.check && view instanceof SettingsToggle) {
					((SettingsToggle) view).setChecked(!data.equals(0));
				} else {
					ret = false;
				}
				return ret;
			}
		});

		ListView listView = (ListView)findViewById(R.id.member_list);
		listView.setAdapter(mAdapter);
	}

	/**
	 * Converts the array to maps and keeps entries whose lineup_player equals Integer 1 and whose
	 * lineup_uniform_number is a Number. A Long 1, a String "1" or a missing number drops the row.
	 */
	private List<Map<String, Object>> filter(JSONArray array) {
		List<Map<String, Object>> from = JsonHelper.toMapList(array);
		List<Map<String, Object>> to = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : from) {
			Object player = map.get("lineup_player");
			Object number = map.get("lineup_uniform_number");
			if (player != null && player.equals(1) && number instanceof Number) {
				to.add(map);
			}
		}
		return to;
	}

	/**
	 * Rewrites the grade and gender cells before display; every other TextView gets its text
	 * unchanged.
	 */
	private class MemberListAdapter extends FilterableAdapter {

		public MemberListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void setViewText(TextView v, String text) {
			switch (v.getId()) {
				case R.id.year:
					// Codes 7 to 22 map to school-year labels in order, for example 10 gives "小４"
					// and 13 gives "中１". A value of -1 gives "その他", and any other value, including
					// text that fails to parse and so becomes 0, shows empty.
					switch (parseInt(text, 0)) {
						case 7:  text = "小１"; break;
						case 8:  text = "小２"; break;
						case 9:  text = "小３"; break;
						case 10: text = "小４"; break;
						case 11: text = "小５"; break;
						case 12: text = "小６"; break;
						case 13: text = "中１"; break;
						case 14: text = "中２"; break;
						case 15: text = "中３"; break;
						case 16: text = "高１"; break;
						case 17: text = "高２"; break;
						case 18: text = "高３"; break;
						case 19: text = "大１"; break;
						case 20: text = "大２"; break;
						case 21: text = "大３"; break;
						case 22: text = "大４"; break;
						case -1: text = "その他"; break;
						default: text = ""; break;
					}
					break;
				case R.id.gender:
					// Codes 1, 2 and 3 map to the three labels, and any other value or unparsable
					// text shows empty.
					switch (parseInt(text, 0)) {
						case 1: text = "男性"; break;
						case 2: text = "女性"; break;
						case 3: text = "その他"; break;
						default: text = ""; break;
					}
					break;
			}
			super.setViewText(v, text);
		}

		/**
		 * Returns defaultValue on any exception, which covers null, empty and non-numeric text.
		 */
		private int parseInt(String text, int defaultValue) {
			try {
				defaultValue = Integer.parseInt(text);
			} catch (Exception ignored) {
			}
			return defaultValue;
		}
	}

	/**
	 * Row check state is kept per adapter position in static lists, so it outlives the adapter
	 * instance. These statics are separate from those of the top-level MyAdapter class with the
	 * same name.
	 */
	public static class MyAdapter extends FilterableAdapter
	{
		private static Context context;
		public static ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();// マッチリストがチェックされたか保持
		/**
		 * Holds 0 for each row at construction and takes the row's own index when that row is
		 * checked; unchecking does not change it.
		 */
		public static ArrayList<Integer> positionChecked = new ArrayList<Integer>();

		private final Integer position = 0;

		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
			// Kept static so deleteCheckItems and the background task can use it; it is the
			// context of the most recently constructed adapter.
			MyAdapter.context = context;

			// Appends one false per row to whatever the static lists already hold.
			for (int i = 0; i < getCount(); i++)
			{
				itemChecked.add(i, false); // initializes all items value with false
			}

			for (int j = 0; j < getCount(); j++)
			{
				positionChecked.add(j, position);

			}
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// インデックスでViewの初期化やデータの設定をしていきます。

			View view = super.getView(position, convertView, parent);
			View cBox = view.findViewById(R.id.check);

			// The listener captures this row's position and stores the box's state at the moment
			// the click is handled.
			cBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					Checkable cb = (Checkable) v.findViewById(R.id.check);

					if (cb.isChecked())
					{
						itemChecked.set(position, true); //checks the items that are checked
						positionChecked.set(position, position); // saves the checked items position by storing it in a position (index) in the arrayList

					} else if (!cb.isChecked())
					{
						itemChecked.set(position, false); //when the checked item is clicked again, it is unchecked by setting the position of the item to false
						Log.d("CheckState***", String.valueOf(itemChecked));
					}

					Log.d("CheckableState***", String.valueOf(itemChecked));
					Log.d("Index***", String.valueOf(indexOf(itemChecked, true, 0)));
				}
			});

			// The row view may be recycled from another position, so the box is set from
			// itemChecked each time rather than left as it was.
			Checkable c = (Checkable) cBox;
			c.setChecked(itemChecked.get(position));
			//restore the stored checked state of this row

			return view;
		}

		/**
		 * Returns the first index at or after startIndex holding valueToFind, or the list size
		 * when none is found. For example, [false, true, false] searched for true gives 1, and
		 * [false, false] gives 2.
		 */
		public int indexOf(ArrayList<Boolean> itemChecked, boolean valueToFind, int startIndex) {
			if (startIndex < 0) { startIndex = 0; }
			int index = startIndex;
			while (index < itemChecked.size() && valueToFind != (itemChecked.get(index))) { index++; }
			return index;
		}

		//チェック済みのアイテムを削除する
		public static void deleteCheckItems()
		{
			// Reads the cached match list JSON, collects each game's game_id in order, and nothing
			// happens when that JSON is null.
			DataHolder holder = DataHolder.getInstance();
			String json = holder.getMatchList();

			ArrayList<String> aL = new ArrayList<String>();
			List<Map<String, Object>> param_id = new ArrayList<Map<String, Object>>();

			if(json != null)
			{
				Log.d("@@@@MatchList@@@@", json);
				JSONObject jobj = null;
				try
				{
					jobj = new JSONObject(json);
					JSONArray array = jobj.getJSONArray("games");
					//collect every game_id in list order
					for (int j = 0; j < array.length(); j++)
					{
						JSONObject jsno = array.getJSONObject(j);
						String jsn = jsno.getString("game_id");
						aL.add(jsn);
					}

					// Row i is matched to game i, so itemChecked must follow the same order as the
					// games array. The bound stops at the shorter of the two lists.
					for (int i = 0; i < aL.size() && i < itemChecked.size(); i++)
					{
						if (itemChecked.get(i))
						{
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("game_id", aL.get(i));
							param_id.add(param);
						}
					}

					// With at least one id, the deletion is started, the current activity is
					// finished and the match list is started again. With none, an alert asks for a
					// selection.
					if(!param_id.isEmpty())
					{
						new MyAdapter.GetContactsDelete(param_id).execute();
						((Activity)context).finish();
						context.startActivity(new Intent(context, MatchListActivity.class));
					}
					else
					{
						DialogHelper.alert(context, "1件以上選択してください。").show();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Sends the delete request off the UI thread. The pre and post hooks only call super.
		 */
		public static class GetContactsDelete extends AsyncTask<Void, Void, Void>
		{
			/**
			 * Static, so each new task replaces the list that any task not yet run will send.
			 */
			static List<Map<String, Object>> parm_id;
			public GetContactsDelete(List<Map<String, Object>> param_id)
			{
				parm_id = param_id;
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... arg0)
			{
				// Uses the adapter's static context, which must have been set by constructing
				// MyAdapter first.
				HttpHelper.deleteMatches(context, parm_id);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
			}
		}
	}
}
