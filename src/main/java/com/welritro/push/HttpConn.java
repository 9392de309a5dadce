/*
 * Sends a campaign tracking call in the background and records the outcome in the tracking
 * preferences. campaignTracking stores the context in a static field, then starts
 * TrackingAsyncTask with the URL, type and package. doInBackground POSTs an empty body and returns
 * the response text, or "" on a non-200 status or any exception. onPostExecute runs on the main
 * thread and uses the static context to update the preferences file named by
 * PooshService.TRACKING. Because that context is shared, each finishing task uses whichever
 * context the latest caller supplied.
 */
package com.welritro.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class HttpConn {
	
	/**
	 * Shared by every task and set before each execute, so onPostExecute can open preferences
	 * without holding its own context.
	 */
	static Context mContext = null;
	SharedPreferences settings = null;
	
	public static void campaignTracking(Context mCtx, String dataUrl, String type, String pkg) {
		mContext = mCtx;
		TrackingAsyncTask networkTask = new TrackingAsyncTask();
		networkTask.execute(dataUrl,type,pkg);
	}

	/**
	 * Being static, the task keeps no reference to an HttpConn instance. type and pkg are filled
	 * from params in doInBackground and read later in onPostExecute, which AsyncTask runs only
	 * after doInBackground has finished.
	 */
	private static class TrackingAsyncTask extends AsyncTask<String, String, String> {
		String type= "";
		String pkg= "";
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				type = params[1];
				pkg = params[2];
				try { 	
					URL url = new URL(params[0]);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Limits of 15 seconds for connecting and for each read, so a hung server ends
					// in the catch with an empty result.
					conn.setReadTimeout(15000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// The request is sent with an empty body
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));

					writer.flush();
					writer.close();
					os.close();

					// getResponseCode sends the request. Only a 200 response has its body read,
					// and the body's lines are joined without separators.
					int responseCode=conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						String line;
						InputStream inputStream = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder res = new StringBuilder();
						while ((line=br.readLine()) != null) { res.append(line); }
						br.close();
						result = res.toString();
					} else {
						result= "";
					}
					conn.disconnect();
				}
				catch(Exception ex) {
					result= "";
					ex.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();			
			} 
        	return result;
		}

		@Override
		protected void onPostExecute(String result) {
			SharedPreferences settings = mContext.getSharedPreferences(PooshService.TRACKING, 0);
			SharedPreferences.Editor editor = settings.edit();
			// A body containing "success" for an "acquire" call removes the pkg entry; any other
			// result adds pkg to the "pending" array.
			if (result.contains("success") && type.equals("acquire")) {
				// The entry is removed only when pkg is already stored, that is, when an install
				// was recorded for it.
				if ( settings.contains(pkg) ) {
					editor.remove(pkg);
					editor.commit();
				}
			} else if (result.contains("") && type.contains("acquire")) {
				try {
					if ( settings.contains(pkg) ) {
						// The stored "pending" string is parsed, defaulting to "[]". put appends,
						// so a repeated failure for the same pkg adds it again.
						JSONArray json_array = new JSONArray(settings.getString("pending", "[]"));
						json_array.put(pkg);
						editor.putString("pending", json_array.toString());
						editor.commit();
					}
				} catch(Exception e) { e.printStackTrace(); }
			}
		}
	}
}
