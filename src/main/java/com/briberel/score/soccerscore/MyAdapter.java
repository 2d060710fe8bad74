/*
 * Adapter for a checkable list of matches that keeps each row's checked flag by position in static
 * lists, so other screens can query and act on the selection through static methods. getView
 * restores each row's box from itemChecked and updates it on click. CheckItems reports whether any
 * checked row lines up with a game in DataHolder's match list. deleteCheckItems deletes either an
 * explicit list of game ids or the checked games, using a background task, and then finishes the
 * hosting activity.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends FilterableAdapter
{
	/**
	 * Static so the static methods and GetContactsDelete can reach it; each constructor call
	 * replaces it and it must be an Activity for deleteCheckItems.
	 */
	private static Context context;
	public static ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();// マッチリストがチェックされたか保持
	public static ArrayList<Integer> positionChecked = new ArrayList<Integer>();

	private final Integer position = 0;

	/**
	 * Adds one false per row to the static lists, on top of any entries they already hold.
	 */
	public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		MyAdapter.context = context;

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

		// The listener captures this row's position and records whether the box is checked when
		// the click is handled.
		View cBox = view.findViewById(R.id.check);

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

		// Reapplied on every call because a recycled row view may carry another row's checked
		// state.
		Checkable c = (Checkable) cBox;
		c.setChecked(itemChecked.get(position));
		//restore the stored checked state of this row

		return view;
	}

	/**
	 * Linear scan from startIndex, or 0 if negative, that returns the list size when the value is
	 * not found.
	 */
	public int indexOf(ArrayList<Boolean> itemChecked, boolean valueToFind, int startIndex) {
		if (startIndex < 0) { startIndex = 0; }
		int index = startIndex;
		while (index < itemChecked.size() && valueToFind != (itemChecked.get(index))) { index++; }
		return index;
	}

	//チェック済みのアイテムを削除する
	public static void deleteCheckItems(List<String> paramIdList)
	{
		// Loads game ids from the cached match list in order, and the whole method does nothing if
		// that cache is null.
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

				// A non-empty paramIdList takes priority and its ids are sent as given. Only an
				// empty list falls back to the checked rows.
				if (!paramIdList.isEmpty())
				{
					for (int i = 0; i < paramIdList.size(); i++)
					{
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("game_id", paramIdList.get(i));
						param_id.add(param);
					}
				} else {
					// Checked row i is paired with game i, stopping at the shorter list.
					for (int i = 0; i < aL.size() && i < itemChecked.size(); i++) {
						if (itemChecked.get(i)) {
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("game_id", aL.get(i));
							param_id.add(param);
						}
					}
				}

				// After starting the deletion, the hosting activity is finished; an empty
				// selection shows an alert instead.
				if(!param_id.isEmpty())
				{
					new GetContactsDelete(param_id).execute();
					((Activity)context).finish();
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

	public static boolean CheckItems() {
		// Same pairing as deleteCheckItems but only reports the result. It is false for a null
		// cache, a JSON error or no checked row within the games' range.
		DataHolder holder = DataHolder.getInstance();
		String json = holder.getMatchList();

		ArrayList<String> aL = new ArrayList<String>();
		List<Map<String, Object>> param_id = new ArrayList<>();

		if (json != null) {
			Log.d("@@@@MatchList@@@@", json);
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(json);
				JSONArray array = jobj.getJSONArray("games");
				//collect every game_id in list order
				for (int j = 0; j < array.length(); j++) {
					JSONObject jsno = array.getJSONObject(j);
					String jsn = jsno.getString("game_id");
					aL.add(jsn);
				}

				for (int i = 0; i < aL.size() && i < itemChecked.size(); i++) {
					if (itemChecked.get(i)) {
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("game_id", aL.get(i));
						param_id.add(param);
					}
				}

				if(!param_id.isEmpty()) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static class GetContactsDelete extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Static, so a newer task's list replaces the one an earlier, not yet run task will send.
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
			// Runs on a worker thread with the static adapter context.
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
