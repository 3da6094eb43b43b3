// Stand-in for the Facebook SDK's request runner: answers "me" for the signed-in user and logs
// out; other graph paths are unknown to it.
package com.zenlelor.speedcameras_en.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * The listener is called at once on the caller's thread, unlike the Facebook SDK, which makes
	 * the request on a new thread and calls back from it.
	 */
	public void request(String graphPath, RequestListener listener) {
		String userId = facebook.getUserId();
		if (!"me".equals(graphPath) || userId == null) {
			listener.onFacebookError(new FacebookError("cannot answer " + graphPath), null);
			return;
		}
		try {
			JSONObject me = new JSONObject();
			me.put("id", userId);
			me.put("username", "user" + userId);
			listener.onComplete(me.toString(), null);
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()), null);
		}
	}

	public void logout(Context context, RequestListener listener) {
		facebook.logout();
		listener.onComplete("true", null);
	}
}
