/*
 * Adds list replacement, appending and background filtering to SimpleAdapter for rows of
 * string-keyed maps. The list passed to the constructor is the one displayed, and it is changed in
 * place; the first filter call snapshots its full contents into mUnfilteredData, and every later
 * filter works from that snapshot, so a wider condition can bring rows back. Matching runs in an
 * AsyncTask on a copy taken on the UI thread, and onPostExecute writes the result into the
 * displayed list. setData drops the snapshot so the next filter starts from the new rows.
 */
package com.briberel.score.soccerscore;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterableAdapter extends SimpleAdapter {
    /** フィルタ前のデータ */
    private ArrayList<Map<String, ?>> mUnfilteredData;
    /** 表示データ */
    private final List<? extends Map<String, ?>> mData;
    /** 非同期フィルタスレッド */
    private AsyncTask<Void, Integer, ?>  filterTask;

    /**
     * @see android.widget.SimpleAdapter#SimpleAdapter(android.content.Context, List, int, String[], int[])
     */
    public FilterableAdapter(Context context, List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The caller's list is kept and later cleared and refilled by setData and filter, so it
        // must be mutable, and the caller sees those changes.
        mData = data;
    }

    /**
     * データを設定する
     *
     * @param data データ
     */
    @SuppressWarnings("unchecked")
    public void setData(List<? extends Map<String, ?>> data) {
        mData.clear();
        if (data != null) {
            ((List) mData).addAll(data);
        }
        // Dropping the snapshot makes the next filter snapshot the new rows instead of older ones.
        mUnfilteredData = null;
        notifyDataSetChanged();
    }

    /**
     * データを取得する
     *
     * @return データ
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getData() {
        return (List<Map<String, Object>>)mData;
    }

    /**
     * データを追加する
     *
     * @param data　データ
     */
    public void add(Map<String, Object> data) {
        getData().add(data);
        // The row also goes into the snapshot when one exists, so it is still there after the
        // filter changes; before any filter, mData is the full list.
        if (mUnfilteredData != null) {
            mUnfilteredData.add(data);
        }
        notifyDataSetChanged();
    }

    /**
     * フィルタ前のデータを取得する
     *
     * @return データ
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getUnfilteredData() {
        // While a filter is in effect the snapshot holds all rows; otherwise the displayed list
        // does.
        return (List<Map<String, Object>>)((mUnfilteredData != null) ? mUnfilteredData : mData);
    }

    /**
     * データをフィルタする
     *
     * @param mapFilter 新しい絞込み条件
     */
    @UiThread
    public synchronized void filter(Map<String, ?> mapFilter) {
        // Cancelling the running task keeps an older, slower result from overwriting the newer
        // one; a cancelled AsyncTask goes to onCancelled, not onPostExecute.
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
        // 共有のリストは UI スレッドで複製し、スレッドでは複製だけを読む
        if (mUnfilteredData == null) {
            mUnfilteredData = new ArrayList<>(mData);
        }
        final ArrayList<Map<String, ?>> unfilteredData = new ArrayList<>(mUnfilteredData);
        filterTask = new AsyncTask<Void, Integer, List<? extends Map<String, ?>>>() {
            @Override
            protected List<? extends Map<String, ?>> doInBackground(Void... params) {
                List<Map<String, ?>> results;
                // A row must match every entry. CharSequence values match case-insensitively as
                // substrings, so "ab" matches "Tabby"; Number values compare by string form, so
                // Integer 5 matches "5"; other values use equals. Null rows are skipped.
                if (mapFilter != null && !mapFilter.isEmpty()) {
                    int len = mapFilter.keySet().size();
                    String[] keys = mapFilter.keySet().toArray(new String[len]);    // フィールド名
                    Object[] values = mapFilter.values().toArray();                 // 値
                    ArrayList<Map<String, ?>> unfilteredValues = unfilteredData;
                    int count = unfilteredValues.size();
                    results = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        Map<String, ?> map = unfilteredValues.get(i);
                        if (map != null) {
                            boolean isMatch = true;
                            for (int j = 0; j < len; j++) {
                                Object value = map.get(keys[j]);
                                if (values[j] instanceof CharSequence) {
                                    // ★判定方法再考(Java8?)
                                    String text = values[j].toString().toLowerCase();
                                    if (!value.toString().toLowerCase().contains(text)) {
                                        isMatch = false;
                                        break;
                                    }
                                } else if (values[j] instanceof Number) {
                                    if (!value.toString().equals(values[j].toString())) {
                                        isMatch = false;
                                        break;
                                    }
                                } else {
                                    if (!value.equals(values[j])) {
                                        isMatch = false;
                                        break;
                                    }
                                }
                            }
                            if (isMatch) {
                                results.add(map);
                            }
                        }
                    }
                } else {
                    // A null or empty filter returns the whole copy, restoring every row.
                    results = unfilteredData;
                }
                if (isCancelled()) {
                    results = null;
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(List<? extends Map<String, ?>> results) {
                super.onPostExecute(results);
                if (results != null) {
                    filterTask = null;
                    mData.clear();
                    // An empty result clears the list and calls notifyDataSetInvalidated instead
                    // of notifyDataSetChanged.
                    if (results.size() > 0) {
                        ((List) mData).addAll(results);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        };
        filterTask.execute();
    }
}
