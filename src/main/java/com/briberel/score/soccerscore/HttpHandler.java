/*
 * Sends one HTTP request and returns the reply body as text, or null when the server answers with
 * status 400 or more or the request throws. makeServiceCall puts the parameter string in the URL
 * or in the request body depending on the method, adds an OAuth authorization header when a token
 * is given, and reads the reply through convertStreamToString. On error replies it parses the JSON
 * body into a reason code and a developer message, which callers read through the getters
 * afterwards; these fields live on the instance and keep the values from the last call that set
 * them.
 */
package com.briberel.score.soccerscore;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;

public class HttpHandler {

	private static final String TAG = HttpHandler.class.getSimpleName();
	private int statusCode = 0;
	private int reasonCode = 0;
	private String messageForDeveloper = "";

	public HttpHandler() {
	}

	public String makeServiceCall(String reqUrl, String method, String param, String token) {
		String response = null;
		Log.d("@@@@HttpHandler@@@@", "@@@@@@");
		Log.d("@@@@Method@@@@", String.valueOf(method));
		Log.d("@@@@URL@@@@", String.valueOf(reqUrl));
		try {
			URL url;
			// For GET the parameters become the query string, so param "a=1" turns reqUrl
			// ".../list" into ".../list?a=1"; every other method sends them as the body instead.
			if (method.equals("GET") && !param.isEmpty()) {
				url = new URL(reqUrl + "?" + param);					// url + {param}
			} else {
				url = new URL(reqUrl);										// url only
			}

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			if (!token.isEmpty()) {
				conn.setRequestProperty("Authorization", "OAuth " + token);
			}
			// Output must be enabled and the body written before connect and getResponseCode,
			// because the connection cannot take a body once the response has been requested.
			if(!method.equals("GET")){
				conn.setDoOutput(true);
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				out.write(param);
				out.close();
			}

			conn.connect();

			statusCode = conn.getResponseCode();
			Log.d("@@@@statusCode@@@@", String.valueOf(statusCode));
			// Error replies have to be read from the error stream, since getInputStream throws for
			// these statuses; the body is parsed only for the getters and the caller still
			// receives null.
			if(statusCode >= 400) {
				InputStream in = new BufferedInputStream(conn.getErrorStream());
				response = convertStreamToString(in);

				// Error parsing
				try {
					Log.d("@@@@ERROR@@@@", response);
					JSONObject object = new JSONObject(response);
					reasonCode = object.getInt("code");
					messageForDeveloper = object.getString("messageForDeveloper");
				} catch (Exception e) {
					// When the error body is not JSON or lacks either field, both values are
					// cleared so the getters never report a mix of this error and an earlier one.
					reasonCode = 0;
					messageForDeveloper = "";
				}

				response = null;																// response string set null when in case error
			} else {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				response = convertStreamToString(in);
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException: " + e.getMessage());
			Log.d("@@@@ERROR@@@@", String.valueOf(e));
		} catch (ProtocolException e) {
			Log.e(TAG, "ProtocolException: " + e.getMessage());
			Log.d("@@@@ERROR@@@@", String.valueOf(e));
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
			Log.d("@@@@ERROR@@@@", String.valueOf(e));
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			Log.d("@@@@ERROR@@@@", String.valueOf(e));
		}

		return response;
	}

	private String convertStreamToString(InputStream is) {
		// Reads line by line and appends a newline after each line, so a body "a\nb" comes back as
		// "a\nb\n"; a read failure returns whatever was read so far, and the stream is closed in
		// every case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// Error get method ------------------------------------------------------
	public int getStatusCode() {
		// Set only once a response code arrives, so a later call that fails before reaching the
		// server leaves the previous code here.
		return statusCode;
	}

	public int getReasonCode() {
		// Written only by replies with status 400 or more, so after a successful call it still
		// holds the last error's code.
		return reasonCode;
	}

	public String getMessageForDeveloper() {
		return messageForDeveloper;
	}
	// -----------------------------------------------------------------------
}
