/*
 * Runs RestClient.fetch on an AsyncTask worker thread, repeating the request up to tries times,
 * and passes the body, or null, to the listener on the UI thread.
 */
package com.valtevex.appcore;

import android.os.AsyncTask;

/**
 * Fetches a URL off the main thread and hands the answer's body to the listener on the main
 * thread, or null when every try failed.
 */
public class AsyncInvokeURLTask extends AsyncTask<String, Void, String> {

	public interface OnPostExecuteListener {
		void onPostExecute(String result);
	}

	private final OnPostExecuteListener listener;
	private final int tries;

	/** tries: how many times the request is made before it counts as failed. */
	public AsyncInvokeURLTask(OnPostExecuteListener listener, int tries) {
		this.listener = listener;
		this.tries = tries;
	}

	@Override
	protected String doInBackground(String... urls) {
		String result = null;
		// Only urls[0] is used, and the loop stops at the first non-null body; with tries of 0 or
		// less no request is made and the listener gets null.
		for (int i = 0; i < tries && result == null; i++)
			result = RestClient.fetch(urls[0], null);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onPostExecute(result);
	}
}
