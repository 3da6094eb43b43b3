// Stand-in for the Facebook SDK the app carried: the sign-in always succeeds as this device's
// user, and a feed dialog posts at once.
package com.zenlelor.speedcameras_en.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private final String appId;
	private String accessToken;
	private String userId;
	private int posts;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		userId = String.valueOf(Math.abs((androidId == null ? "UDIDNULL" : androidId).hashCode()));
		accessToken = appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Does nothing, unlike the Facebook SDK, which here finishes a sign-in begun in the Facebook
	 * app; authorize already completes at once.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// The parameters must carry the access token, unlike the Facebook SDK, which adds its own
		// token to a signed-in user's dialog.
		if (accessToken == null || !accessToken.equals(parameters.getString("access_token"))) {
			listener.onError(new DialogError("not signed in"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", userId + "_" + (++posts));
		listener.onComplete(values);
	}

	String getUserId() {
		return accessToken == null ? null : userId;
	}

	void logout() {
		accessToken = null;
	}
}
