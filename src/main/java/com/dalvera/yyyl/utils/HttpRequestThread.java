package com.dalvera.yyyl.utils;

import android.content.Context;
import android.os.Handler;

import com.dalvera.yyyl.monovo.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the JSON through HttpClient.PostDataToUrl and calls back on the main thread:
 * callbackSucceed({"content": answer}), or callbackFailed() when no answer came.
 */
public class HttpRequestThread extends Thread {

	public interface HttpRequestCallback {
		void callbackSucceed(JSONObject jsonData);

		void callbackFailed();
	}

	private final String url;
	private final HttpRequestCallback callback;
	private final JSONObject data;
	private final Handler handler;

	public HttpRequestThread(String url, HttpRequestCallback callback,
			JSONObject data, Context context) {
		this.url = url;
		this.callback = callback;
		this.data = data;
		// Bound to the main looper here, so both callbacks run on the UI thread whichever thread
		// starts this.
		this.handler = new Handler(context.getMainLooper());
	}

	@Override
	public void run() {
		// String.valueOf sends a null data as the text "null" instead of throwing.
		final String rsp = HttpClient.PostDataToUrl(url, String.valueOf(data));
		handler.post(new Runnable() {
			@Override
			public void run() {
				// HttpClient reports a failed request as a status string instead of an answer.
				if (rsp == null || rsp.startsWith("{status:")) {
					callback.callbackFailed();
					return;
				}
				try {
					// The answer is wrapped as a plain string under "content", not parsed; callers
					// parse it themselves.
					callback.callbackSucceed(new JSONObject().put("content", rsp));
				} catch (JSONException e) {
					callback.callbackFailed();
				}
			}
		});
	}
}
