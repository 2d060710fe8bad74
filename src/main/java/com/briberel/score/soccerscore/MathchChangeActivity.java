/*
 * Team chooser: shows the teams of the user's profile in a single-choice list, pre-checks the team
 * whose id came in the intent, and returns the tapped team's id, name and abbreviation as the
 * activity result after storing the id in DataHolder. Two independent background jobs fetch the
 * profile: a loader that builds the list rows, and an AsyncTask that checks whether the incoming
 * id belongs to one of the profile's teams. Both store the fetched profile in DataHolder. When the
 * id matches no team or there are no teams, the back label is hidden and the back key is ignored,
 * so leaving means picking a team.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MathchChangeActivity extends Activity implements LoaderManager.LoaderCallbacks<JSONArray> {

    private ListView mListView;
    /**
     * Marks that the incoming team id matched none of the profile's teams.
     */
    private static final int INVALID = -1;
    public static final String EXTRA_TEAM_ID = "team_id";
    public static final String EXTRA_TEAM_NAME = "team_name";
    public static final String EXTRA_TEAM_ABBR = "team_abbr";
    /**
     * Starts as the intent's team id (0 when absent) and becomes INVALID once the profile shows no
     * team with that id.
     */
    private int mTeamId = INVALID;
    /**
     * Number of teams in the profile; set on the worker thread and read by onPostExecute and
     * onBackPressed.
     */
    private int count;

    private String TAG = MathchChangeActivity.class.getSimpleName();
    ArrayList<HashMap<String, String>> teamDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_match_change);

        teamDataList = new ArrayList<HashMap<String, String>>();

        Intent intent = getIntent();
        mTeamId = intent.getIntExtra(EXTRA_TEAM_ID, 0);

        // Sets up the list and starts the loader; rows appear when onLoadFinished runs.
        loadTeamList();

        // Runs in parallel with the loader, so mTeamId may become INVALID before or after the list
        // pre-checks a row.
        loadContactsProfile();
        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadContactsProfile() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // Any exception before or outside the inner try makes the task return false, which
                // shows the network error toast.
                try {
                // Getting the profile with its teams
                String jsonProfile = HttpHelper.getProfileTeamDetail(getApplicationContext());
                JSONObject userprofile = new JSONObject(jsonProfile);
                DataHolder mydata = DataHolder.getInstance();
                mydata.setUserProfile(jsonProfile);

                    if (jsonProfile != null) {
                        try {
                            JSONArray jsonArray = new JSONObject(jsonProfile).getJSONArray("teams");
                            count = jsonArray.length();
                            boolean isMatch = false;
                            // For teams with ids 3 and 7, an incoming id of 7 stops the loop and
                            // keeps 7, while an id of 0 matches nothing and becomes INVALID.
                            for (int i = 0; i < count; i++) {
                                int team_id = jsonArray.optJSONObject(i).optInt("team_id");
                                if (mTeamId == team_id) {
                                    mTeamId = team_id;
                                    isMatch = true;
                                    break;
                                }
                            }
                            if (!isMatch) {
                                mTeamId = INVALID;
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                            // A profile without a usable "teams" array counts as zero teams but
                            // still returns true, so the no-match dialog appears.
                            count = 0;
                        }
                    }
                } catch (final Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    // Either an unknown team or an empty team list locks the user here by hiding
                    // the back label.
                    if (mTeamId == INVALID || count == 0) {

                        // The dialog only explains the empty case; an unknown team just hides the
                        // back label.
                        if (count == 0) {
                            new AlertDialog.Builder(MathchChangeActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(R.string.msg_no_match)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }

                                            }).show();
                        }
                        TextView tv_modoru = (TextView)findViewById(R.id.tv_modoru);
                        tv_modoru.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while no valid team is known; otherwise normal back handling runs.
        if(mTeamId == INVALID || count == 0) {
        } else {
            super.onBackPressed();
        }
    }

    private void loadTeamList() {
        mListView = (ListView) findViewById(R.id.team_list_itemlist);
        // Single choice lets the list show the current team as checked.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TeamListAdapter adapter = (TeamListAdapter) parent.getAdapter();
                // The adapter turns the row's map into a JSONObject, so optInt parses the stored
                // string id, e.g. "12" becomes 12.
                JSONObject object = adapter.getItem(position);

                Intent data = new Intent();
                data.putExtra(EXTRA_TEAM_ID, object.optInt("team_id"));
                String s = object.optString("team_name");
                // Names longer than 11 characters are sent as their first 10 plus three dots, so a
                // 12-character name becomes 13 characters; others are sent as they are.
                if (object.optString("team_name") != null && s.length() > 11) {
                    data.putExtra(EXTRA_TEAM_NAME, getSafeSubstring(s, 10) + "...");
                } else {
                    data.putExtra(EXTRA_TEAM_NAME, object.optString("team_name"));

                }
                data.putExtra(EXTRA_TEAM_ABBR, object.optString("team_abbr"));

                DataHolder mydata = DataHolder.getInstance();
                // The chosen id is stored in DataHolder as well as returned in the result intent.
                mydata.setTeamId(object.optInt("team_id"));

                // The result reaches only a caller that used startActivityForResult.
                setResult(RESULT_OK, data);

                finish();
            }
        });

        // Loader id 0 with no arguments; initLoader reuses an existing loader and its cached data.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns the first maxLength characters when s has at least that many; null, empty or shorter
     * strings come back unchanged. For example, ("abcdefghijkl", 10) gives "abcdefghij".
     */
    public String getSafeSubstring(String s, int maxLength){
        if(!TextUtils.isEmpty(s)){
            if(s.length() >= maxLength){
                return s.substring(0, maxLength);
            }
        }
        return s;
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int i, Bundle bundle) {
        // Each creation fetches the profile afresh through a new TeamListLoader.
        return new TeamListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<JSONArray> loader, JSONArray jsonArray) {
        int layout = R.layout.team_list_item;
        String[] from = {"team_hash", "team_name", "city_pref_name", "city_name", "team_photo"};
        int[] to = {R.id.team_hash, R.id.team_name, R.id.city_pref_name, R.id.city_name, R.id.team_photo};
        // A null array means the fetch or parse failed; the list is left without an adapter.
        if (jsonArray == null) {
            Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try{
                JSONObject c = jsonArray.getJSONObject(i);

                // A team missing any of these keys throws JSONException and is skipped; the other
                // teams are still listed.
                String chat_team_key = c.getString("chat_team_key");
                String team_hash = c.getString("team_hash");
                String team_name = c.getString("team_name");
                String team_abbr = c.getString("team_abbr");
                String sport_id = c.getString("sport_id");
                String sport_name = c.getString("sport_name");
                String city_id = c.getString("city_id");
                String city_pref_name = c.getString("city_pref_name");
                String city_name = c.getString("city_name");
                String team_members = c.getString("team_members");
                String team_gender = c.getString("team_gender");
                String team_is_public = c.getString("team_is_public");
                String last_update_at = c.getString("last_update_at");
                String team_id = c.getString("team_id");

                // tmp hash map for single team
                HashMap<String, String> team_data = new HashMap<String, String>();

                // Display names over 10 characters keep their first 9 plus an ellipsis, e.g. 12
                // characters become 10.
                if (team_name.length() > 10) {
                    String teams = team_name.substring(0, 9);
                    String teams_new = teams.concat("…");
                    team_name = teams_new;
                } else {
                    team_name = team_name;
                }

                // adding each child node to HashMap key => value
                team_data.put("chat_team_key", chat_team_key);
                team_data.put("team_hash", team_hash);
                team_data.put("team_name", team_name);
                team_data.put("team_abbr", team_abbr);
                team_data.put("sport_id", sport_id);
                team_data.put("sport_name", sport_name);
                team_data.put("city_id", city_id);
                team_data.put("city_pref_name", city_pref_name);
                team_data.put("city_name", city_name);
                team_data.put("team_members", team_members);
                team_data.put("team_gender", team_gender);
                team_data.put("team_is_public", team_is_public);
                team_data.put("last_update_at", last_update_at);
                team_data.put("team_id", team_id);
                // The photo is optional; optString yields an empty string when it is absent, and
                // setViewImage then leaves the image alone.
                team_data.put("team_photo", c.optString("team_photo"));

                // adding team to team list
                teamDataList.add(team_data);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        TeamListAdapter adapter = new TeamListAdapter(
                this,
                teamDataList,
                layout,
                from,
                to
        );

        // Rows come from teamDataList, which keeps every team added so far.
        mListView.setAdapter(adapter);

        // Ids are compared as strings; INVALID or an unknown id finds nothing and no row is
        // checked.
        int position = adapter.indexOf("team_id", mTeamId);
        if (position >= 0)
            mListView.setItemChecked(position, true);
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> loader) {
        // Drops the adapter when the loader's data goes away.
        mListView.setAdapter(null);
    }

    /**
     * Fetches the profile's "teams" array off the UI thread and caches the last delivered result
     * so a restart shows it without fetching again.
     */
    private static class TeamListLoader extends AsyncTaskLoader<JSONArray> {
        private JSONArray mData = null;

        public TeamListLoader(@NonNull Context context) {
            super(context);
        }

        @Override
        public JSONArray loadInBackground() {
            try {
                // Getting Team List
                String jsonProfile = HttpHelper.getProfileTeamDetail(getContext());
                JSONObject userprofile = new JSONObject(jsonProfile);
                DataHolder mydata = DataHolder.getInstance();
                mydata.setUserProfile(jsonProfile);

                // Any exception, including a missing "teams" key, yields null, which
                // onLoadFinished shows as a network error.
                return userprofile.getJSONArray("teams");
            } catch (final Exception e) {
                return null;
            }
        }

        @Override
        public void deliverResult(JSONArray data) {
            // Cached so that onStartLoading can hand it back at once.
            mData = data;
            super.deliverResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Clearing the cache makes the next start fetch again.
            mData = null;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Cached data is delivered immediately on start.
            if(mData != null) {
                deliverResult(mData);
            }
            // A new fetch runs only when content changed or nothing is cached yet.
            if(takeContentChanged() || mData == null) {
                forceLoad();
            }
        }
    }

    private class TeamListAdapter extends SimpleAdapter {

        public TeamListAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row gets a fresh drawable from the white selector resource as its background.
            view = super.getView(i, view, viewGroup);

            /** Use a white selector background for each item view. */
            Drawable drawable = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.item_selector_background_white, null);
            ViewCompat.setBackground(view, drawable);
            return view;
        }

        /** Show team photos.*/
        @Override
        public void setViewImage(ImageView v, String value) {
            // The value is used as a file path for a circular bitmap; an empty value leaves the
            // ImageView unchanged.
            if (!TextUtils.isEmpty(value)) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), value);
                drawable.setCircular(true);
                v.setImageDrawable(drawable);
            }
        }

        @Override
        public JSONObject getItem(int i) {
            // Wraps the row's map, so its values are the display strings built in onLoadFinished.
            return new JSONObject((Map) super.getItem(i));
        }

        /** Get index by team_id. */
        public int indexOf(String name, Object value) {
            // Linear scan over all rows; a row that fails the cast or has no such key is logged
            // and skipped.
            for(int i = 0; i < getCount(); i++) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) super.getItem(i);
                    // Values are stored as strings, so the id is compared through String.valueOf,
                    // e.g. int 7 matches "7".
                    String team_id = (String) item.get(name);
                    if (team_id.equals(String.valueOf(value))) {
                        return i;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            // Not found the choice.
            return -1;
        }
    }
}
