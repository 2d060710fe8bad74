/*
 * Converts between org.json values and plain Java arrays, lists and maps, and sorts arrays of JSON
 * objects by string fields. Most public methods catch JSONException, log it and return an empty or
 * partial result, while the private Internal methods let it propagate; toStringMap, the
 * one-argument toStringList and the public toJsonInternal overloads propagate it too. Map and list
 * conversion recurse into each other, so nested objects and arrays are converted at every depth,
 * and toJson walks the same structure in reverse.
 */
package com.briberel.score.soccerscore;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	private static final String TAG = JsonHelper.class.getSimpleName();

	public static final String EMPTY_ARRAY = "[]";

	public static final String EMPTY_OBJECT = "{}";

	public static final String EMPTY_TEXT = "";

	private JsonHelper() {

	}

	/**
	 * Convert Json Array to String Array
	 * <p>
	 * ex) [1, 2, 3]
	 * <p>
	 * ex) ["a", "b", "c"]
	 * <p>
	 * @param json
	 * @return String Array
	 */
	public static String[] jsonArrayToStringArray(String json) {
		String[] strings;
		try {
			// Any parse error or unreadable element discards the whole result: the caller gets an
			// empty array, never a partly filled one.
			strings = toStringArrayInternal(json);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
			strings = new String[0];
		}
		return strings;
	}

	/**
	 * Convert JSONArray to String Array
	 * <p>
	 * ex) [1, 2, 3]
	 * <p>
	 * ex) ["a", "b", "c"]
	 * <p>
	 * @param jArray
	 * @return String Array
	 */
	public static String[] toStringArray(JSONArray jArray) {
		String[] strings;
		try {
			strings = toStringArrayInternal(jArray);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
			strings = new String[0];
		}
		return strings;
	}

	private static String[] toStringArrayInternal(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		return toStringArrayInternal(array);
	}

	private static String[] toStringArrayInternal(JSONArray jArray) throws JSONException {

		String[] array = new String[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			array[i] = jArray.getString(i);
		}
		return array;
	}

	/**
	 * Convert a Sub JSONArray to String Array
	 * <p>
	 * ex) [{"count": "3"}, {"count": "5"}, {"count": "6"}]
	 * <p>
	 * ex) [{"value": "a"}, {"value": "b"}, {"value": "c"}]
	 * <p>
	 * @param jArray
	 * @param subArrayKey
	 * @return String Array
	 */
	public static String[] toStringArray(JSONArray jArray, String subArrayKey) {
		String[] strings;
		try {
			strings = toStringArrayInternal(jArray, subArrayKey);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
			strings = new String[0];
		}
		return strings;
	}

	private static String[] toStringArrayInternal(String json, String subArrayKey) throws JSONException {
		JSONArray array = new JSONArray(json);
		return toStringArrayInternal(array, subArrayKey);
	}

	private static String[] toStringArrayInternal(JSONArray jArray, String subArrayKey) throws JSONException {

		// Slots for elements that are not JSON objects stay null, so [{"value":"a"}, 5] with key
		// "value" gives ["a", null]; an object lacking the key throws, and the public wrapper then
		// returns an empty array.
		String[] array = new String[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			Object obj = jArray.get(i);
			if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				array[i] = jsonObject.getString(subArrayKey);
			}
		}
		return array;
	}

	public static List<String> toStringList(JSONArray jArray, String subArrayKey) {
		List<String> list = new ArrayList<String>();
		try {
			// If conversion throws, list keeps its initial empty value because the assignment
			// never completes.
			list = toStringListInternal(jArray, subArrayKey);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return list;
	}

	/**
	 * Unlike the array version, elements that are not objects are skipped rather than left as
	 * null, so [{"value":"a"}, 5] gives a one-item list.
	 */
	private static List<String> toStringListInternal(JSONArray jArray, String subArrayKey) throws JSONException {

		List<String> list = new ArrayList<String>();
		for (int i = 0; i < jArray.length(); i++) {
			Object obj = jArray.get(i);
			if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				list.add(jsonObject.getString(subArrayKey));
			}
		}
		return list;
	}

	/**
	 * Convert Json Array of Numbers to int Array
	 * <p>
	 * ex) [1, 2, 3]
	 * <p>
	 * @param json
	 * @return int Array
	 */
	public static int[] jsonArrayToIntArray(String json) {
		int[] ints;
		try {
			ints = toIntArrayInternal(json);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
			ints = new int[0];
		}
		return ints;
	}

	private static int[] toIntArrayInternal(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		return toIntArrayInternal(array);
	}

	private static int[] toIntArrayInternal(JSONArray jArray) throws JSONException {

		int[] array = new int[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			// getInt throws for an element it cannot read as a number, which makes the public
			// wrapper return an empty array.
			array[i] = jArray.getInt(i);
		}
		return array;
	}

	/**
	 * Orders objects by the given keys in turn, the first key whose values differ deciding; values
	 * compare as strings, so "10" sorts before "9".
	 */
	public static JSONArray sort(JSONArray jsonArray, final String... keys) {

		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		try {
			// An element that is not an object throws here, before jsonArray is replaced, so the
			// method then returns the input array unchanged.
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonValues.add(jsonArray.getJSONObject(i));
			}

			// The sorted result goes into a new array; the array passed in is never reordered.
			jsonArray = new JSONArray();
			// Collections.sort is stable, so objects equal on every key keep their input order.
			Collections.sort(jsonValues, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					try {
						for (String key : keys) {
							String strA = a.getString(key);
							String strB = b.getString(key);
							if (!strA.equals(strB)) {
								return strA.compareTo(strB);
							}
						}
					} catch (JSONException e) {
						// A missing key ends the comparison with 0, so the pair counts as equal
						// and the remaining keys are not checked.
						Log.e(TAG, "Error during Json processing: ", e);
					}
					return 0;
				}
			});

			for (int i = 0; i < jsonValues.size(); i++) {
				jsonArray.put(jsonValues.get(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error during Json processing: ", e);
		}

		return jsonArray;
	}

	public static List<Map<String, Object>> toMapList(JSONArray jArray) {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		try {
			for (int i = 0; i < jArray.length(); i++) {
				Object value = jArray.get(i);
				if (value instanceof JSONObject) {
					Map<String, Object> map = toMapInternal((JSONObject) value);
					mapList.add(map);
				}
			}
		} catch (JSONException e) {

			// A failure stops the loop but keeps the maps already added, so the result can be
			// partial; toMap and toList fall back to an empty result instead.
			Log.e(TAG, "Error during Json processing: ", e);
		}
		return mapList;
	}

	public static Map<String, Object> toMap(JSONObject jObj) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		try {
			retMap = toMapInternal(jObj);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return retMap;
	}

	public static List<Object> toList(JSONArray jArray) {
		List<Object> list = new ArrayList<Object>();
		try {
			list = toListInternal(jArray);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return list;
	}

	/**
	 * Nested arrays become Lists and nested objects become Maps through the mutual recursion with
	 * toListInternal; other values, including the library's JSONObject.NULL marker for JSON null,
	 * are stored as they are, and HashMap does not keep the key order.
	 */
	private static Map<String, Object> toMapInternal(JSONObject jObj) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = jObj.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = jObj.get(key);

			if (value instanceof JSONArray) {
				value = toListInternal((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMapInternal((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	private static List<Object> toListInternal(JSONArray jArray) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < jArray.length(); i++) {
			Object value = jArray.get(i);
			if (value instanceof JSONArray) {
				value = toListInternal((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toMapInternal((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	public static List<Map<String, String>> toStringMapList(JSONArray jArray) {
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		try {
			for (int i = 0; i < jArray.length(); i++) {
				Object value = jArray.get(i);
				if (value instanceof JSONObject) {
					Map<String, String> map = toStringMap((JSONObject) value);
					mapList.add(map);
				}
			}
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return mapList;
	}

	/**
	 * Every value is flattened with toString, so in {"a":{"b":1}} key a maps to the text {"b":1},
	 * and a JSON null becomes the text null.
	 */
	public static Map<String, String> toStringMap(JSONObject jObj) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();

		Iterator<String> keysItr = jObj.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = jObj.get(key);
			map.put(key, value.toString());
		}
		return map;
	}

	/**
	 * Unlike the two-argument overload, this one propagates JSONException and keeps every element,
	 * turning each into its string form.
	 */
	public static List<String> toStringList(JSONArray jArray) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < jArray.length(); i++) {
			Object value = jArray.get(i);
			list.add(value.toString());
		}
		return list;
	}

	/*------------<Reverse convert>------------*/

	public static JSONObject toJson(Map<String, Object> dataMap) {
		JSONObject jObj = new JSONObject();
		try {
			jObj = toJsonInternal(dataMap);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return jObj;
	}

	public static JSONArray toJson(List<Map<String, Object>> dataMapList) {
		JSONArray jArray = new JSONArray();
		try {
			jArray = toJsonInternal(dataMapList);
		} catch (JSONException e) {

			Log.e(TAG, "Error during Json processing: ", e);
		}
		return jArray;
	}

	/**
	 * Nested Maps and Lists are converted recursively, a List value going through the List
	 * overload below.
	 */
	public static JSONObject toJsonInternal(Map<String, Object> dataMap) throws JSONException {
		JSONObject jObj = new JSONObject();
		Iterator<String> keysItr = dataMap.keySet().iterator();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = dataMap.get(key);

			if (value instanceof Map) {
				value = toJsonInternal((Map) value);
			} else if (value instanceof List) {
				value = toJsonInternal((List) value);
			}
			jObj.put(key, value);
		}
		return jObj;
	}

	public static JSONArray toJsonInternal(List<Map<String, Object>> dataMapList) throws JSONException {
		JSONArray jArray = new JSONArray();
		for (int i = 0; i < dataMapList.size(); i++) {
			// Reading through List<?> lets elements that are not maps pass through, so a nested
			// list of plain values is copied element by element.
			Object value = ((List<?>) dataMapList).get(i);
			if (value instanceof Map) {
				value = toJsonInternal((Map) value);
			} else if (value instanceof List) {
				value = toJsonInternal((List) value);
			}
			jArray.put(value);
		}
		return jArray;
	}
}
