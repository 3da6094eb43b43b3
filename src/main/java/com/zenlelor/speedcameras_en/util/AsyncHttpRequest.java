/*
 * Builds the form and runs the POST in the background, then reads the whole body. onPostExecute
 * then runs on the main thread. Only url[0] is used.
 */
package com.zenlelor.speedcameras_en.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the data as an url-encoded form to the url given to execute and hands the body of the
 * answer to the responder on the main thread, with the typeRequest it was built with. A failed
 * request answers an empty string. The responder may be null.
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
	private int typeRequest;
	private HashMap<String, String> data;
	private AsyncResponder responder;

	public AsyncHttpRequest(int typeRequest, HashMap<String, String> data, AsyncResponder responder) {
		this.typeRequest = typeRequest;
		this.data = data;
		this.responder = responder;
	}

	@Override
	protected String doInBackground(String... url) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are URL-encoded as UTF-8 and joined by '&', in HashMap order, so the order is
			// unspecified: {a="x y", b=null} gives "a=x+y&b=".
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
			// 15 s for connecting and 15 s for reading, so a stalled server ends in the empty
			// answer.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// With output enabled, HttpURLConnection sends a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Throws on an error status such as 404, which also ends in the empty answer.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			in.close();
			connection.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String response) {
		if (responder != null) {
			// typeRequest lets one responder tell its requests apart.
			responder.onResponse(response, typeRequest);
		}
	}
}
